/*
 * Passes the server command dispatcher to ServerEvents.commands at the end of every Commands
 * constructor, so the library's commands are added to a tree that vanilla has already filled.
 */
package dev.welratro.base.mixin;

import dev.welratro.base.platform.ServerEvents;

import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the hooks add their commands once the vanilla tree is built. */
@Mixin(value = Commands.class, remap = false)
public abstract class CommandsMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void welratro$commands(CallbackInfo info) {
        ServerEvents.commands(((Commands) (Object) this).getDispatcher());
    }
}
