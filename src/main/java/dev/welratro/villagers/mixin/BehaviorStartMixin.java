/*
 * Cuts in at the head of every Behavior's tryStart. For a villager on a server whose services are
 * registered, it asks the villager controller whether this behaviour may start. A refusal sets the
 * return value to false and cancels the rest of tryStart, so the behaviour does not start. Every
 * other case runs tryStart unchanged.
 */
package dev.welratro.villagers.mixin;

import dev.welratro.villagers.server.ServerContexts;
import dev.welratro.villagers.server.ServerServices;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps vanilla villager behaviours that the villager's controller refuses from starting.
 */
@Mixin(value = Behavior.class, remap = false)
public abstract class BehaviorStartMixin {
    @Inject(method = "tryStart", at = @At("HEAD"), cancellable = true)
    private void welratro_villagers$gate(ServerLevel level, LivingEntity entity, long gameTime,
            CallbackInfoReturnable<Boolean> callback) {
        // Other mobs and villagers of servers without services start as vanilla decides.
        if (!(entity instanceof Villager villager)) return;
        ServerServices services = ServerContexts.get(level.getServer());
        // The cast through Object lets this mixin instance, which the compiler does not see as a
        // Behavior, be passed on as the behaviour being started.
        if (services != null && !services.villagers().allows(villager, (BehaviorControl<?>) (Object) this)) {
            callback.setReturnValue(false);
        }
    }
}
