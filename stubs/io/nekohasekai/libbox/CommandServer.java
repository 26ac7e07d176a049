// Stand-in for libbox's CommandServer (stubs/): keeps a loaded config's state and log for clients.
// The one core event it really handles is a config reload: clients get serviceStarted(), the
// platform a "reload" notification. Nothing here calls handler.serviceReload()/serviceStop().
package io.nekohasekai.libbox;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandServer {
    static final List<String> MODES = List.of("Rule", "Global", "Direct");
    // The last started, not yet closed server; clients attach to it.
    private static CommandServer running;

    final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final List<CommandClient> clients = new ArrayList<>();
    private final LinkedList<String> logs = new LinkedList<>();
    // The loaded service (config null when none); load() replaces the maps, it never changes them.
    private JSONObject config;
    private Map<String, JSONObject> outbounds;
    private Map<String, OutboundGroupItem> items;
    private Map<String, OutboundGroup> groups;
    private String mode;
    private int tunFd = -1;
    private volatile boolean notified;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        // Only records this server as running; libbox's start also opens the socket its clients
        // connect to.
        synchronized (CommandServer.class) {
            running = this;
        }
    }

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        // options is never read here, while libbox applies these overrides to the service it
        // starts.
        JSONObject json = Libbox.parse(config);
        JSONArray inbounds = json.optJSONArray("inbounds");
        TunOptions tun = null;
        for (int i = 0; tun == null && inbounds != null && i < inbounds.length(); i++) {
            if (inbounds.getJSONObject(i).getString("type").equals("tun")) tun = new TunOptions(inbounds.getJSONObject(i));
        }
        // The fd is only kept; no packets are read from it, where libbox runs its network stack on
        // the tun.
        int fd = tun == null ? -1 : platform.openTun(tun);
        if (fd >= 0) log("opened tun, fd " + fd);
        boolean reload;
        String loaded;
        synchronized (this) {
            reload = this.config != null;
            load(json);
            tunFd = fd;
            loaded = items.size() + " outbounds";
        }
        log("loaded " + loaded + ", " + groups().size() + " groups, clash mode " + mode());
        log(reload ? "service reloaded" : "service started");
        if (!reload) return;
        push(0, CommandClientHandler::serviceStarted);
        Notification notification = new Notification();
        notification.identifier = "reload";
        notification.typeName = "Service";
        notification.typeID = 1;
        notification.title = "Configuration reloaded";
        notification.body = loaded + " loaded";
        platform.sendNotification(notification);
        notified = true;
    }

    private void load(JSONObject json) {
        config = json;
        outbounds = new LinkedHashMap<>();
        items = new LinkedHashMap<>();
        groups = new LinkedHashMap<>();
        JSONArray list = json.optJSONArray("outbounds");
        for (int i = 0; list != null && i < list.length(); i++) {
            OutboundGroupItem item = new OutboundGroupItem();
            item.tag = list.optJSONObject(i).optString("tag");
            item.type = list.optJSONObject(i).optString("type");
            outbounds.put(item.tag, list.optJSONObject(i));
            items.put(item.tag, item);
        }
        for (JSONObject outbound : outbounds.values()) {
            if (!Libbox.isGroup(outbound)) continue;
            OutboundGroup group = new OutboundGroup();
            group.tag = outbound.optString("tag");
            group.type = outbound.optString("type");
            group.selectable = group.type.equals("selector");
            for (String member : Libbox.list(outbound.opt("outbounds"))) group.items.add(items.get(member));
            group.selected = outbound.optString("default", group.items.isEmpty() ? "" : group.items.get(0).tag);
            groups.put(group.tag, group);
        }
        JSONObject experimental = json.optJSONObject("experimental");
        JSONObject clash = experimental == null ? null : experimental.optJSONObject("clash_api");
        String wanted = clash == null ? "Rule" : clash.optString("default_mode", "Rule");
        mode = MODES.stream().filter(wanted::equalsIgnoreCase).findFirst().orElse(wanted);
    }

    public void closeService() throws Exception {
        List<CommandClient> closed;
        synchronized (this) {
            if (config == null) return;
            config = null;
            tunFd = -1;
            closed = new ArrayList<>(clients);
            clients.clear();
        }
        for (CommandClient client : closed) client.closed("service closed");
        if (notified) platform.cancelNotification("reload", 1);
        notified = false;
        log("service closed");
    }

    public void close() throws Exception {
        closeService();
        synchronized (CommandServer.class) {
            if (running == this) running = null;
        }
    }

    public synchronized boolean needWIFIState() {
        JSONObject route = config == null ? null : config.optJSONObject("route");
        JSONArray rules = route == null ? null : route.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule != null && (rule.has("wifi_ssid") || rule.has("wifi_bssid"))) return true;
        }
        return false;
    }

    // The running server, when a service is loaded in it.
    static synchronized CommandServer loaded() throws Exception {
        if (running == null || !running.isLoaded()) throw new Exception("service not running");
        return running;
    }

    synchronized boolean isLoaded() {
        return config != null;
    }

    synchronized void attach(CommandClient client) throws Exception {
        if (config == null) throw new Exception("service not running");
        clients.add(client);
    }

    synchronized void detach(CommandClient client) {
        clients.remove(client);
    }

    synchronized String mode() {
        return mode;
    }

    synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    // Copies, so what a client got does not change under it.
    synchronized List<OutboundGroupItem> items() {
        List<OutboundGroupItem> list = new ArrayList<>();
        for (OutboundGroupItem item : items.values()) list.add(copy(item));
        return list;
    }

    synchronized List<OutboundGroup> groups() {
        List<OutboundGroup> list = new ArrayList<>();
        for (OutboundGroup group : groups.values()) {
            OutboundGroup copy = new OutboundGroup();
            copy.tag = group.tag;
            copy.type = group.type;
            copy.selected = group.selected;
            copy.selectable = group.selectable;
            copy.isExpand = group.isExpand;
            for (OutboundGroupItem item : group.items) copy.items.add(copy(item));
            list.add(copy);
        }
        return list;
    }

    private static OutboundGroupItem copy(OutboundGroupItem item) {
        OutboundGroupItem copy = new OutboundGroupItem();
        copy.tag = item.tag;
        copy.type = item.type;
        copy.urlTestDelay = item.urlTestDelay;
        copy.urlTestTime = item.urlTestTime;
        return copy;
    }

    private OutboundGroup group(String tag) throws Exception {
        OutboundGroup group = groups.get(tag);
        if (group == null) throw new Exception("outbound group not found: " + tag);
        return group;
    }

    void select(String groupTag, String outboundTag) throws Exception {
        synchronized (this) {
            OutboundGroup group = group(groupTag);
            if (!group.selectable) throw new Exception("outbound group is not selectable: " + groupTag);
            if (!group.items.contains(items.get(outboundTag))) {
                throw new Exception("outbound not found in group " + groupTag + ": " + outboundTag);
            }
            group.selected = outboundTag;
        }
        pushGroups();
    }

    void expand(String groupTag, boolean isExpand) throws Exception {
        synchronized (this) {
            group(groupTag).isExpand = isExpand;
        }
        pushGroups();
    }

    // Each member's delay is the time a TCP connect to its server:server_port takes (2s timeout),
    // or 0 when it has none or the connect fails.
    void urlTest(String groupTag) throws Exception {
        List<OutboundGroupItem> members;
        Map<String, JSONObject> configs;
        synchronized (this) {
            members = new ArrayList<>(group(groupTag).items);
            configs = outbounds;
        }
        for (OutboundGroupItem item : members) {
            JSONObject outbound = configs.get(item.tag);
            int delay = 0;
            // libbox tests a group by fetching a test URL through each outbound; this only dials
            // each server directly, bypassing its protocol.
            if (!outbound.optString("server").isEmpty() && outbound.optInt("server_port") > 0) {
                long begin = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(outbound.optString("server"), outbound.optInt("server_port")), 2000);
                    delay = (int) ((System.nanoTime() - begin + 999_999) / 1_000_000);
                } catch (Exception ignored) {
                }
            }
            synchronized (this) {
                item.urlTestDelay = delay;
                item.urlTestTime = System.currentTimeMillis() / 1000;
            }
        }
        pushGroups();
    }

    void mode(String next) throws Exception {
        if (!MODES.contains(next)) throw new Exception("unknown clash mode: " + next);
        synchronized (this) {
            mode = next;
        }
        push(Libbox.CommandClashMode, h -> h.updateClashMode(MODES.indexOf(next)));
        log("clash mode changed to " + next);
    }

    void pushGroups() {
        push(Libbox.CommandGroup, h -> h.writeGroups(new Libbox.Groups(groups())));
    }

    // Sends to the clients that added the command (0: to all), outside the lock.
    void push(int command, Consumer<CommandClientHandler> send) {
        List<CommandClient> targets = new ArrayList<>();
        synchronized (this) {
            for (CommandClient client : clients) {
                if (command == 0 || client.options.commands.contains(command)) targets.add(client);
            }
        }
        for (CommandClient client : targets) send.accept(client.handler);
    }

    // Appends a line (null clears the buffer) and sends the whole buffer to log clients.
    void log(String line) {
        List<String> copy;
        synchronized (this) {
            if (line == null) {
                logs.clear();
            } else {
                logs.add(line);
            }
            while (logs.size() > Libbox.maxLines()) logs.removeFirst();
            copy = new ArrayList<>(logs);
        }
        push(Libbox.CommandLog, h -> h.writeLogs(new Libbox.Strings(copy)));
    }
}
