package unnamed;

/**
 * Thrown when a value fails a check; unchecked.
 */
public final class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
