package unnamed;

/**
 * Thrown when items are rejected.
 */
public final class ValidationException extends Exception {
}
