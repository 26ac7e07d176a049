// Stand-in for libbox's TunOptions (stubs/): the tun settings read from a config's "tun" inbound.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * In this stub every getter reads straight from the tun inbound's JSON. An address entry without a
 * slash gets a /32 or /128 prefix, and a missing mtu reads as 9000. The HTTP proxy settings come
 * from platform.http_proxy, which reads as an empty object when it is absent.
 */
public class TunOptions {
    private final JSONObject inbound, proxy;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
        JSONObject platform = inbound.optJSONObject("platform");
        JSONObject proxy = platform == null ? null : platform.optJSONObject("http_proxy");
        this.proxy = proxy == null ? new JSONObject() : proxy;
    }

    record Prefix(String address, int prefix) implements RoutePrefix {
    }

    // The CIDRs of one family (v6: those with a ':') under key.
    private List<RoutePrefix> prefixes(String key, boolean v6) {
        List<RoutePrefix> list = new ArrayList<>();
        for (String cidr : Libbox.list(inbound.opt(key))) {
            int slash = cidr.indexOf('/');
            if (cidr.contains(":") != v6) continue;
            list.add(slash < 0 ? new Prefix(cidr, v6 ? 128 : 32)
                    : new Prefix(cidr.substring(0, slash), Integer.parseInt(cidr.substring(slash + 1))));
        }
        return list;
    }

    // route_address, or else the whole family when the tun has an address in it; exclusions are not subtracted.
    private RoutePrefixIterator range(boolean v6) {
        List<RoutePrefix> list = prefixes("route_address", v6);
        if (list.isEmpty() && !prefixes("address", v6).isEmpty()) list.add(new Prefix(v6 ? "::" : "0.0.0.0", 0));
        return new Libbox.Prefixes(list);
    }

    public int getMtu() {
        return inbound.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route");
    }

    public RoutePrefixIterator getInet4Address() {
        return new Libbox.Prefixes(prefixes("address", false));
    }

    public RoutePrefixIterator getInet6Address() {
        return new Libbox.Prefixes(prefixes("address", true));
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return new Libbox.Prefixes(prefixes("route_address", false));
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return new Libbox.Prefixes(prefixes("route_address", true));
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return new Libbox.Prefixes(prefixes("route_exclude_address", false));
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return new Libbox.Prefixes(prefixes("route_exclude_address", true));
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return range(false);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return range(true);
    }

    // The stand-in has no DNS mode: the value is null.
    public StringBox getDnsMode() {
        return new StringBox();
    }

    public StringIterator getDnsServerAddress() {
        return new Libbox.Strings(Libbox.list(inbound.opt("dns_server")));
    }

    public StringIterator getIncludePackage() {
        return new Libbox.Strings(Libbox.list(inbound.opt("include_package")));
    }

    public StringIterator getExcludePackage() {
        return new Libbox.Strings(Libbox.list(inbound.opt("exclude_package")));
    }

    public StringIterator getHttpProxyBypassDomain() {
        return new Libbox.Strings(Libbox.list(proxy.opt("bypass_domain")));
    }

    public boolean isHTTPProxyEnabled() {
        return proxy.optBoolean("enabled");
    }

    public String getHttpProxyServer() {
        return proxy.optString("server", null);
    }

    public int getHttpProxyServerPort() {
        return proxy.optInt("server_port");
    }
}
