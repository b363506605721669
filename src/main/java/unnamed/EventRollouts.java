package unnamed;

/**
 * A part of a report event.
 */
public abstract class EventRollouts {
}
