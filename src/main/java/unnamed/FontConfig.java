package unnamed;

/**
 * A font provider's loader.
 */
public final class FontConfig {

    public final FontLoader loader;

    public FontConfig(FontLoader loader) {
        this.loader = loader;
    }
}
