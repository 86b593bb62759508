/*
 * Checks item uses at the start of the server's useItemOn and useItem. ServerEvents.useBlock
 * receives the player, hand and block hit, and ServerEvents.useItem receives the player and hand.
 * A true answer makes the vanilla method return SUCCESS at once, skipping vanilla's block
 * interaction or item use; false lets vanilla run unchanged.
 */
package dev.welratro.base.mixin;

import dev.welratro.base.platform.ServerEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Offers item uses on blocks and in the air to the hooks; a consumed use skips vanilla. */
@Mixin(value = ServerPlayerGameMode.class, remap = false)
public abstract class ServerPlayerGameModeMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void welratro$useBlock(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hitResult, CallbackInfoReturnable<InteractionResult> callback) {
        // On a cancellable injection, setReturnValue both sets the result and cancels the method,
        // so none of its body runs after the hook.
        if (ServerEvents.useBlock(player, hand, hitResult)) callback.setReturnValue(InteractionResult.SUCCESS);
    }

    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void welratro$useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> callback) {
        if (ServerEvents.useItem(player, hand)) callback.setReturnValue(InteractionResult.SUCCESS);
    }
}
