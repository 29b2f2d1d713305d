// Stand-in for the Bukkit API, written from what RuinedStructures999 calls; not Bukkit's code.
package org.bukkit;

import java.util.List;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    static void setServer(Server running) {
        server = running;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }
}
