// Stand-in for Minecraft's net.minecraft.client.multiplayer.resolver.ServerAddress: host and port parsed from "host[:port]".
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Parses "host", "host:port" or "[ipv6]:port"; the default port is 25565. */
    public static ServerAddress parseString(String address) {
        String text = address.trim();
        int colon = text.lastIndexOf(':');
        if (text.startsWith("[") && text.indexOf(']') > colon) colon = -1;
        String host = colon < 0 ? text : text.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        int port = 25565;
        if (colon >= 0) {
            // An unparsable port gives 25565 here with the host kept, where Minecraft's parser
            // returns its invalid address instead.
            try { port = Integer.parseInt(text.substring(colon + 1)); } catch (NumberFormatException invalid) { port = 25565; }
        }
        return new ServerAddress(host, port);
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    @Override public String toString() { return host + ":" + port; }
}
