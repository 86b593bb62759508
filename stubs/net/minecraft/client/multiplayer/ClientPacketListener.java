// Stand-in for Minecraft's client game connection: takes the server's chat and dialog packets and sends dialog clicks back.
package net.minecraft.client.multiplayer;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.dialog.DialogConnectionAccess;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundClearDialogPacket;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;

public class ClientPacketListener implements DialogConnectionAccess {
    private final Minecraft minecraft;
    private Consumer<ServerboundCustomClickActionPacket> server;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Host set-up: where click actions go (the server's packet listener of this player). */
    public void setServerSink(Consumer<ServerboundCustomClickActionPacket> server) {
        this.server = server;
    }

    /** Handles one packet from the server; false for kinds this client does not handle. */
    public boolean receive(Packet<?> packet) {
        switch (packet) {
            case ClientboundSystemChatPacket chat -> handleSystemChat(chat);
            case ClientboundShowDialogPacket show -> handleShowDialog(show);
            case ClientboundClearDialogPacket clear -> handleClearDialog(clear);
            default -> {
                return false;
            }
        }
        return true;
    }

    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        if (packet.overlay()) minecraft.gui.setOverlayMessage(packet.content());
        else minecraft.gui.addChatMessage(packet.content());
    }

    public void handleShowDialog(ClientboundShowDialogPacket packet) {
        minecraft.gui.setScreen(new DialogScreen(packet.dialog().value(), this));
    }

    /** Closes an open dialog without sending its exit action. */
    public void handleClearDialog(ClientboundClearDialogPacket packet) {
        if (minecraft.gui.screen() instanceof DialogScreen) minecraft.gui.setScreen(null);
    }

    @Override
    public void sendCustomAction(Identifier id, Optional<Tag> payload) {
        if (server == null) throw new IllegalStateException("Not connected to a server");
        server.accept(new ServerboundCustomClickActionPacket(id, payload));
    }
}
