// Stand-in for Minecraft's GameTestHelper: a test's level, origin and entities, game ticks until a condition holds, and failing checks.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Given by the host to each registered test function; positions are relative to the test's origin. */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final Runnable gameTick;
    private final List<Entity> spawned = new ArrayList<>();

    /** gameTick runs one tick of the whole game (server and client). */
    public GameTestHelper(ServerLevel level, BlockPos origin, Runnable gameTick) {
        this.level = level;
        this.origin = origin;
        this.gameTick = gameTick;
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative.getX(), relative.getY(), relative.getZ()); }

    /** Adds a new entity standing at the centre of the relative block. */
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        E entity = type.create(level);
        BlockPos pos = absolutePos(relative);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
        spawned.add(entity);
        return entity;
    }

    /** Runs game ticks until the condition holds; fails with the message after maxTicks. */
    public void runUntil(BooleanSupplier condition, int maxTicks, String message) {
        for (int tick = 0; !condition.getAsBoolean(); tick++) {
            if (tick == maxTicks) fail(message + " (after " + maxTicks + " ticks)");
            gameTick.run();
        }
    }

    public void runTicks(int ticks) {
        for (int tick = 0; tick < ticks; tick++) gameTick.run();
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) fail(message);
    }

    public void fail(String message) { throw new AssertionError(message); }

    /** Host side, after the test: discards the entities it spawned. */
    public void cleanUp() {
        spawned.forEach(Entity::discard);
    }
}
