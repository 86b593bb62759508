/*
 * Injects at the tail of each client tick, after the rest of that tick has run, and asks the
 * schedule screen to open if a request is pending.
 */
package dev.welratro.villagers.mixin;

import dev.welratro.villagers.client.ScheduleScreen;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens the schedule editor from the completed client tick path.
 */
@Mixin(value=Minecraft.class, remap=false)
public abstract class ScheduleClientMixin {
   /**
    * This hook keeps no state; the screen class decides each tick whether anything opens.
    */
   @Inject(method="tick", at=@At("TAIL")) private void welratro$openSchedule(CallbackInfo info) { ScheduleScreen.openIfRequested(); }
}
