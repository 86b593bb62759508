/*
 * Hooks the start of the mob server AI step, acting only on villagers in a server level whose
 * server has registered services. Each step first runs the editor danger check. An edited villager
 * is then held in place and the rest of the vanilla step is cancelled. Any other villager gets the
 * mod's tick before vanilla AI continues.
 */
package dev.welratro.villagers.mixin;

import dev.welratro.villagers.server.ServerContexts;
import dev.welratro.villagers.server.ServerServices;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs Villagers' AI at the start of the server AI step, freezing villagers
 * that are currently being edited and skipping the rest of their AI step.
 */
@Mixin(value = Mob.class, remap = false)
public abstract class MobAiMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"), cancellable = true)
    private void welratro_villagers$beforeNavigation(CallbackInfo callback) {
        if ((Object) this instanceof Villager villager
                && villager.level() instanceof ServerLevel level) {
            ServerServices services = ServerContexts.get(level.getServer());
            if (services != null) {
                // Runs on every AI step, before the edited test, whether or not the villager is
                // being edited.
                services.villagers().checkEditorDanger(villager);
                if (services.villagers().isBeingEdited(villager.getUUID())) {
                    villager.getNavigation().stop();
                    villager.setSpeed(0.0F);
                    villager.setXxa(0.0F);
                    villager.setZza(0.0F);
                    // Only the horizontal velocity is cleared. The vertical part is kept so
                    // falling carries on while the villager is frozen.
                    Vec3 velocity = villager.getDeltaMovement();
                    villager.setDeltaMovement(0.0, velocity.y, 0.0);
                    // Cancelling at HEAD skips the rest of serverAiStep, so vanilla goals and
                    // navigation cannot move the frozen villager this step.
                    callback.cancel();
                } else {
                    // The callback is not cancelled here, so vanilla AI still runs after the mod
                    // tick.
                    services.villagers().tick(villager);
                }
            }
        }
    }
}
