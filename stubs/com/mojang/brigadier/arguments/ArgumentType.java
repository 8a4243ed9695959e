// Stand-in for brigadier's ArgumentType, for the host stand-in in stubs/: not brigadier itself.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Lacks brigadier's listSuggestions and getExamples defaults.
 */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
