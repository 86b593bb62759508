/*
 * Calls ServerEvents.disconnected at the start of PlayerList.remove, before any of the list's own
 * removal work runs.
 */
package dev.welratro.base.mixin;

import dev.welratro.base.platform.ServerEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports a disconnect while the player is still in the list. */
@Mixin(value = PlayerList.class, remap = false)
public abstract class PlayerListMixin {
    /**
     * HEAD rather than TAIL keeps the player in the list and in its level while the hook runs.
     */
    @Inject(method = "remove", at = @At("HEAD"))
    private void welratro$disconnected(ServerPlayer player, CallbackInfo info) {
        ServerEvents.disconnected(player);
    }
}
