// Stand-in for Minecraft's MutableComponent: a literal text with appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) { this.text = text; }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text);
        siblings.forEach(sibling -> copy.siblings.add(sibling.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Equal when the plain text matches; Minecraft's MutableComponent also compares style and
        // siblings.
        return other instanceof Component component && getString().equals(component.getString());
    }

    @Override
    public int hashCode() { return getString().hashCode(); }
}
