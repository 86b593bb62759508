// Stand-in for Minecraft's BlockState: a block with values for its properties; interned per block.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.isIn(tag);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getPossibleValues().get(property.getPossibleValues().indexOf(value));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " on " + this);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    public boolean isAir() {
        // Only Blocks.AIR counts here, while the game also treats cave air and void air as air.
        return block == Blocks.AIR;
    }

    /** Whether entities collide with this block. */
    public boolean blocksMotion() {
        return block.getCollisionBox(this) != null;
    }

    /** Whether the top of the block is a full face one can stand on. */
    public boolean isFaceSturdy() {
        // Only the top face is tested and no world or position is taken, unlike the game's
        // isFaceSturdy, which checks a given face at a position.
        AABB box = block.getCollisionBox(this);
        return box != null && box.maxY >= 1.0 && box.getXsize() >= 1.0 && box.getZsize() >= 1.0;
    }

    /** The collision box in world coordinates, or null when entities pass through. */
    public AABB getCollisionBox(BlockPos pos) {
        AABB box = block.getCollisionBox(this);
        return box == null ? null : box.move(pos);
    }

    /** Reads the text form "namespace:block[prop=value,...]". */
    public static BlockState parse(String text) {
        int bracket = text.indexOf('[');
        Identifier id = Identifier.parse(bracket < 0 ? text : text.substring(0, bracket));
        Block block = Blocks.byId(id).orElseThrow(() -> new IllegalArgumentException("Unknown block " + id));
        BlockState state = block.defaultBlockState();
        if (bracket < 0) return state;
        for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            if (pair.isBlank()) continue;
            String[] kv = pair.split("=", 2);
            state = with(state, kv[0].trim(), kv[1].trim());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, String name, String value) {
        for (Property<?> p : state.values.keySet()) {
            if (p.getName().equals(name)) {
                @SuppressWarnings("unchecked")
                Property<T> property = (Property<T>) p;
                T parsed = property.getValue(value).orElseThrow(() -> new IllegalArgumentException("Bad value " + value + " for " + name));
                return state.setValue(property, parsed);
            }
        }
        throw new IllegalArgumentException("Unknown property " + name + " for " + state.block);
    }

    @Override
    public String toString() {
        // Gives the registry id followed by bracketed pairs, the form parse reads back, whereas
        // the game prints the block as "Block{...}" before the brackets.
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        if (values.isEmpty()) return id;
        return values.entrySet().stream().map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", id + "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
