/*
 * Holds a process ID and a UUID string as a serializable value whose equality, hash and text use
 * both fields. One constructor is for direct use. The other takes a bit mask of the fields seen
 * during deserialization and fails unless both are present.
 */
package unnamed;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class ProcessData {
    public static final ProcessDataCompanion Companion = new ProcessDataCompanion();
    public final int pid;
    public final String uuid;

    public ProcessData(int seenFields, int pid, String uuid) {
        // both serialized fields are required
        if (3 != (seenFields & 3)) {
            // Example: a mask of 1 gives 1 & 3 = 1, which is not 3, so the missing-field exception
            // is thrown. Bits above the low two are ignored.
            PluginExceptionsKt.throwMissingFieldException(seenFields, 3, ProcessDataSerializer.INSTANCE.getDescriptor());
        }
        this.pid = pid;
        this.uuid = uuid;
    }

    public ProcessData(int pid, String uuid) {
        this.pid = pid;
        this.uuid = uuid;
    }

    @Override
    public int hashCode() {
        // Example: pid 2 with a uuid whose hash is h gives 2 * 31 + h = 62 + h.
        return Integer.hashCode(this.pid) * 31 + this.uuid.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ProcessData)) {
            return false;
        } else {
            ProcessData data = (ProcessData)other;
            if (this.pid != data.pid) {
                return false;
            } else {
                return ObjectUtils.areEqual(this.uuid, data.uuid);
            }
        }
    }

    @Override
    public String toString() {
        return "ProcessData(pid=" + this.pid + ", uuid=" + this.uuid + ')';
    }
}
