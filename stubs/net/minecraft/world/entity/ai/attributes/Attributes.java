// Stand-in for Minecraft's Attributes: the attributes the world's living entities use.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> SCALE = register("scale", 1.0, 0.0625, 16.0);
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6, 0.0, 10.0);
    private Attributes() {
    }

    /**
     * Makes a holder with no registry entry, while Minecraft registers each attribute in the
     * built-in attribute registry.
     */
    private static Holder<Attribute> register(String name, double value, double min, double max) {
        ResourceKey<Attribute> key = new ResourceKey<>(Identifier.withDefaultNamespace("attribute"), Identifier.withDefaultNamespace(name));
        return new Holder.Reference<>(key, new Attribute("attribute.name." + name, value, min, max));
    }
}
