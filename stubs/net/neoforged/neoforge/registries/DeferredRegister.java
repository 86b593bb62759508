// Stand-in for NeoForge's DeferredRegister: collects named suppliers and registers them when the mod bus posts the RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        // Entries are refused as soon as this is attached to a bus, earlier than NeoForge, which
        // refuses them only after the RegisterEvent has fired.
        if (attached) throw new IllegalStateException("Cannot register new entries to DeferredRegister after it was attached to the bus");
        DeferredHolder<T, I> holder = new DeferredHolder<>(Identifier.fromNamespaceAndPath(namespace, name));
        if (entries.keySet().stream().anyMatch(other -> other.getId().equals(holder.getId()))) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        entries.put(holder, supplier);
        return holder;
    }

    /** Attaches to the mod bus: the entries go into the registry when the bus posts its RegisterEvent. */
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        attached = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        entries.forEach((holder, supplier) -> {
            T value = event.register(registryKey, holder.getId(), supplier);
            // Holders are bound only here, from the value the event returns, whereas NeoForge's
            // holders look their value up in the registry.
            if (value != null) ((DeferredHolder<T, T>) holder).bind(value);
        });
    }
}
