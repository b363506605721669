package unnamed;

import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Defers one of two service calls on the captured session; action 0 runs e, and any other value
 * runs d.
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
                MediaSessionService.e(service, session);
                break;
            }
            default: {
                MediaSessionService.d(service, session);
                break;
            }
        }
    }
}
