// Stand-in for brigadier's StringArgumentType, for the host stand-in in stubs/: not brigadier itself.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** One word up to the next space, or a "double-quoted phrase". */
public class StringArgumentType implements ArgumentType<String> {
    /**
     * Brigadier's word() and greedyString() are absent here.
     */
    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return reader.readString();
    }
}
