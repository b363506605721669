package unnamed;

/**
 * The fields of an EventData being rebuilt; setMask marks which of them are set.
 */
public final class EventBuilder {
    public long timestamp;
    public String type;
    public EventApp app;
    public EventDevice device;
    public EventLog log;
    public EventRollouts rollouts;
    public byte setMask;
}
