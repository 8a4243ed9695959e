// Stand-in for brigadier's Suggestions, for the host stand-in in stubs/: not brigadier itself.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions, sorted. */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> suggestions) {
        this.list = suggestions.stream().sorted().distinct().toList();
    }

    /**
     * getList gives plain strings, not Suggestion objects.
     */
    public List<String> getList() {
        return list;
    }
}
