/*
 * At the start of handleCustomClickAction on the server, this takes the player bound to this
 * packet listener and passes them, with the packet's id and payload, to DialogActions.dispatch.
 */
package dev.welratro.base.mixin;

import dev.welratro.base.network.DialogActions;

import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands dialog click actions to {@link DialogActions} with the player who clicked. */
@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class ServerGamePacketListenerMixin {
    /**
     * The injection is not cancellable, so vanilla handling of the same packet still runs
     * afterwards.
     */
    @Inject(method = "handleCustomClickAction", at = @At("HEAD"))
    private void welratro$customClickAction(ServerboundCustomClickActionPacket packet, CallbackInfo info) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).player;
        DialogActions.dispatch(player, packet.id(), packet.payload());
    }
}
