// Stand-in for DataFixerUpper's MapCodec: one named field of a CompoundTag, read and written with its element codec.
package com.mojang.serialization;

import net.minecraft.nbt.CompoundTag;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> element;

    MapCodec(String name, Codec<A> element) {
        this.name = name;
        this.element = element;
    }

    public void encode(A value, CompoundTag into) { into.put(name, element.encode(value)); }

    public A decode(CompoundTag from) {
        if (!from.contains(name)) throw new IllegalStateException("No key " + name + " in " + from);
        return element.decode(from.get(name));
    }

    /** A codec for a compound holding just this field. */
    public Codec<A> codec() {
        return Codec.of(value -> {
            CompoundTag tag = new CompoundTag();
            encode(value, tag);
            return tag;
        }, tag -> {
            if (tag instanceof CompoundTag compound) return decode(compound);
            throw new IllegalStateException("Not a compound: " + tag);
        });
    }
}
