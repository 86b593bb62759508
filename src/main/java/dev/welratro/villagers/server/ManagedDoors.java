/*
 * Opens closed vanilla doors on a mob's upcoming path and later closes only those doors, once the
 * opener has crossed to the other side and the doorway is clear. approach records each door it
 * opens with the earliest close time, the opener and the side the opener stood on. tick scans that
 * record at most once per game time and drops entries whose block changed, which are already
 * closed, or which are powered. close runs one forced pass and then forgets any doors still
 * recorded.
 */
package dev.welratro.villagers.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/** Opens real vanilla doors for door users and closes only doors opened by this service once they are safely empty. */
public final class ManagedDoors {
    /**
     * Map key; record equality compares level, position and block, and the position is stored
     * immutable so the key cannot change after insertion.
     */
    private record Door(ServerLevel level, BlockPos pos, DoorBlock block) {}
    /**
     * earliestClose is a game time; entrySide is the opener's signed offset along the door's
     * facing axis at the moment of opening.
     */
    private record Passage(long earliestClose, UUID opener, double entrySide) {}

    private final Map<Door, Passage> opened = new HashMap<>();
    /**
     * Game time of the last pass; Long.MIN_VALUE means no pass yet, so the first tick always runs.
     */
    private long lastTick = Long.MIN_VALUE;

    /** Opens closed, hand-openable doors on the next few nodes of the mob's current path. */
    public void approach(Mob mob) {
        ServerLevel level = (ServerLevel) mob.level();
        Path path = mob.getNavigation().getPath();
        if (path == null || path.isDone()) return;
        // Looks at the node before the next one up to the node after it, clipped to the path
        // bounds: with next index 0 only nodes 0 and 1 are checked.
        for (int i = Math.max(0, path.getNextNodeIndex() - 1); i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 2); i++) {
            BlockPos pos = path.getNodePos(i);
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof DoorBlock block) || !block.type().canOpenByHand()) continue;
            // Entries are keyed on the lower half, so a door met through its upper block maps to
            // the same key.
            if (state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                pos = pos.below();
                state = level.getBlockState(pos);
            }
            // 6.25 is 2.5 blocks squared from the door centre; doors that are already open are
            // skipped, so doors opened by others are never recorded or closed here.
            if (pos.distToCenterSqr(mob.position()) > 6.25 || state.getValue(DoorBlock.OPEN)) continue;
            block.setOpen(mob, level, state, pos, true);
            Direction facing = state.getValue(DoorBlock.FACING);
            // Dot product of the mob's offset from the block centre with the facing direction; its
            // sign gives the side. Facing east with the mob at pos.x + 0.2 gives -0.3.
            double side = (mob.getX() - pos.getX() - 0.5) * facing.getStepX()
                    + (mob.getZ() - pos.getZ() - 0.5) * facing.getStepZ();
            // Closing waits at least 10 ticks; put replaces any earlier entry for the same door.
            opened.put(new Door(level, pos.immutable(), block), new Passage(level.getGameTime() + 10, mob.getUUID(), side));
        }
    }

    /** Closes managed doors once the opener has passed through and nobody is in or heading into the doorway. */
    public void tick() {
        if (opened.isEmpty()) return;
        // The current time is read from the level of whichever door comes first, and repeated
        // calls within that game time return at once.
        long now = opened.keySet().iterator().next().level().getGameTime();
        if (lastTick == now) return;
        lastTick = now;
        opened.entrySet().removeIf(entry -> {
            Door door = entry.getKey();
            ServerLevel level = door.level();
            BlockPos pos = door.pos();
            // Doors in unloaded chunks are kept and checked again later.
            if (!level.hasChunkAt(pos)) return false;
            if (level.getGameTime() < entry.getValue().earliestClose()) return false;
            BlockState state = level.getBlockState(pos);
            // A replaced block or a door closed by something else is forgotten without touching
            // it.
            if (state.getBlock() != door.block() || !state.getValue(DoorBlock.OPEN)) return true;
            // Powered doors are forgotten and left as they are.
            if (state.getValue(DoorBlock.POWERED)) return true;
            Passage passage = entry.getValue();
            Entity opener = level.getEntity(passage.opener());
            // 12.25 is 3.5 blocks squared. A nearby opener still on its entry side, or exactly on
            // the door plane (product 0), has not passed through, so the door stays open; an
            // absent, dead or distant opener skips this check.
            if (opener != null && opener.isAlive() && pos.distToCenterSqr(opener.position()) < 12.25) {
                Direction facing = state.getValue(DoorBlock.FACING);
                double side = (opener.getX() - pos.getX() - 0.5) * facing.getStepX()
                        + (opener.getZ() - pos.getZ() - 0.5) * facing.getStepZ();
                if (side * passage.entrySide() >= 0) return false;
            }
            // The lower block stretched up one block covers both halves, widened by 0.35 on x and
            // z; entities are gathered from a box 2 blocks larger still.
            AABB opening = new AABB(pos).expandTowards(0, 1, 0).inflate(0.35, 0, 0.35);
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, opening.inflate(2))) {
                if (entity.getBoundingBox().intersects(opening)) return false;
                // A mob whose next path nodes run through this door also keeps it open.
                if (entity instanceof Mob mob && approaching(mob, pos)) return false;
            }
            // Closing happens only here, after every check above has passed.
            door.block().setOpen(null, level, state, pos, false);
            return true;
        });
    }

    /**
     * Checks the next node and the two after it; a node matches when its x and z equal the door's
     * and y is within 1, so either half counts.
     */
    private boolean approaching(Mob mob, BlockPos door) {
        Path path = mob.getNavigation().getPath();
        if (path == null || path.isDone()) return false;
        for (int i = path.getNextNodeIndex(); i < Math.min(path.getNodeCount(), path.getNextNodeIndex() + 3); i++) {
            BlockPos node = path.getNodePos(i);
            if (node.getX() == door.getX() && node.getZ() == door.getZ() && Math.abs(node.getY() - door.getY()) <= 1) return true;
        }
        return false;
    }

    /**
     * Resetting lastTick forces a pass even if one already ran this game time; doors that pass
     * stays open for are then forgotten while still open.
     */
    public void close() {
        lastTick = Long.MIN_VALUE;
        tick();
        opened.clear();
    }
}
