// Stand-in for Brigadier's CommandDispatcher: holds the registered command tree and parses and runs typed command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    public static final String INCORRECT_ARGUMENT = "Incorrect argument for command";

    private final CommandNode<S> root = new CommandNode<>("", source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the tree word by word (words are separated by spaces): a literal child matching the word wins,
     * otherwise the first argument child that parses it. Children whose requirement the source fails are
     * invisible. Runs the command of the last node and returns its result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new LinkedHashMap<>();
        int cursor = 0;
        while (true) {
            while (cursor < input.length() && input.charAt(cursor) == ' ') cursor++;
            if (cursor >= input.length()) break;
            int end = input.indexOf(' ', cursor);
            if (end < 0) end = input.length();
            String word = input.substring(cursor, end);
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof LiteralCommandNode<S> && child.getName().equals(word) && child.canUse(source)) {
                    next = child;
                    break;
                }
            }
            for (CommandNode<S> child : node.getChildren()) {
                if (next != null) break;
                if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
                try {
                    arguments.put(child.getName(), argument.getType().parse(word));
                    next = child;
                } catch (CommandSyntaxException error) {
                    if (argumentError == null) argumentError = new CommandSyntaxException(error.getRawMessage(), input, end);
                }
            }
            if (next == null) {
                if (argumentError != null) throw argumentError;
                throw new CommandSyntaxException(node == root ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT, input, end);
            }
            node = next;
            cursor = end;
        }
        if (node == root || node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN_COMMAND, input, input.length());
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
