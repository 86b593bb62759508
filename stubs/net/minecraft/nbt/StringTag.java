// Stand-in for Minecraft's StringTag: a tag holding text.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public Optional<String> asString() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        // Always double quotes; Minecraft may use single.
        return Tag.quote(value);
    }
}
