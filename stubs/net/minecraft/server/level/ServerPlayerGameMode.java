// Stand-in for Minecraft's ServerPlayerGameMode: a player using an item on a block or in the air.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    /** Uses the block (unless sneaking with an item), then the held item on it. Library hooks observe this method. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        BlockPos pos = hitResult.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!player.isShiftKeyDown() || stack.isEmpty()) {
            InteractionResult used = state.getBlock().useWithoutItem(state, level, pos, player);
            if (used.consumesAction()) return used;
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(level, player, hand, hitResult);
    }

    /** Uses the held item in the air. Library hooks observe this method. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(level, player, hand);
    }
}
