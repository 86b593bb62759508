// Stand-in for Minecraft's PoiType: which block states are a point of interest, and how many may claim one.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public record PoiType(Predicate<BlockState> matches, int maxTickets) {
    public boolean is(BlockState state) {
        return matches.test(state);
    }
}
