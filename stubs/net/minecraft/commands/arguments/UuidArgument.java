// Stand-in for Minecraft's UuidArgument: reads a hyphenated hexadecimal UUID word.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;

public final class UuidArgument implements ArgumentType<UUID> {
    private static final Pattern UUID_TEXT = Pattern.compile("[-A-Fa-f0-9]+");

    private UuidArgument() {}

    public static UuidArgument uuid() { return new UuidArgument(); }

    public static UUID getUuid(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(String word) throws CommandSyntaxException {
        try {
            // The whole word must match here, unlike Minecraft, which reads only the leading run
            // of hex digits and hyphens.
            if (UUID_TEXT.matcher(word).matches()) return UUID.fromString(word);
        } catch (IllegalArgumentException malformed) {
            throw new CommandSyntaxException("Invalid UUID");
        }
        throw new CommandSyntaxException("Invalid UUID");
    }
}
