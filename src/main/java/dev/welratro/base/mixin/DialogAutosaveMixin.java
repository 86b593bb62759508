/*
 * On each field change in a client dialog screen, this reads the screen's close action through
 * DialogScreenAccess and asks DialogForm.clientAction for an autosave action. When it returns one,
 * that action's id and payload are sent over the dialog's own connection.
 */
package dev.welratro.base.mixin;

import dev.welratro.base.ui.DialogForm;

import net.minecraft.client.gui.screens.dialog.DialogScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sends {@code <namespace>:autosave} with the dialog's values whenever a field of a saving form changes. */
@Mixin(value = DialogScreen.class, remap = false)
public abstract class DialogAutosaveMixin {
    @Inject(method = "valueChanged", at = @At("TAIL"))
    private void welratro$autosave(String key, String value, CallbackInfo info) {
        DialogScreenAccess dialog = (DialogScreenAccess) (Object) this;
        // When clientAction returns an empty Optional, no packet is sent.
        DialogForm.clientAction(dialog.welratro$closeAction().get(), DialogForm.AUTOSAVE)
                .ifPresent(action -> dialog.welratro$connection().sendCustomAction(action.id(), action.payload()));
    }
}
