package unnamed;

/**
 * Companion of ProcessData.
 */
public final class ProcessDataCompanion {
}
