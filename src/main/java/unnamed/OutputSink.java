package unnamed;

/**
 * Where an {@link EntryWriter} writes.
 */
public interface OutputSink {
}
