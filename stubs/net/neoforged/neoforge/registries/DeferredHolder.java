// Stand-in for NeoForge's DeferredHolder: a named entry of a DeferredRegister, bound to its value once registered.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final Identifier id;
    private T value;

    DeferredHolder(Identifier id) { this.id = id; }

    public Identifier getId() { return id; }

    /** The registered value; fails before the registry was filled. */
    @Override
    public T get() {
        if (value == null) throw new IllegalStateException("Registry entry not present: " + id);
        return value;
    }

    void bind(T registered) { this.value = registered; }
}
