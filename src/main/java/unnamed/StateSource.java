package unnamed;

/**
 * Gives a snapshot, or null when it has none, and the key to store it under.
 */
public interface StateSource {

    StateSnapshot snapshot();

    int key();
}
