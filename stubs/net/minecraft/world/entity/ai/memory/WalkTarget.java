// Stand-in for Minecraft's WalkTarget: where a mob's brain wants to walk, how fast and how close is enough.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;

public record WalkTarget(BlockPos pos, float speedModifier, int closeEnoughDist) {
}
