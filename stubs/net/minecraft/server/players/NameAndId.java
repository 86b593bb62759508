// Stand-in for Minecraft's NameAndId: a player's profile id and name.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
    /** The offline-mode id a server gives a name. */
    public static NameAndId createOffline(String name) {
        return new NameAndId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name);
    }
}
