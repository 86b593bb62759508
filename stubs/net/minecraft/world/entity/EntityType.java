// Stand-in for Minecraft's EntityType: an entity kind with its factory, size and display name.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final String displayName;
    private final float width;
    private final float height;
    private final float eyeHeight;

    public EntityType(EntityFactory<T> factory, String displayName, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.displayName = displayName;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /** A new entity of this type in the level, not yet added to it; null for types built elsewhere (players). */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** Rebuilds a saved entity from its tag (by its "id"). */
    public static Optional<Entity> loadEntity(CompoundTag tag, Level level) {
        return EntityTypes.byId(Identifier.parse(tag.getStringOr("id", ""))).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    public Component getDescription() {
        return Component.literal(displayName);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
