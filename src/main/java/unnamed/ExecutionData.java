/*
 * Holds an execution's threads, exception, exit info, signal and binaries, set once. The
 * constructor stores the lists as passed, without copying, so a caller's later changes show
 * through.
 */
package unnamed;

import java.util.List;

public final class ExecutionData {
    public final List threads;
    public final Object exception;
    public final Object appExitInfo;
    public final Object signal;
    public final List binaries;

    public ExecutionData(List threads, Object exception, Object appExitInfo, Object signal, List binaries) {
        this.threads = threads;
        this.exception = exception;
        this.appExitInfo = appExitInfo;
        this.signal = signal;
        this.binaries = binaries;
    }
}
