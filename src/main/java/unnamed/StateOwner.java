package unnamed;

/**
 * Owns a holder of its state.
 */
public final class StateOwner {

    public final Holder holder = new Holder();

    public static final class Holder {

        public Object state;
    }
}
