// Stand-in for Minecraft's dialog connection access: what a dialog screen uses to talk to the server.
package net.minecraft.client.gui.screens.dialog;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public interface DialogConnectionAccess {
    /** Sends a custom click action to the server. */
    void sendCustomAction(Identifier id, Optional<Tag> payload);
}
