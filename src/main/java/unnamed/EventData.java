/*
 * Holds one report event: a timestamp, a type, app and device parts, and optional log and rollouts
 * parts. Equality and hashing cover all six fields, and log and rollouts may be null. toBuilder
 * copies the fields into an EventBuilder so that a changed copy can be made.
 */
package unnamed;

/**
 * See {@link ReportEvent}
 */
public final class EventData extends ReportEvent {

    public final long timestamp;
    public final String type;
    public final EventApp app;
    public final EventDevice device;
    public final EventLog log;
    public final EventRollouts rollouts;

    public EventData(
            long timestamp, String type, EventApp app, EventDevice device, EventLog log, EventRollouts rollouts) {
        this.timestamp = timestamp;
        this.type = type;
        this.app = app;
        this.device = device;
        this.log = log;
        this.rollouts = rollouts;
    }

    public final EventBuilder toBuilder() {
        EventBuilder builder = new EventBuilder();
        builder.timestamp = timestamp;
        builder.type = type;
        builder.app = app;
        builder.device = device;
        builder.log = log;
        builder.rollouts = rollouts;
        builder.setMask = 1;
        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ReportEvent) {
            EventData that = (EventData) o;
            // type, app and device are dereferenced directly, so they must be non-null; log and
            // rollouts are compared null-safely.
            return (this.timestamp == that.timestamp)
                    && (this.type.equals(that.type))
                    && (this.app.equals(that.app))
                    && (this.device.equals(that.device))
                    && ((this.log == null) ? (that.log == null) : this.log.equals(that.log))
                    && ((this.rollouts == null) ? (that.rollouts == null) : this.rollouts.equals(that.rollouts));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is mixed in by multiplying by 1000003 and then XORing in the field's hash; a
        // null log or rollouts adds 0.
        int h = 1;
        h *= 1000003;
        // Folds the 64-bit timestamp by XORing its high half into it, and the compound assignment
        // keeps the low 32 bits. For example, 0x100000002 gives 1 ^ 0x100000002 = 0x100000003,
        // which contributes 3.
        h ^= (this.timestamp >>> 32) ^ this.timestamp;
        h *= 1000003;
        h ^= this.type.hashCode();
        h *= 1000003;
        h ^= this.app.hashCode();
        h *= 1000003;
        h ^= this.device.hashCode();
        h *= 1000003;
        h ^= (this.log == null) ? 0 : this.log.hashCode();
        h *= 1000003;
        h ^= (this.rollouts == null) ? 0 : this.rollouts.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Event{"
                + "timestamp=" + timestamp
                + ", type=" + type
                + ", app=" + app
                + ", device=" + device
                + ", log=" + log
                + ", rollouts=" + rollouts
                + "}";
    }

}
