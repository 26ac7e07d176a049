package unnamed;

/**
 * A codec.
 */
public interface Codec {
}
