// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; packets go to a client sink set by the host.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final MinecraftServer server;
    private final List<Packet<?>> pending = new ArrayList<>();
    private Consumer<Packet<?>> client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Host set-up: where this player's packets go; packets sent before are delivered now. */
    public void setClientSink(Consumer<Packet<?>> client) {
        this.client = client;
        List<Packet<?>> queued = List.copyOf(pending);
        pending.clear();
        queued.forEach(client);
    }

    public void send(Packet<?> packet) {
        if (client == null) pending.add(packet);
        else client.accept(packet);
    }

    /** A dialog's custom action from the client. Library hooks observe this method. */
    public void handleCustomClickAction(ServerboundCustomClickActionPacket packet) {
        server.handleCustomClickAction(packet.id(), packet.payload());
    }
}
