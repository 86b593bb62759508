// Stand-in for Minecraft's dialog action button: a label with an optional action.
package net.minecraft.server.dialog;

import java.util.Optional;

import net.minecraft.server.dialog.action.Action;

public record ActionButton(CommonButtonData button, Optional<Action> action) {}
