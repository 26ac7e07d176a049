// Stand-in for libbox's ConnectionEvents (stubs/): the current connections; the stand-in tracks none.
package io.nekohasekai.libbox;

import java.util.List;

public class ConnectionEvents {
    public ConnectionIterator getConnections() {
        return new Libbox.Connections(List.of());
    }
}
