// Stand-in for Minecraft's dialog input: the key its value is sent under, and the control that edits it.
package net.minecraft.server.dialog;

import net.minecraft.server.dialog.input.InputControl;

public record Input(String key, InputControl control) {}
