package unnamed;

/**
 * Runs a request now ({@link #execute}) or later ({@link #executeDeferred}).
 */
public interface RequestExecutor {

    void execute(Request request, ResultSink sink);

    void executeDeferred(Request request, CompletionSink sink);
}
