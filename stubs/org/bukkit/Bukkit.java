/* Stand-in for the Bukkit API's static entry point, not the real one: it hands each call to the stand-in Server. */
package org.bukkit;

import java.util.List;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static String getBukkitVersion() {
        return "1.21.11-R0.1-SNAPSHOT";
    }

    public static String getVersion() {
        return "StandIn (MC: 1.21.11)";
    }

    public static List<World> getWorlds() {
        return server.worlds;
    }

    /**
     * The server-wide view distance, which every world starts at.
     */
    public static int getViewDistance() {
        return 10;
    }

    /**
     * No players receive chat here, so a broadcast goes to the console alone.
     */
    public static void broadcastMessage(String message) {
        server.getConsoleSender().sendMessage(message);
    }
}
