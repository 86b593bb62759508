package dev.welratro.base.ui;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Which tool owns a player's world clicks. One owner at a time: a new claim takes over and tells
 * the previous owner. Claims belong to the connected player object, so they end with it.
 */
public final class WorldSelections {
    private record Claim(String owner, Runnable onLost) {}

    private static final Map<ServerPlayer, Claim> CLAIMS = new WeakHashMap<>();

    private WorldSelections() {}

    /** Takes the player's clicks for {@code owner}; another owner that held them runs its {@code onLost}. */
    public static void claim(ServerPlayer player, String owner, Runnable onLost) {
        Claim previous = CLAIMS.put(player, new Claim(owner, onLost));
        // The new claim is in place first, so the old owner's release in onLost leaves it alone.
        if (previous != null && !previous.owner().equals(owner)) previous.onLost().run();
    }

    /** False only while another owner holds the player's clicks. */
    public static boolean permits(ServerPlayer player, String owner) {
        Claim claim = CLAIMS.get(player);
        return claim == null || claim.owner().equals(owner);
    }

    /** Gives the clicks back, if {@code owner} holds them. */
    public static void release(ServerPlayer player, String owner) {
        Claim claim = CLAIMS.get(player);
        if (claim != null && claim.owner().equals(owner)) CLAIMS.remove(player);
    }
}
