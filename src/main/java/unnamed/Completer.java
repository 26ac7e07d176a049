package unnamed;

/**
 * Completes once, with a value or an exception.
 */
public interface Completer {

    void set(Object value);

    void setException(Throwable exception);
}
