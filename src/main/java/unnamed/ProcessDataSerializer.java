package unnamed;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

/**
 * Describes the serialized form of ProcessData: its required fields pid and uuid, in that order.
 */
public final class ProcessDataSerializer {
    public static final ProcessDataSerializer INSTANCE = new ProcessDataSerializer();

    private final PluginGeneratedSerialDescriptor descriptor = new PluginGeneratedSerialDescriptor("unnamed.ProcessData", null, 2);

    private ProcessDataSerializer() {
        descriptor.addElement("pid", false);
        descriptor.addElement("uuid", false);
    }

    public SerialDescriptor getDescriptor() {
        return descriptor;
    }
}
