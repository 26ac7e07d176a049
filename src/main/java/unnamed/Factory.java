package unnamed;

/**
 * Makes codecs.
 */
public interface Factory {
}
