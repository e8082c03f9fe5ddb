/*
 * Part of the stand-in for the Go core (libbox): the tun inbound of a config read into the
 * TunOptions the core hands to the platform's openTun. Addresses are "address/prefix" literals;
 * with auto_route the route ranges are the route_address entries, or the whole address family of
 * each address given. The DNS server is the host after the first IPv4 address, as the core answers
 * DNS there.
 */
package io.nekohasekai.libbox;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TunInbound implements TunOptions {
    final String name;
    private final int mtu;
    private final boolean autoRoute;
    private final boolean httpProxy;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteRange = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteRange = new ArrayList<>();
    private final List<String> dnsServer = new ArrayList<>();

    /** Reads the one tun inbound of the config. */
    static TunInbound parse(JSONObject config) throws JSONException, UnknownHostException {
        JSONArray inbounds = config.optJSONArray("inbounds");
        JSONObject tun = null;
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                if (tun != null) {
                    throw new IllegalArgumentException("initialize inbound[" + i + "]: second tun inbound");
                }
                tun = inbound;
            }
        }
        if (tun == null) {
            throw new IllegalArgumentException("configure tun interface: no tun inbound");
        }
        return new TunInbound(tun);
    }

    private TunInbound(JSONObject tun) throws JSONException, UnknownHostException {
        name = tun.optString("interface_name", "tun0");
        mtu = tun.optInt("mtu", 1500);
        autoRoute = tun.optBoolean("auto_route");
        JSONObject platform = tun.optJSONObject("platform");
        JSONObject proxy = platform == null ? null : platform.optJSONObject("http_proxy");
        httpProxy = proxy != null && proxy.optBoolean("enabled");
        prefixes(tun.opt("address"), inet4Address, inet6Address);
        if (inet4Address.isEmpty() && inet6Address.isEmpty()) {
            throw new IllegalArgumentException("configure tun interface: missing address");
        }
        prefixes(tun.opt("route_address"), inet4RouteAddress, inet6RouteAddress);
        if (autoRoute) {
            inet4RouteRange.addAll(inet4RouteAddress);
            inet6RouteRange.addAll(inet6RouteAddress);
            if (inet4RouteRange.isEmpty() && !inet4Address.isEmpty()) {
                inet4RouteRange.add(new RoutePrefix("0.0.0.0", 0));
            }
            if (inet6RouteRange.isEmpty() && !inet6Address.isEmpty()) {
                inet6RouteRange.add(new RoutePrefix("::", 0));
            }
        }
        if (!inet4Address.isEmpty() && inet4Address.get(0).prefix() < 31) {
            byte[] host = InetAddress.getByName(inet4Address.get(0).address()).getAddress();
            int next = ((host[0] & 0xff) << 24 | (host[1] & 0xff) << 16 | (host[2] & 0xff) << 8 | (host[3] & 0xff)) + 1;
            dnsServer.add((next >>> 24) + "." + (next >>> 16 & 0xff) + "." + (next >>> 8 & 0xff) + "." + (next & 0xff));
        }
    }

    /** Sorts a string or an array of "address/prefix" literals by family. */
    private static void prefixes(Object value, List<RoutePrefix> inet4, List<RoutePrefix> inet6)
            throws JSONException, UnknownHostException {
        JSONArray items = value instanceof JSONArray ? (JSONArray) value
                : value instanceof String ? new JSONArray().put(value) : new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            String item = items.getString(i);
            int slash = item.indexOf('/');
            if (slash < 0) {
                throw new IllegalArgumentException("configure tun interface: invalid prefix " + item);
            }
            String address = item.substring(0, slash);
            int prefix = Integer.parseInt(item.substring(slash + 1));
            boolean six = address.contains(":");
            if (!six && !address.matches("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}")
                    || six && !(InetAddress.getByName(address) instanceof Inet6Address)
                    || prefix < 0 || prefix > (six ? 128 : 32)) {
                throw new IllegalArgumentException("configure tun interface: invalid prefix " + item);
            }
            (six ? inet6 : inet4).add(new RoutePrefix(address, prefix));
        }
    }

    private static RoutePrefixIterator iterator(List<RoutePrefix> values) {
        return new RoutePrefixIterator() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < values.size();
            }

            @Override
            public RoutePrefix next() {
                return values.get(index++);
            }
        };
    }

    @Override
    public int getMTU() {
        return mtu;
    }

    @Override
    public boolean isHTTPProxyEnabled() {
        return httpProxy;
    }

    @Override
    public boolean getAutoRoute() {
        return autoRoute;
    }

    @Override
    public RoutePrefixIterator getInet4Address() {
        return iterator(inet4Address);
    }

    @Override
    public RoutePrefixIterator getInet6Address() {
        return iterator(inet6Address);
    }

    @Override
    public RoutePrefixIterator getInet4RouteRange() {
        return iterator(inet4RouteRange);
    }

    @Override
    public RoutePrefixIterator getInet6RouteRange() {
        return iterator(inet6RouteRange);
    }

    @Override
    public RoutePrefixIterator getInet4RouteAddress() {
        return iterator(inet4RouteAddress);
    }

    @Override
    public RoutePrefixIterator getInet6RouteAddress() {
        return iterator(inet6RouteAddress);
    }

    @Override
    public StringIterator getDNSServerAddress() {
        return new StringIterator() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < dnsServer.size();
            }

            @Override
            public int len() {
                return dnsServer.size();
            }

            @Override
            public String next() {
                return dnsServer.get(index++);
            }
        };
    }
}
