// Stand-in for Minecraft's single-option input: one of a list of entries, sent as the entry's id.
package net.minecraft.server.dialog.input;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public record SingleOptionInput(Component label, List<Entry> entries) implements InputControl {
    /** One option; display falls back to the id. */
    public record Entry(String id, Optional<Component> display, boolean initial) {
        public Component displayOrDefault() { return display.orElseGet(() -> Component.literal(id)); }
    }

    public SingleOptionInput {
        if (entries.isEmpty()) throw new IllegalArgumentException("A single-option input needs entries");
        entries = List.copyOf(entries);
    }

    @Override
    public String initialValue() {
        return entries.stream().filter(Entry::initial).findFirst().orElse(entries.getFirst()).id();
    }

    @Override
    public boolean accepts(String value) { return entries.stream().anyMatch(entry -> entry.id().equals(value)); }
}
