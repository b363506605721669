package unnamed;

import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Defers one of two service calls on the captured session; action 0 adds it to the service, and
 * any other value removes it.
 */
public final class MediaSessionRunnable implements Runnable {

    public final MediaSessionService service;
    public final MediaSession session;
    public final int action;

    public MediaSessionRunnable(MediaSessionService mediaSessionService, MediaSession mediaSession, int actionType) {
        action = actionType;
        service = mediaSessionService;
        session = mediaSession;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                service.addSession(session);
                break;
            }
            default: {
                service.removeSession(session);
                break;
            }
        }
    }
}
