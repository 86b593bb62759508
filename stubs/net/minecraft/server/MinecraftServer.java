// Stand-in for Minecraft's MinecraftServer: one flat overworld, players, commands, ticking, and saving to the world folder.
package net.minecraft.server;

import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;

public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path worldPath;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final long[] tickTimesNanos = new long[100];
    private Commands commands;
    private NameAndId singleplayerOwner;
    private int tickCount;

    public MinecraftServer(Path worldPath, boolean dedicated) {
        this.worldPath = worldPath;
        this.dedicated = dedicated;
    }

    /** Starts the server (initServer). */
    public void start() {
        initServer();
    }

    /** Creates the overworld, reads its blocks, entities and time from the world folder, and builds the commands. */
    protected void initServer() {
        levels.clear();
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD, worldPath);
        levels.put(Level.OVERWORLD, overworld);
        overworld.load();
        commands = new Commands();
    }

    /** One server tick: every level ticks. */
    public void tickServer() {
        long start = System.nanoTime();
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick();
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    /** Disconnects players, then saves and unloads every level. */
    public void stopServer() {
        playerList.removeAll();
        for (ServerLevel level : getAllLevels()) {
            level.save();
            level.unloadEntities();
        }
    }

    public Path getWorldPath() {
        return worldPath;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimesNanos.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimesNanos[i];
        return n == 0 ? 0 : sum / n;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    /** The host player of an integrated server (null for none). */
    public void setSingleplayerOwner(NameAndId owner) {
        singleplayerOwner = owner;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return !dedicated && player.equals(singleplayerOwner);
    }

    /** Operators get level 4, everyone else level 0. */
    public PermissionSet getProfilePermissions(NameAndId player) {
        return playerList.isOp(player) ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL;
    }

    /** A dialog custom action reached the server (mods listen for these); it is logged. */
    public void handleCustomClickAction(Identifier id, Optional<Tag> payload) {
        LOGGER.debug("Custom click action {} {}", id, payload.map(Tag::toString).orElse(""));
    }
}
