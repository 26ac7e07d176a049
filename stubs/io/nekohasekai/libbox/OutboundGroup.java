// Stand-in for libbox's OutboundGroup (stubs/): a selector or urltest outbound with its members.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class OutboundGroup {
    public String tag, type, selected;
    public boolean selectable, isExpand;
    final List<OutboundGroupItem> items = new ArrayList<>();

    public OutboundGroupItemIterator getItems() {
        return new Libbox.Items(items);
    }
}
