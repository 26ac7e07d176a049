// Stand-in for libbox's RoutePrefix (stubs/): an address with its prefix length.
package io.nekohasekai.libbox;

public interface RoutePrefix {
    String address();

    int prefix();
}
