package unnamed;

import java.util.Map;

/**
 * Writes one map entry to a sink.
 */
public interface EntryWriter {

    void write(OutputSink sink, Map.Entry<?, ?> entry);
}
