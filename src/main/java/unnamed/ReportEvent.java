package unnamed;

/**
 * An event of a crash report; EventData is its one form.
 */
public abstract class ReportEvent {
}
