// Stand-in for Minecraft's ServerboundCustomClickActionPacket: a dialog's custom action sent by the client.
package net.minecraft.network.protocol.common;

import java.util.Optional;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

public record ServerboundCustomClickActionPacket(Identifier id, Optional<Tag> payload) implements Packet<Object> {
}
