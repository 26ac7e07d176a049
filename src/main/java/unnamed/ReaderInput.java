package unnamed;

/**
 * The input a sample is read from.
 */
public interface ReaderInput {
}
