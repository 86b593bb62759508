// Stand-in for Minecraft's Block: a block type with its state properties, collision box and tags.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

public class Block {
    private final Properties properties;
    private final List<Property<?>> stateProperties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        this.stateProperties = List.of(stateProperties);
        Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) defaults.put(p, p.getPossibleValues().getFirst());
        defaultState = state(defaults);
    }

    /** The interned state with these property values. */
    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> ordered = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) ordered.put(p, values.get(p));
        return states.computeIfAbsent(ordered, key -> new BlockState(this, Collections.unmodifiableMap(key)));
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isIn(TagKey<Block> tag) {
        return properties.tags.contains(tag);
    }

    /** The collision box within the unit cube, or null when entities pass through. */
    public AABB getCollisionBox(BlockState state) {
        return properties.collision;
    }

    /** The state placed by a player facing the given horizontal direction. */
    public BlockState getStateForPlacement(Direction facing) {
        return defaultState;
    }

    /** Places this block (and any second half) at pos; false when the space is taken. */
    public boolean placeAt(Level level, BlockPos pos, Direction facing) {
        return level.setBlock(pos, getStateForPlacement(facing), 3);
    }

    /** Removes the block at pos (and any second half). */
    public void destroy(Level level, BlockPos pos, BlockState state) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** A player using the block with an empty hand. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player) {
        return InteractionResult.PASS;
    }

    /** The display name, from the id: "oak_planks" gives "Oak Planks". */
    public MutableComponent getName() {
        String path = String.valueOf(BuiltInRegistries.BLOCK.getKey(this)).replaceFirst("^.*:", "");
        StringBuilder name = new StringBuilder();
        for (String word : path.split("_"))
            name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return Component.literal(name.toString());
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    /** Block settings: collision box and tags. */
    public static final class Properties {
        private AABB collision = new AABB(0, 0, 0, 1, 1, 1);
        private final Set<TagKey<Block>> tags = new HashSet<>();

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            collision = null;
            return this;
        }

        public Properties height(double height) {
            collision = new AABB(0, 0, 0, 1, height, 1);
            return this;
        }

        @SafeVarargs
        public final Properties tag(TagKey<Block>... keys) {
            tags.addAll(List.of(keys));
            return this;
        }
    }
}
