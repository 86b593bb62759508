/*
 * Before the client handles the server's clear-dialog packet, this checks whether the open screen
 * is a dialog screen. If DialogForm turns its close action into an interrupted-save action, that
 * action's id and payload are sent over the dialog's connection.
 */
package dev.welratro.base.mixin;

import dev.welratro.base.ui.DialogForm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** When the server clears an open form's dialog, first sends {@code <namespace>:interrupted_save} with its values. */
@Mixin(value = ClientPacketListener.class, remap = false)
public abstract class DialogInterruptMixin {
    /**
     * Running at HEAD reads the open screen and its current values before the packet's handling
     * clears it.
     */
    @Inject(method = "handleClearDialog", at = @At("HEAD"))
    private void welratro$interruptedSave(CallbackInfo info) {
        if (Minecraft.getInstance().gui.screen() instanceof DialogScreenAccess dialog) {
            DialogForm.clientAction(dialog.welratro$closeAction().get(), DialogForm.INTERRUPTED_SAVE)
                    .ifPresent(action -> dialog.welratro$connection().sendCustomAction(action.id(), action.payload()));
        }
    }
}
