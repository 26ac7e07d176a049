// Stand-in for libbox's RoutePrefixIterator (stubs/): iterates route prefixes.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
