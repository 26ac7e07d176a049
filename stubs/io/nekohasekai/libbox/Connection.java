// Stand-in for libbox's Connection (stubs/): one tracked connection.
package io.nekohasekai.libbox;

public class Connection {
    public String id, inbound, outbound, destination;
    public long upload, download;
}
