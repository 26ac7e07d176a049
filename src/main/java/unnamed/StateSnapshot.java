package unnamed;

/**
 * A snapshot stored in a {@link StateRegistry}.
 */
public interface StateSnapshot {
}
