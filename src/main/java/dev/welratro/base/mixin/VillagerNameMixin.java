/*
 * Adds name-state storage to Villager: a unique field behind the NamedEntity getter and setter,
 * written into the entity's save tag under welratro_base:name and read back at the end of vanilla
 * loading. When a stored string is missing, it is read as "", and an empty source then fails
 * valueOf like an unknown one.
 */
package dev.welratro.base.mixin;

import dev.welratro.base.naming.NameState;
import dev.welratro.base.naming.NamedEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Makes villagers {@link NamedEntity} and saves the name state with the entity. */
@Mixin(value = Villager.class, remap = false)
public abstract class VillagerNameMixin implements NamedEntity {
    @Unique
    private static final String KEY = "welratro_base:name";

    @Unique
    private NameState welratro$state;

    @Override
    public NameState welratro$nameState() {
        return welratro$state;
    }

    @Override
    public void welratro$nameState(NameState state) {
        welratro$state = state;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void welratro$saveName(CompoundTag tag, CallbackInfo info) {
        // A villager the library never named gets no welratro_base:name entry, so loading it
        // leaves its state null.
        if (welratro$state == null) return;
        CompoundTag name = new CompoundTag();
        name.putString("pool", welratro$state.pool());
        // The source is stored by its enum constant name, which valueOf turns back into a Source
        // on load.
        name.putString("source", welratro$state.source().name());
        name.putString("name", welratro$state.name());
        tag.put(KEY, name);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void welratro$loadName(CompoundTag tag, CallbackInfo info) {
        // A tag without a welratro_base:name compound leaves the field as it was.
        CompoundTag name = tag.getCompound(KEY).orElse(null);
        if (name == null) return;
        try {
            welratro$state = new NameState(name.getString("pool").orElse(""),
                    NameState.Source.valueOf(name.getString("source").orElse("")), name.getString("name").orElse(""));
        } catch (IllegalArgumentException e) {
            // An unknown source from another version leaves the villager without a name state.
            welratro$state = null;
        }
    }
}
