package unnamed;

import com.google.common.util.concurrent.AbstractFuture;

/**
 * The pending result of a license step, set once with its value or its failure.
 */
public final class PendingLicenseResult extends AbstractFuture<Object> {
    @Override
    public boolean set(Object value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable failure) {
        return super.setException(failure);
    }
}
