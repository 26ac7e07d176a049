// Stand-in for libbox's StatusMessage (stubs/): one status sample of the core.
package io.nekohasekai.libbox;

public class StatusMessage {
    public long memory;
    public int goroutines;
    public int connectionsIn, connectionsOut;
    public long uplink, downlink, uplinkTotal, downlinkTotal;
    public boolean trafficAvailable;
}
