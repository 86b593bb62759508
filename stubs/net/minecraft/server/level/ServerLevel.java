// Stand-in for Minecraft's ServerLevel: the server's flat world with ticking, weather, points of interest, saved data and saving.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Holds one flat world in memory and stores it as SNBT text files (level.snbt, entities.snbt and
 * data/), unlike the game, which keeps chunks in region files.
 */
public class ServerLevel extends Level {
    private static final double PARTICLE_RANGE = 32.0;
    private final MinecraftServer server;
    private final Path folder;
    private final PoiManager poiManager = new PoiManager();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private int clearWeatherTime;
    private int rainTime = 12000;
    private int thunderTime = 12000;

    /** A level whose files live in folder (level.snbt, entities.snbt, data/). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension);
        this.server = server;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    protected boolean isChunkLoaded(int chunkX, int chunkZ) {
        return chunkSource.hasChunk(chunkX, chunkZ);
    }

    @Override
    protected void onBlockStateChange(BlockPos pos, BlockState before, BlockState after) {
        poiManager.onBlockChanged(pos, before, after);
    }

    /** As in the game, an entity in an unloaded chunk can't be looked up. */
    @Override
    public Entity getEntity(UUID uuid) {
        Entity entity = super.getEntity(uuid);
        return entity == null || hasChunkAt(entity.blockPosition()) ? entity : null;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The connected players in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) players.add(p);
        return players;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /** Sets the weather: clear for clearTime ticks, or rain (and thunder) for weatherTime ticks. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean rain, boolean thunder) {
        clearWeatherTime = clearTime;
        rainTime = weatherTime;
        thunderTime = weatherTime;
        raining = rain;
        thundering = thunder;
    }

    /** One game tick: clocks, weather, then every entity in a loaded chunk. */
    public void tick() {
        gameTime++;
        dayTime++;
        tickWeather();
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved() && hasChunkAt(entity.blockPosition())) entity.tick();
        }
    }

    private void tickWeather() {
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            raining = false;
            thundering = false;
            return;
        }
        if (--rainTime <= 0) {
            raining = !raining;
            rainTime = raining ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(156000);
        }
        if (--thunderTime <= 0) {
            thundering = !thundering;
            thunderTime = thundering ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(156000);
        }
    }

    /** Sends particles to players within 32 blocks; returns how many players got them. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer p : players()) if (sendParticles(p, options, false, false, x, y, z, count, xDist, yDist, zDist, speed)) sent++;
        return sent;
    }

    /** Sends particles to one player if within range (or forced); true when sent. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T options, boolean force, boolean alwaysShow,
            double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        // Here force skips the distance check entirely, while the game still limits forced
        // particles to 512 blocks. The spread, speed and alwaysShow arguments are dropped, whereas
        // the game's packet carries them to the client.
        if (player.level() != this || (!force && player.position().distanceToSqr(x, y, z) >= PARTICLE_RANGE * PARTICLE_RANGE)) return false;
        player.connection.send(new ClientboundLevelParticlesPacket(options, x, y, z, count));
        return true;
    }

    // Saving.

    /** Reads level.snbt (time, weather, blocks, points of interest) and entities.snbt. */
    public void load() {
        CompoundTag level = read(folder.resolve("level.snbt"));
        gameTime = level.getLongOr("GameTime", 0L);
        dayTime = level.getLongOr("DayTime", 0L);
        raining = level.getBooleanOr("Raining", false);
        thundering = level.getBooleanOr("Thundering", false);
        clearWeatherTime = level.getIntOr("ClearWeatherTime", 0);
        rainTime = level.getIntOr("RainTime", 12000);
        thunderTime = level.getIntOr("ThunderTime", 12000);
        ListTag blocks = level.getListOrEmpty("Blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompoundOrEmpty(i);
            setBlock(BlockPos.of(b.getLongOr("Pos", 0L)), BlockState.parse(b.getStringOr("State", "minecraft:air")), 2);
        }
        poiManager.load(level.getListOrEmpty("Pois"));
        ListTag entities = read(folder.resolve("entities.snbt")).getListOrEmpty("Entities");
        for (int i = 0; i < entities.size(); i++) EntityType.loadEntity(entities.getCompoundOrEmpty(i), this).ifPresent(this::addFreshEntity);
    }

    /** Writes the level, its entities (not players) and its saved data. */
    public void save() {
        CompoundTag level = new CompoundTag();
        level.putLong("GameTime", gameTime);
        level.putLong("DayTime", dayTime);
        level.putBoolean("Raining", raining);
        level.putBoolean("Thundering", thundering);
        level.putInt("ClearWeatherTime", clearWeatherTime);
        level.putInt("RainTime", rainTime);
        level.putInt("ThunderTime", thunderTime);
        ListTag blocks = new ListTag();
        placedBlocks().forEach((pos, state) -> {
            CompoundTag b = new CompoundTag();
            b.putLong("Pos", pos.asLong());
            b.putString("State", state.toString());
            blocks.add(b);
        });
        level.put("Blocks", blocks);
        level.put("Pois", poiManager.save());
        ListTag entities = new ListTag();
        for (Entity e : getAllEntities()) if (!(e instanceof ServerPlayer) && !e.isRemoved()) entities.add(e.save());
        CompoundTag entityFile = new CompoundTag();
        entityFile.put("Entities", entities);
        write(folder.resolve("level.snbt"), level);
        write(folder.resolve("entities.snbt"), entityFile);
        dataStorage.saveAndJoin();
    }

    /** Takes every non-player entity out of the world, as when its chunk unloads. */
    public void unloadEntities() {
        for (Entity e : getAllEntities()) if (!(e instanceof ServerPlayer)) e.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
    }

    private static CompoundTag read(Path file) {
        try {
            return Files.exists(file) ? TagParser.parseCompoundFully(Files.readString(file, StandardCharsets.UTF_8)) : new CompoundTag();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    private static void write(Path file, CompoundTag tag) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, tag.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }
}
