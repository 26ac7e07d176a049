package unnamed;

/**
 * Holds the registry; dirty once a snapshot is stored.
 */
public abstract class StateContainer {

    public StateRegistry registry;

    public boolean dirty;

    public abstract void refresh();
}
