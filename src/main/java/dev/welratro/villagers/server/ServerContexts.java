/*
 * Keeps one ServerServices per running server in a concurrent map: start builds and stores it, get
 * returns it or null before start and after stop, and stop removes and closes it.
 */
package dev.welratro.villagers.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

/** Owns per-server services without exposing mutable static fields. */
public final class ServerContexts {
    private static final Map<MinecraftServer, ServerServices> CONTEXTS = new ConcurrentHashMap<>();

    private ServerContexts() {}

    public static ServerServices get(MinecraftServer server) { return CONTEXTS.get(server); }

    public static void start(MinecraftServer server) {
        CONTEXTS.put(server, new ServerServices(server));
    }

    public static void stop(MinecraftServer server) {
        ServerServices services = CONTEXTS.remove(server);
        if (services != null) services.close();
    }
}
