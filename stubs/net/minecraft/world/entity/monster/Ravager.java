// Stand-in for Minecraft's Ravager: a large raid beast.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's Ravager, speed, damage and knockback resistance stay at defaults.
 */
public class Ravager extends Monster {
    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.0);
        setHealth(getMaxHealth());
    }
}
