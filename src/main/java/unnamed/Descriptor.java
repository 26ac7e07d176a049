package unnamed;

/**
 * Described by a schema.
 */
public interface Descriptor {
}
