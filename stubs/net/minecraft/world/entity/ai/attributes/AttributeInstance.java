// Stand-in for Minecraft's AttributeInstance: one entity's value of an attribute (base value only, no modifiers).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().defaultValue();
    }

    public void setBaseValue(double value) {
        baseValue = value;
    }

    public double getValue() {
        return attribute.value().sanitizeValue(baseValue);
    }
}
