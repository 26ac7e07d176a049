package unnamed;

/**
 * Told when a deferred request completes.
 */
public interface CompletionSink {
}
