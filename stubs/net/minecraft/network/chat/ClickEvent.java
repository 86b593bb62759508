// Stand-in for Minecraft's ClickEvent: what clicking a text or dialog button does; here only the custom server action.
package net.minecraft.network.chat;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public interface ClickEvent {
    /** Sends the id and payload to the server as a custom click action. */
    record Custom(Identifier id, Optional<Tag> payload) implements ClickEvent { }
}
