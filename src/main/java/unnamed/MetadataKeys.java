/*
 * Each constant holds one manifest meta-data name in key; primary and secondary each also have a
 * name with a ".fallback" suffix.
 */
package unnamed;

/**
 * Meta-data names read by AppMetadataReader.
 */
public enum MetadataKeys {
    PRIMARY("unnamed.primary"),
    PRIMARY_FALLBACK("unnamed.primary.fallback"),
    SECONDARY("unnamed.secondary"),
    SECONDARY_FALLBACK("unnamed.secondary.fallback"),
    TERTIARY("unnamed.tertiary"),
    QUATERNARY("unnamed.quaternary");

    public final String key;

    MetadataKeys(String key) {
        this.key = key;
    }
}
