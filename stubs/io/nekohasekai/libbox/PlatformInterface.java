// Stand-in for libbox's PlatformInterface (stubs/): what the core needs from the platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void sendNotification(Notification notification) throws Exception;

    void cancelNotification(String identifier, int typeID) throws Exception;
}
