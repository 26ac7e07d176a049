package unnamed;

/**
 * Encodes a value into a target.
 */
public interface Encoder {

    void encode(Object value, Object target);
}
