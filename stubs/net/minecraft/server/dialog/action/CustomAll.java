// Stand-in for Minecraft's custom-all action: a custom click whose payload is the additions plus every input value.
package net.minecraft.server.dialog.action;

import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.resources.Identifier;

public record CustomAll(Identifier id, Optional<CompoundTag> additions) implements Action {
    @Override
    public Optional<ClickEvent> createAction(Map<String, String> values) {
        CompoundTag payload = additions.map(CompoundTag::copy).orElseGet(CompoundTag::new);
        values.forEach(payload::putString);
        return Optional.of(new ClickEvent.Custom(id, Optional.of(payload)));
    }
}
