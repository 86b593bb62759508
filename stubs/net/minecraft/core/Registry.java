// Stand-in for Minecraft's Registry: a named, ordered map of ids to values.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The id of a registered value, or null. */
    Identifier getKey(T value);

    Optional<T> getOptional(Identifier id);

    Set<Identifier> keySet();

    T add(Identifier id, T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String path, T value) {
        return register(registry, Identifier.withDefaultNamespace(path), value);
    }
}
