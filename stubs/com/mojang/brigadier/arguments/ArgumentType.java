// Stand-in for Brigadier's ArgumentType: turns one space-free word of the command line into a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses one word; the message of the exception says what was wrong with it. */
    T parse(String word) throws CommandSyntaxException;
}
