// Stand-in for Minecraft's Level: a flat world of block states and entities, with time, weather, ray clips and entity queries.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    /** Top of the flat ground: bedrock at MIN_Y, dirt above, grass at GROUND_Y; entities stand at GROUND_Y + 1. */
    public static final int MIN_Y = -64;
    public static final int GROUND_Y = -61;

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected final Random random = new Random();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public abstract MinecraftServer getServer();

    /** Whether the 16x16 column (chunk coordinates) is loaded. */
    protected abstract boolean isChunkLoaded(int chunkX, int chunkZ);

    /** Lets the level react to a block change (points of interest). */
    protected abstract void onBlockStateChange(BlockPos pos, BlockState before, BlockState after);

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Time of day of the overworld clock (ticks, 0 = 06:00), shared by all levels. */
    public long getOverworldClockTime() {
        MinecraftServer server = getServer();
        return server == null || server.overworld() == null ? dayTime : server.overworld().getDayTime();
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    public int getMinY() {
        return MIN_Y;
    }

    // Blocks.

    public boolean hasChunkAt(BlockPos pos) {
        return isChunkLoaded(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        // An unset position always gives the flat ground, whatever its chunk or height, and plain
        // air below MIN_Y, where Minecraft gives void air outside the build height.
        return state != null ? state : generated(pos);
    }

    private static BlockState generated(BlockPos pos) {
        int y = pos.getY();
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y > MIN_Y && y < GROUND_Y) return Blocks.DIRT.defaultBlockState();
        if (y == GROUND_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    /** Sets a block state; false when nothing changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags argument is ignored here, so no neighbor updates or client syncing happen; in
        // Minecraft those flags choose them.
        BlockState before = getBlockState(pos);
        if (before == state) return false;
        if (generated(pos) == state) placed.remove(pos);
        else placed.put(pos.immutable(), state);
        onBlockStateChange(pos, before, state);
        return true;
    }

    /** Breaks the block (both halves of a bed or door). */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // The drop argument is not used here; in Minecraft, true spawns the block's loot.
        state.getBlock().destroy(this, pos, state);
        return true;
    }

    /** The blocks that differ from the flat ground. */
    public Map<BlockPos, BlockState> placedBlocks() {
        return Collections.unmodifiableMap(placed);
    }

    /** World collision boxes of the blocks touching the box. */
    public List<AABB> getBlockCollisions(AABB box) {
        List<AABB> boxes = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x <= Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY) - 1; y <= Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= Math.floor(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    AABB b = getBlockState(pos).getCollisionBox(pos);
                    if (b != null && b.intersects(box)) boxes.add(b);
                }
        return boxes;
    }

    /** Whether a mob's feet fit at pos: sturdy floor below, two free non-fluid blocks. */
    public boolean isStandable(BlockPos feet) {
        BlockState at = getBlockState(feet), head = getBlockState(feet.above());
        return hasChunkAt(feet) && getBlockState(feet.below()).isFaceSturdy() && !at.blocksMotion() && !head.blocksMotion()
                && !at.is(Blocks.WATER) && !at.is(Blocks.LAVA);
    }

    /** The first block face the ray hits (voxel walk), or a miss at the ray's end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y),
                tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        // The walk stops after 1024 blocks, so a longer ray misses past that point; Minecraft's
        // block traversal has no such cap.
        for (int steps = 0; steps < 1024; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos, from, to);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx <= ty && tx <= tz) { x += sx; tx += tdx; }
            else if (ty <= tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        Direction facing = Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z) ? (d.x > 0 ? Direction.EAST : Direction.WEST)
                : Math.abs(d.y) >= Math.abs(d.z) ? (d.y > 0 ? Direction.UP : Direction.DOWN) : (d.z > 0 ? Direction.SOUTH : Direction.NORTH);
        return BlockHitResult.miss(to, facing.getOpposite(), BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        boolean fluid = state.is(Blocks.WATER) || state.is(Blocks.LAVA);
        // Fluids hit as a full cube, and OUTLINE treats any non-blocking block as a full cube;
        // Minecraft clips the fluid's real height and each block's own outline shape.
        AABB box = fluid ? (context.fluid() == ClipContext.Fluid.ANY ? new AABB(pos) : null)
                : context.block() == ClipContext.Block.OUTLINE && !state.isAir() && !state.blocksMotion() ? new AABB(pos)
                : state.getCollisionBox(pos);
        if (box == null) return null;
        return box.clip(from, to).map(p -> new BlockHitResult(p, face(box, p), pos, box.contains(from))).orElse(null);
    }

    private static Direction face(AABB box, Vec3 p) {
        double e = 1.0E-6;
        if (Math.abs(p.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(p.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(p.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(p.z - box.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    // Entities.

    /** Adds an entity to the level; false when one with its UUID is already here. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Drops a removed entity from the level. */
    public void onEntityRemoved(Entity entity) {
        entities.remove(entity.getUUID(), entity);
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    /** A snapshot of every entity in the level. */
    public List<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        // Every entity in the level is scanned here; Minecraft looks only at the loaded entity
        // sections near the box.
        for (Entity e : entities.values())
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

}
