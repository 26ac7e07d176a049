// Stand-in for libbox's StringIterator (stubs/): iterates strings.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
