// Stand-in for Minecraft's AgeableMob: a mob with an age (negative while a baby) that grows each tick.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends Mob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        // Only stores the number, while the game's setAge also syncs the baby flag and reacts when
        // the age crosses zero.
        this.age = age;
    }

    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public float getScale() {
        return super.getScale() * (isBaby() ? 0.5F : 1.0F);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (age < 0) age++;
        else if (age > 0) age--;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        age = tag.getIntOr("Age", 0);
    }
}
