// Stand-in for libbox's CommandClient (stubs/): reads and changes the running server's service.
// Handler calls run on the calling thread, status samples on a thread of their own.
package io.nekohasekai.libbox;

import java.util.concurrent.TimeUnit;

public class CommandClient {
    final CommandClientHandler handler;
    final CommandClientOptions options;
    private CommandServer server;
    private Thread status;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        // Attaches in-process and needs a loaded service, where libbox's client dials the command
        // server's socket.
        CommandServer linked = CommandServer.loaded();
        linked.attach(this);
        synchronized (this) {
            server = linked;
        }
        handler.connected();
        for (int command : options.commands) {
            switch (command) {
                case Libbox.CommandStatus -> startStatus();
                case Libbox.CommandLog -> handler.writeLogs(new Libbox.Strings(linked.logs()));
                case Libbox.CommandGroup -> handler.writeGroups(new Libbox.Groups(linked.groups()));
                case Libbox.CommandOutbounds -> handler.writeOutbounds(new Libbox.Items(linked.items()));
                case Libbox.CommandClashMode -> handler.initializeClashMode(new Libbox.Strings(CommandServer.MODES), linked.mode());
                case Libbox.CommandConnections -> handler.writeConnectionEvents(new ConnectionEvents());
            }
        }
    }

    private synchronized void startStatus() {
        long interval = options.statusInterval > 0 ? options.statusInterval : 1_000_000_000L;
        status = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    StatusMessage message = new StatusMessage();
                    // Java heap use and thread count fill these, where libbox reports Go runtime
                    // memory and goroutines.
                    message.memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    message.goroutines = Thread.activeCount();
                    handler.writeStatus(message);
                    TimeUnit.NANOSECONDS.sleep(interval);
                }
            } catch (InterruptedException ignored) {
            }
        }, "libbox-status");
        status.setDaemon(true);
        status.start();
    }

    public void disconnect() throws Exception {
        closed("disconnected");
    }

    // Ends the link once: later calls do nothing.
    void closed(String message) {
        CommandServer linked;
        synchronized (this) {
            linked = server;
            server = null;
            if (status != null) status.interrupt();
            status = null;
        }
        if (linked == null) return;
        linked.detach(this);
        handler.disconnected(message);
    }

    public void urlTest(String groupTag) throws Exception {
        CommandServer.loaded().urlTest(groupTag);
    }

    public void selectOutbound(String groupTag, String outboundTag) throws Exception {
        CommandServer.loaded().select(groupTag, outboundTag);
    }

    // The stand-in carries no connections, so every id is unknown.
    public void closeConnection(String id) throws Exception {
        CommandServer.loaded();
        throw new Exception("connection not found: " + id);
    }

    public void closeConnections() throws Exception {
        // Closes nothing and only resends an empty list, where libbox closes every tracked
        // connection.
        CommandServer.loaded().push(Libbox.CommandConnections, h -> h.writeConnectionEvents(new ConnectionEvents()));
    }

    public void setGroupExpand(String groupTag, boolean isExpand) throws Exception {
        CommandServer.loaded().expand(groupTag, isExpand);
    }

    public void setClashMode(String mode) throws Exception {
        CommandServer.loaded().mode(mode);
    }

    public void clearLogs() throws Exception {
        CommandServer.loaded().log(null);
    }
}
