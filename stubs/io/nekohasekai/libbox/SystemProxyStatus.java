// Stand-in for libbox's SystemProxyStatus (stubs/): the platform's system proxy state.
package io.nekohasekai.libbox;

public class SystemProxyStatus {
    public boolean available, enabled;
}
