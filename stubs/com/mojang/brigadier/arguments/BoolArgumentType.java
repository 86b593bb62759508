// Stand-in for Brigadier's BoolArgumentType: reads the word true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {}

    public static BoolArgumentType bool() { return new BoolArgumentType(); }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(String word) throws CommandSyntaxException {
        // Errors here carry no cursor or input, unlike Brigadier's, which point at the position.
        if (word.isEmpty()) throw new CommandSyntaxException("Expected bool");
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + word + "'");
    }
}
