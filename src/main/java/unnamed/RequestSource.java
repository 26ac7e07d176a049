package unnamed;

/**
 * What a {@link Request} is built from.
 */
public interface RequestSource {
}
