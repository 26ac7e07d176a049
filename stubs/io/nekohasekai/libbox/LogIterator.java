// Stand-in for libbox's LogIterator (stubs/): iterates log lines.
package io.nekohasekai.libbox;

public interface LogIterator {
    boolean hasNext();

    String next();
}
