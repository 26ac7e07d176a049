package unnamed;

/**
 * An encoded event type.
 */
public interface Event {
}
