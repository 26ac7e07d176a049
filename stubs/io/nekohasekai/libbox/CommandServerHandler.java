// Stand-in for libbox's CommandServerHandler (stubs/): the platform side's answers to the command server.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    int connectSSHAgent();

    SystemProxyStatus getSystemProxyStatus();

    void serviceReload() throws Exception;

    void serviceStop();

    void setSystemProxyEnabled(boolean isEnabled);

    void triggerNativeCrash();

    void writeDebugMessage(String message);
}
