/*
 * Static bed helpers. One checks that both bed halves fall inside a location's region. One builds
 * a player-facing explanation of whether a location has a usable bed. One resolves a clicked bed
 * block to its head half. One binds a villager's home memory to a bed, claiming the new home POI
 * and releasing the old one.
 */
package dev.welratro.villagers.server;

import dev.welratro.base.domain.GameClock;
import dev.welratro.base.domain.Point;
import dev.welratro.villagers.domain.Location;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class BedService {
    private BedService() {}

    /**
     * Both halves must lie in the region's horizontal cover, and the head centre must fit for the
     * body's width and a height of 1.95. Bounds are block corners. A head at x 10, z 5 facing
     * south has its foot at z 4, so cover is tested for x 10 to 11 and z 4 to 6.
     */
    public static boolean inside(Location location, Villager body, ServerLevel level, BlockPos head) {
        BlockState state = level.getBlockState(head);
        if (!state.is(BlockTags.BEDS)) return false;
        BlockPos foot = head.relative(state.getValue(BedBlock.FACING).getOpposite());
        return location.region().covers(Math.min(head.getX(), foot.getX()),
                Math.min(head.getZ(), foot.getZ()), Math.max(head.getX(), foot.getX()) + 1,
                Math.max(head.getZ(), foot.getZ()) + 1)
                && location.region().contains(new Point(head.getX() + 0.5, head.getY(), head.getZ() + 0.5), body.getBbWidth(), 1.95);
    }

    /**
     * The message is chosen in order: sleep disabled, no bed nearby, a bed inside the area,
     * otherwise the nearest bed's coordinates. Only the success message carries the sleep window
     * text.
     */
    public static String describe(ServerLevel level, Villager body, Location location) {
        if (!location.sleepAllowed()) return "Sleeping is disabled here.";
        String window = "Sleep window: "
                + GameClock.format(location.sleepWindow().startMinute()) + "–"
                + GameClock.format(location.sleepWindow().endMinute()) + ". ";
        Point centre = location.region().center();
        // Takes home POIs within 48 blocks of the region centre, occupied or not. It keeps those
        // whose chunk is already loaded and whose block is still a bed, nearest first. The shift
        // by 4 turns block coordinates into chunk coordinates.
        var beds = level.getPoiManager().getInRange(type -> type.is(PoiTypes.HOME),
                        BlockPos.containing(centre.x(), centre.y(), centre.z()), 48, PoiManager.Occupancy.ANY)
                .map(PoiRecord::getPos)
                .filter(pos -> level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null)
                .filter(pos -> level.getBlockState(pos).is(BlockTags.BEDS))
                .sorted(Comparator.comparingDouble(pos -> pos.distToCenterSqr(centre.x(), centre.y(), centre.z())))
                .toList();
        if (beds.isEmpty()) return "No bed found in the loaded surroundings. A roof is not required.";
        for (BlockPos pos : beds) {
            if (inside(location, body, level, pos)) {
                return window + "Bed found inside the area. It can be used at bedtime if it is free and reachable.";
            }
        }
        // The list is sorted ascending, so the first entry is the bed closest to the region
        // centre.
        BlockPos nearest = beds.getFirst();
        return "The bed at X " + nearest.getX() + " Y " + nearest.getY() + " Z " + nearest.getZ()
                + " is outside the drawn boundary or walking heights. Include both halves of the bed in the area.";
    }

    /**
     * Throws with a user-facing message for non-bed blocks. A foot click steps one block in the
     * facing direction to reach the head.
     */
    public static BlockPos head(ServerLevel level, BlockPos clicked) {
        BlockState state = level.getBlockState(clicked);
        if (!state.is(BlockTags.BEDS)) throw new IllegalArgumentException("Click an actual bed.");
        return state.getValue(BedBlock.PART) == BedPart.HEAD ? clicked
                : clicked.relative(state.getValue(BedBlock.FACING));
    }

    /**
     * Returns false without changing anything when the chunk is not loaded, the block is not a
     * bed, or the POI cannot be taken.
     */
    public static boolean bind(ServerLevel level, Villager villager, BlockPos pos) {
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return false;
        if (!level.getBlockState(pos).is(BlockTags.BEDS)) return false;
        var previous = villager.getBrain().getMemory(MemoryModuleType.HOME);
        GlobalPos selected = GlobalPos.of(level.dimension(), pos);
        // Re-binding the current home returns true early, so the same POI is never claimed twice.
        if (previous.filter(selected::equals).isPresent()) return true;
        // The predicate matches only this exact position within distance 1. An occupied or absent
        // home POI gives an empty result.
        var claimed = level.getPoiManager().take(type -> type.is(PoiTypes.HOME), (type, p) -> p.equals(pos),
                pos, 1);
        if (claimed.isEmpty()) return false;
        // The old home is released only after the new one is claimed, and only if its level
        // exists, its chunk is loaded and a home POI is still there.
        previous.ifPresent(old -> {
            ServerLevel oldLevel = level.getServer().getLevel(old.dimension());
            if (oldLevel != null && oldLevel.getChunkSource().getChunkNow(old.pos().getX() >> 4, old.pos().getZ() >> 4) != null
                    && oldLevel.getPoiManager().exists(old.pos(), type -> type.is(PoiTypes.HOME))) {
                oldLevel.getPoiManager().release(old.pos());
            }
        });
        villager.getBrain().setMemory(MemoryModuleType.HOME, selected);
        return true;
    }
}
