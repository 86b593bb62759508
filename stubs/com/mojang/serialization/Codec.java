// Stand-in for DataFixerUpper's Codec: turns a value into an NBT tag and back; failures throw IllegalStateException.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.function.Function;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    /** Text as a StringTag. */
    Codec<String> STRING = of(StringTag::valueOf,
            tag -> tag.asString().orElseThrow(() -> new IllegalStateException("Not a string: " + tag)));

    /** The remaining bytes of a buffer as a ByteArrayTag; the buffer's position is left alone. */
    Codec<ByteBuffer> BYTE_BUFFER = of(buffer -> {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return new ByteArrayTag(bytes);
    }, tag -> {
        if (tag instanceof ByteArrayTag array) return ByteBuffer.wrap(array.getAsByteArray().clone());
        throw new IllegalStateException("Not a byte array: " + tag);
    });

    Tag encode(A value);

    A decode(Tag tag);

    static <A> Codec<A> of(Function<? super A, ? extends Tag> encoder, Function<? super Tag, ? extends A> decoder) {
        return new Codec<>() {
            @Override
            public Tag encode(A value) { return encoder.apply(value); }

            @Override
            public A decode(Tag tag) { return decoder.apply(tag); }
        };
    }

    /** The same tag form for another type: to converts after decoding, from before encoding. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(value -> encode(from.apply(value)), tag -> to.apply(decode(tag)));
    }

    /** This codec as the named field of a compound. */
    default MapCodec<A> fieldOf(String name) { return new MapCodec<>(name, this); }
}
