/*
 * Relays three server lifecycle points to ServerEvents, each with the server instance: the end of
 * initServer, the end of every tickServer call and the start of stopServer.
 */
package dev.welratro.base.mixin;

import dev.welratro.base.platform.ServerEvents;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Server start (levels and saved data ready), tick and stop (before the world is saved). */
@Mixin(value = MinecraftServer.class, remap = false)
public abstract class MinecraftServerMixin {
    /**
     * TAIL waits until initServer has finished its own setup.
     */
    @Inject(method = "initServer", at = @At("TAIL"))
    private void welratro$started(CallbackInfo info) {
        ServerEvents.started((MinecraftServer) (Object) this);
    }

    /**
     * TAIL places the hook after the rest of that tick's work.
     */
    @Inject(method = "tickServer", at = @At("TAIL"))
    private void welratro$tick(CallbackInfo info) {
        ServerEvents.tick((MinecraftServer) (Object) this);
    }

    @Inject(method = "stopServer", at = @At("HEAD"))
    private void welratro$stopped(CallbackInfo info) {
        ServerEvents.stopped((MinecraftServer) (Object) this);
    }
}
