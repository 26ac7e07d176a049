package unnamed;

/**
 * A session with an id and an optional listener.
 */
public interface Session {

    String getId();

    SessionListener getListener();
}
