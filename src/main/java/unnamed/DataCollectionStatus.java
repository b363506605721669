package unnamed;

/**
 * Whether performance and crash data are collected, and the share of sessions sampled.
 */
public final class DataCollectionStatus {
    public final Object performance;
    public final Object crashlytics;
    public final double sessionSamplingRate;

    public DataCollectionStatus(Object performance, Object crashlytics, double sessionSamplingRate) {
        this.performance = performance;
        this.crashlytics = crashlytics;
        this.sessionSamplingRate = sessionSamplingRate;
    }
}
