// Stand-in for Minecraft's WalkNodeEvaluator: classifies block positions for walking mobs.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator {
    /** The type of the block at pos; an empty block over solid ground is WALKABLE. */
    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        PathType type = typeOf(mob.level().getBlockState(pos));
        return type == PathType.OPEN && typeOf(mob.level().getBlockState(pos.below())) == PathType.BLOCKED
                ? PathType.WALKABLE : type;
    }

    private static PathType typeOf(BlockState state) {
        if (state.getBlock() instanceof DoorBlock door) return state.getValue(DoorBlock.OPEN) ? PathType.DOOR_OPEN
                : door.type().canOpenByHand() ? PathType.DOOR_WOOD_CLOSED : PathType.DOOR_IRON_CLOSED;
        if (state.is(Blocks.WATER)) return PathType.WATER;
        if (state.is(Blocks.LAVA)) return PathType.LAVA;
        return state.blocksMotion() ? PathType.BLOCKED : PathType.OPEN;
    }
}
