// Stand-in for Minecraft's EnumProperty: a block state property over enum values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, values.length == 0 ? List.of(type.getEnumConstants()) : List.of(values));
    }

    @Override
    public String getName(T value) {
        // Uses the lower-cased constant name, not the game's serialized name.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
