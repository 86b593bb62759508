// Stand-in for Minecraft's dialog action: turns the dialog's current input values into a click event.
package net.minecraft.server.dialog.action;

import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.ClickEvent;

public interface Action {
    Optional<ClickEvent> createAction(Map<String, String> values);
}
