// Stand-in for Minecraft's text input: a one-line text field with a length limit.
package net.minecraft.server.dialog.input;

import net.minecraft.network.chat.Component;

public record TextInput(Component label, String initial, int maxLength) implements InputControl {
    public TextInput {
        if (initial.length() > maxLength) throw new IllegalArgumentException("Initial text is longer than " + maxLength);
    }

    @Override
    public String initialValue() { return initial; }

    @Override
    public boolean accepts(String value) { return value.length() <= maxLength; }
}
