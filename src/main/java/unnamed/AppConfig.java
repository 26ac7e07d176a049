/*
 * Holds three strings fixed at construction, read directly through public final fields.
 */
package unnamed;

/**
 * Values read from the manifest meta-data.
 */
public final class AppConfig {

    public final String primary;

    public final String secondary;

    public final String nativeLibraryDir;

    public AppConfig(String primary, String secondary, String nativeLibraryDir) {
        this.primary = primary;
        this.secondary = secondary;
        this.nativeLibraryDir = nativeLibraryDir;
    }
}
