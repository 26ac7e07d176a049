// Stand-in for libbox's OutboundGroupItem (stubs/): one outbound with its last URL test.
package io.nekohasekai.libbox;

public class OutboundGroupItem {
    public String tag, type;
    public int urlTestDelay;
    public long urlTestTime;
}
