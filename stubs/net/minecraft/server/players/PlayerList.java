// Stand-in for Minecraft's PlayerList: the connected players, operators, and each player's saved data.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Joins a player: restores its saved position and adds it to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        Path file = file(player.getUUID());
        if (Files.exists(file)) {
            try {
                player.load(TagParser.parseCompoundFully(Files.readString(file, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        players.add(player);
        player.level().addFreshEntity(player);
    }

    /** Disconnects a player: saves it and takes it out of the world. Library hooks observe this method. */
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        try {
            Files.createDirectories(file(player.getUUID()).getParent());
            Files.writeString(file(player.getUUID()), player.save().toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        player.closeContainer();
        player.setRemoved(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) remove(player);
    }

    private Path file(UUID id) {
        // Saves player data as SNBT text in <uuid>.snbt, unlike the game, which writes compressed
        // NBT .dat files in playerdata.
        return server.getWorldPath().resolve("playerdata").resolve(id + ".snbt");
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public void op(NameAndId player) {
        ops.add(player.id());
    }

    public boolean isOp(NameAndId player) {
        return ops.contains(player.id());
    }
}
