// Stand-in for the game's SharedSuggestionProvider, for the host stand-in in stubs/: not the game.
package net.minecraft.commands;

import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    /** suggest: each string that starts with the typed remainder, ignoring case */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> strings, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase();
        for (String string : strings) {
            // The game also matches after each underscore.
            if (string.toLowerCase().startsWith(typed)) {
                builder.suggest(string);
            }
        }
        return builder.buildFuture();
    }
}
