package unnamed;

/**
 * An event delivered to a session's listener.
 */
public interface SessionEvent {
}
