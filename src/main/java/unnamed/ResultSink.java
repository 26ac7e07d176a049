package unnamed;

/**
 * Receives the result of a request.
 */
public interface ResultSink {
}
