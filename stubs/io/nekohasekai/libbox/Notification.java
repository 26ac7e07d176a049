// Stand-in for libbox's Notification (stubs/): a notification the core asks the platform to show.
package io.nekohasekai.libbox;

public class Notification {
    public String identifier, typeName, title, subtitle, body, openURL;
    public int typeID;
}
