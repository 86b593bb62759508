// Stand-in for Minecraft's ServerPlayer: a connected player with permissions, chat, dialogs and block/item use.
package net.minecraft.server.level;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, NameAndId nameAndId) {
        super(level, nameAndId);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode();
        // Here the connection exists from construction on, while in the game
        // PlayerList.placeNewPlayer creates it when the player joins.
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    /** Operator level 4 when the player is an operator, otherwise none. */
    public PermissionSet permissions() {
        return server.getProfilePermissions(nameAndId());
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** A chat line, or the action-bar line when overlay. */
    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public void openDialog(Holder<Dialog> dialog) {
        connection.send(new ClientboundShowDialogPacket(dialog));
    }
}
