package unnamed;

/**
 * Thrown when sample data cannot be parsed.
 */
public final class ParseException extends Exception {
}
