package unnamed;

/**
 * Parses a chunk of sample data.
 */
public interface ChunkParser {
}
