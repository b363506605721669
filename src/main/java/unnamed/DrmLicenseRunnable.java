package unnamed;

import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.WidevineUtil;

/**
 * Kind 0 sets request to the license duration left, kind 1 to the offline license key set id, and
 * any other kind to the session's error. A failure is set on request instead; the session is
 * released after kinds 0 and 1, and after the others when it failed.
 */
public final class DrmLicenseRunnable implements Runnable {
    public final OfflineLicenseHelper helper;

    public final DrmSession session;

    public final PendingLicenseResult request;

    public final int kind;

    /**
     * This constructor always gives kind 1. Its parameters come in a different order from the
     * other constructor.
     */
    public DrmLicenseRunnable(PendingLicenseResult request, DrmSession session, OfflineLicenseHelper offlineLicenseHelper) {
        kind = 1;
        helper = offlineLicenseHelper;
        this.session = session;
        this.request = request;
    }

    public DrmLicenseRunnable(OfflineLicenseHelper offlineLicenseHelper, PendingLicenseResult request, DrmSession session, int kind) {
        this.kind = kind;
        helper = offlineLicenseHelper;
        this.request = request;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    request.set(Assertions.checkNotNull(WidevineUtil.getLicenseDurationRemainingSec(session)));
                } catch (Throwable e) {
                    request.setException(e);
                } finally {
                    session.release(null);
                }
                break;
            case 1:
                try {
                    request.set(session.getOfflineLicenseKeySetId());
                } catch (Throwable e) {
                    request.setException(e);
                } finally {
                    session.release(null);
                }
                break;
            default:
                try {
                    DrmSession.DrmSessionException error = session.getError();
                    if (session.getState() == DrmSession.STATE_ERROR) {
                        session.release(null);
                    }
                    request.set(error);
                } catch (Throwable e) {
                    request.setException(e);
                    session.release(null);
                }
        }
    }
}
