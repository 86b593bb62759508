// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), its permissions and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;
    private final String name;
    private final Consumer<Component> output;

    /** A source; player is null for the console, whose feedback goes to output. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player,
            PermissionSet permissions, String name, Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
        this.name = name;
        this.output = output;
    }

    /** The source of a command typed by this player: its permissions and chat. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.level().getServer(), player, player.permissions(),
                player.getName().getString(), player::sendSystemMessage);
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public MinecraftServer getServer() { return server; }

    public PermissionSet permissions() { return permissions; }

    /** Sends the message to the source; when broadcasting, other operators see it as "[name: message]". */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        output.accept(text);
        if (!broadcastToAdmins) return;
        Component notice = Component.literal("[" + name + ": " + text.getString() + "]");
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other != player && other.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                other.sendSystemMessage(notice);
            }
        }
    }

    public void sendFailure(Component message) { output.accept(message); }
}
