package dev.welratro.base.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and replaces a mob's navigation, so a controller can install its own and put the old one back. */
@Mixin(value = Mob.class, remap = false)
public interface MobNavigationAccess {
    @Accessor("navigation")
    PathNavigation welratro$getNavigation();

    @Accessor("navigation")
    void welratro$setNavigation(PathNavigation navigation);
}
