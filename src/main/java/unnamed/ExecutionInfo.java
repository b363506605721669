package unnamed;

/**
 * What a crash report tells of the execution; ExecutionData holds its fields.
 */
public abstract class ExecutionInfo {
}
