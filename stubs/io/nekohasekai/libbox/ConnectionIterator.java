// Stand-in for libbox's ConnectionIterator (stubs/): iterates connections.
package io.nekohasekai.libbox;

public interface ConnectionIterator {
    boolean hasNext();

    Connection next();
}
