// Stand-in for Minecraft's ClientboundClearDialogPacket: tells the client to close the open dialog.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

public final class ClientboundClearDialogPacket implements Packet<Object> {
    public static final ClientboundClearDialogPacket INSTANCE = new ClientboundClearDialogPacket();

    private ClientboundClearDialogPacket() {
    }
}
