/*
 * Intercepts villager right-clicks on the server. When a player holds a compass in the main hand
 * and services exist for the server, the mod's dialog opens for that villager. Setting a return
 * value ends mobInteract with success before any vanilla handling. Other hands, items and
 * client-side calls fall through unchanged.
 */
package dev.welratro.villagers.mixin;

import dev.welratro.villagers.server.ServerContexts;
import dev.welratro.villagers.server.ServerServices;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Villager.class, remap = false)
public abstract class VillagerInteractionMixin {
    @Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
    private void welratro_villagers$compass(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> callback) {
        // The dialog service needs a ServerPlayer, so client-side calls leave vanilla handling
        // alone.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        // A compass held in the off hand does not count.
        boolean compassInMainHand =
                hand == InteractionHand.MAIN_HAND && player.getItemInHand(hand).is(Items.COMPASS);
        if (compassInMainHand) {
            ServerServices services = ServerContexts.get(player.level().getServer());
            // Without services, nothing is set and the normal villager interaction runs.
            if (services != null) {
                services.dialogs().open(serverPlayer, (Villager) (Object) this);
                callback.setReturnValue(InteractionResult.SUCCESS);
            }
        }
    }
}
