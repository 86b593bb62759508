/*
 * Hooks the end of Entity.setRemoved and passes the entity and its level to ServerEvents.removed,
 * but only when that level is a ServerLevel, so removals on client levels are never reported.
 */
package dev.welratro.base.mixin;

import dev.welratro.base.platform.ServerEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports every removal from a server level, after the removal reason is set. */
@Mixin(value = Entity.class, remap = false)
public abstract class EntityRemovalMixin {
    /**
     * At TAIL the entity already holds the reason passed to setRemoved, so the hook can read it.
     */
    @Inject(method = "setRemoved", at = @At("TAIL"))
    private void welratro$removed(Entity.RemovalReason reason, CallbackInfo info) {
        Entity entity = (Entity) (Object) this;
        if (entity.level() instanceof ServerLevel level) ServerEvents.removed(entity, level);
    }
}
