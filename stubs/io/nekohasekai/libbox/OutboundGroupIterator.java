// Stand-in for libbox's OutboundGroupIterator (stubs/): iterates outbound groups.
package io.nekohasekai.libbox;

public interface OutboundGroupIterator {
    boolean hasNext();

    OutboundGroup next();
}
