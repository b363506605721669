/*
 * Forwards to the platform call that adds a message to the conversation's history and returns the
 * style it gives back.
 */
package unnamed;

import android.app.Notification;

public abstract class NotificationMessagingHelper {
    public static Notification.MessagingStyle addHistoricMessage(Notification.MessagingStyle style, Notification.MessagingStyle.Message message) {
        return style.addHistoricMessage(message);
    }
}
