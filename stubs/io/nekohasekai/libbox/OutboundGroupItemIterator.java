// Stand-in for libbox's OutboundGroupItemIterator (stubs/): iterates outbounds.
package io.nekohasekai.libbox;

public interface OutboundGroupItemIterator {
    boolean hasNext();

    OutboundGroupItem next();
}
