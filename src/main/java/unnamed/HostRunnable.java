/*
 * Runs one deferred action on a menu host: kind 0 invalidates its menu, and any other kind runs
 * the base back press on the host cast to BaseComponentActivity.
 */
package unnamed;

public final class HostRunnable implements Runnable {
    public final int kind;

    public final MenuHostActivity host;

    public HostRunnable(MenuHostActivity activity, int runnableKind) {
        kind = runnableKind;
        host = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                host.invalidateMenu();
                break;
            default:
                // The back press swallows only the two exceptions whose messages match exactly: a
                // state-already-saved error and a missing fragment host handler. Any other
                // IllegalStateException or NullPointerException is rethrown.
                try {
                    BaseComponentActivity.callSuperOnBackPressed((BaseComponentActivity) host);
                } catch (IllegalStateException e) {
                    if (!ObjectUtils.areEqual(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                } catch (NullPointerException e) {
                    if (!ObjectUtils.areEqual(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e;
                    }
                }
        }
    }
}
