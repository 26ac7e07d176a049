// Stand-in for libbox's Libbox entry points (stubs/): config checks in Java, no native engine.
package io.nekohasekai.libbox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
    public static final int CommandLog = 1, CommandStatus = 2, CommandGroup = 3, CommandOutbounds = 4,
            CommandClashMode = 5, CommandConnections = 6;

    static SetupOptions setup;
    static boolean memoryLimit;

    public static String version() {
        // A fixed string, where libbox returns the version of the core it was built from.
        return "stub-1.0";
    }

    public static synchronized void setup(SetupOptions options) throws Exception {
        setup = options;
        if (options.workingPath != null) {
            new File(options.workingPath).mkdirs();
        }
    }

    public static synchronized void setMemoryLimit(boolean enabled) {
        // Only recorded; libbox uses this to limit the core's memory use.
        memoryLimit = enabled;
    }

    static synchronized int maxLines() {
        return setup == null || setup.logMaxLines <= 0 ? 300 : setup.logMaxLines;
    }

    public static void checkConfig(String config) throws Exception {
        // Only the structural checks in parse run here; libbox builds the whole service from the
        // options and so rejects much more.
        parse(config);
    }

    public static StringBox formatConfig(String config) throws Exception {
        StringBox box = new StringBox();
        box.value = parse(config).toString(2);
        return box;
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    public static STUNTest newSTUNTest() {
        return new STUNTest();
    }

    public static NetworkQualityTest newNetworkQualityTest() {
        return new NetworkQualityTest();
    }

    /**
     * Parses the config and rejects what a core would refuse to load: a non-object, inbounds or
     * outbounds without a string type, repeated outbound tags and group members that do not exist.
     */
    static JSONObject parse(String config) throws Exception {
        JSONObject json;
        try {
            json = new JSONObject(config);
        } catch (Exception e) {
            throw new Exception("decode config: " + e.getMessage());
        }
        for (String key : new String[] {"inbounds", "outbounds"}) {
            Object list = json.opt(key);
            if (list != null && !(list instanceof JSONArray)) throw new Exception(key + ": not an array");
            for (int i = 0; list != null && i < ((JSONArray) list).length(); i++) {
                JSONObject item = ((JSONArray) list).optJSONObject(i);
                if (item == null || !(item.opt("type") instanceof String)) {
                    throw new Exception(key + "[" + i + "]: missing type");
                }
            }
        }
        JSONArray outbounds = json.optJSONArray("outbounds");
        Set<String> tags = new HashSet<>();
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            String tag = outbounds.getJSONObject(i).optString("tag");
            if (!tag.isEmpty() && !tags.add(tag)) throw new Exception("duplicate outbound tag: " + tag);
        }
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            for (String member : list(isGroup(outbound) ? outbound.opt("outbounds") : null)) {
                if (!tags.contains(member)) {
                    throw new Exception("outbound " + outbound.optString("tag") + ": outbound not found: " + member);
                }
            }
        }
        return json;
    }

    static boolean isGroup(JSONObject outbound) {
        return outbound.optString("type").equals("selector") || outbound.optString("type").equals("urltest");
    }

    /**
     * A string gives a one-item list, an array its items as strings; anything else is empty.
     */
    static List<String> list(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof String) {
            list.add((String) value);
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).optString(i));
        }
        return list;
    }

    static String text(Exception e) {
        return e.getClass() == Exception.class ? e.getMessage() : e.toString();
    }

    // Iterators over lists nobody changes afterwards; each call site makes a fresh one.
    static class Iter<T> {
        private final Iterator<T> items;

        Iter(List<T> list) {
            items = list.iterator();
        }

        public boolean hasNext() {
            return items.hasNext();
        }

        public T next() {
            return items.next();
        }
    }

    static final class Strings extends Iter<String> implements LogIterator, StringIterator {
        Strings(List<String> list) {
            super(list);
        }
    }

    static final class Groups extends Iter<OutboundGroup> implements OutboundGroupIterator {
        Groups(List<OutboundGroup> list) {
            super(list);
        }
    }

    static final class Items extends Iter<OutboundGroupItem> implements OutboundGroupItemIterator {
        Items(List<OutboundGroupItem> list) {
            super(list);
        }
    }

    static final class Connections extends Iter<Connection> implements ConnectionIterator {
        Connections(List<Connection> list) {
            super(list);
        }
    }

    static final class Prefixes extends Iter<RoutePrefix> implements RoutePrefixIterator {
        Prefixes(List<RoutePrefix> list) {
            super(list);
        }
    }
}
