package unnamed;

import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

/**
 * Kind 0 runs e, kind 1 runs a, and any other kind runs c, each with request, session and helper
 * in that order.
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

    public DrmLicenseRunnable(OfflineLicenseHelper offlineLicenseHelper, PendingLicenseResult request, DrmSession session, int index) {
        kind = index;
        helper = offlineLicenseHelper;
        this.request = request;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                OfflineLicenseHelper.e(request, session, helper);
                break;
            case 1:
                OfflineLicenseHelper.a(request, session, helper);
                break;
            default:
                OfflineLicenseHelper.c(request, session, helper);
        }
    }
}
