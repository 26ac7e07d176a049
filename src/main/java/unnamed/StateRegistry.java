/*
 * Keeps snapshots in a plain HashMap keyed by integer, with no synchronization of its own.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores snapshots by key.
 */
public final class StateRegistry {

    public final Store store = new Store();

    public static final class Store {

        public final Map<Integer, StateSnapshot> entries = new HashMap<>();
    }
}
