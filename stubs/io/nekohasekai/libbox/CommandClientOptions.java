// Stand-in for libbox's CommandClientOptions (stubs/): the commands a CommandClient subscribes to.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public class CommandClientOptions {
    public long statusInterval;
    final List<Integer> commands = new ArrayList<>();

    public void addCommand(int command) {
        commands.add(command);
    }
}
