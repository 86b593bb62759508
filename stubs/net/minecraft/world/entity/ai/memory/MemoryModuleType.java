// Stand-in for Minecraft's MemoryModuleType: a named slot of brain memory; some are saved with the entity.
package net.minecraft.world.entity.ai.memory;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>("home", MemoryModuleType::writePos, MemoryModuleType::readPos);
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target", null, null);
    /**
     * Holds an entity directly, while in Minecraft this memory holds a PositionTracker that may
     * follow an entity or a block.
     */
    public static final MemoryModuleType<Entity> LOOK_TARGET = new MemoryModuleType<>("look_target", null, null);
    public static final MemoryModuleType<Path> PATH = new MemoryModuleType<>("path", null, null);
    public static final MemoryModuleType<Long> LAST_SLEPT = new MemoryModuleType<>("last_slept", LongTag::valueOf, t -> t.asLong().orElse(0L));
    public static final MemoryModuleType<Long> LAST_WOKEN = new MemoryModuleType<>("last_woken", LongTag::valueOf, t -> t.asLong().orElse(0L));
    public static final MemoryModuleType<LivingEntity> NEAREST_HOSTILE = new MemoryModuleType<>("nearest_hostile", null, null);
    public static final MemoryModuleType<LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>("hurt_by_entity", null, null);
    public static final MemoryModuleType<Set<GlobalPos>> DOORS_TO_CLOSE = new MemoryModuleType<>("doors_to_close", null, null);

    private final String name;
    private final Function<U, Tag> writer;
    private final Function<Tag, U> reader;

    /**
     * Saves through plain functions with no registry entry, while Minecraft's memory types are
     * registered and saved through codecs.
     */
    private MemoryModuleType(String name, Function<U, Tag> writer, Function<Tag, U> reader) {
        this.name = name;
        this.writer = writer;
        this.reader = reader;
    }

    public String getName() {
        return name;
    }

    /** The saved form of a value, empty for memories that are not saved. */
    public Optional<Tag> write(U value) {
        return writer == null ? Optional.empty() : Optional.of(writer.apply(value));
    }

    public Optional<U> read(Tag tag) {
        return reader == null ? Optional.empty() : Optional.ofNullable(reader.apply(tag));
    }

    private static Tag writePos(GlobalPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", pos.dimension().identifier().toString());
        tag.putLong("pos", pos.pos().asLong());
        return tag;
    }

    private static GlobalPos readPos(Tag tag) {
        if (!(tag instanceof CompoundTag c)) return null;
        ResourceKey<Level> dimension = ResourceKey.create(
                Registries.DIMENSION, Identifier.parse(c.getStringOr("dimension", "minecraft:overworld")));
        return GlobalPos.of(dimension, BlockPos.of(c.getLongOr("pos", 0L)));
    }
}
