// Stand-in for Minecraft's dialog input control: its label, initial value and which values it accepts.
package net.minecraft.server.dialog.input;

import net.minecraft.network.chat.Component;

public interface InputControl {
    Component label();

    /** The value the client starts with. */
    String initialValue();

    /** Whether the client may set this value. */
    boolean accepts(String value);
}
