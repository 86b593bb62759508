// Stand-in for Minecraft's Commands: builds the server's command dispatcher and runs "/..." lines typed by a source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    /** Builds the dispatcher; mods add their commands here (the platform glue hooks the end of this constructor). */
    public Commands() {
        this.dispatcher = new CommandDispatcher<>();
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a command line (a leading "/" is dropped); parse and run errors go to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException error) {
            source.sendFailure(Component.literal(error.getRawMessage()));
            if (error.getContext() != null) source.sendFailure(Component.literal(error.getContext()));
        } catch (RuntimeException error) {
            LOGGER.warn("Command '{}' failed: {}", command, error.toString());
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
