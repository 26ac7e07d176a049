package unnamed;

/**
 * Where a schema writes.
 */
public interface Output {
}
