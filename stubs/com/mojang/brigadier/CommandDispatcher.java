// Stand-in for brigadier's CommandDispatcher, for the host stand-in in stubs/: not brigadier itself.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.suggestion.Suggestions;

/**
 * Holds the command tree and walks it: a literal that matches its word is the only child tried,
 * otherwise the arguments parse from the cursor in the order added; a node whose requirement fails
 * is not there for that source.
 */
public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** One way of reading the line up to a node: the reader stands after the node's word. */
    private record Reading<S>(ArgumentBuilder<S, ?> node, StringReader reader, Map<String, Object> arguments) {
    }

    /** Adds the literal; a literal that is already there gets the new one merged into it. */
    public void register(LiteralArgumentBuilder<S> command) {
        merge(root, command);
    }

    private void merge(ArgumentBuilder<S, ?> into, ArgumentBuilder<S, ?> child) {
        for (ArgumentBuilder<S, ?> existing : into.getArguments()) {
            // Only literals merge here; a second argument of the same name is added beside the
            // first, where brigadier would merge it.
            if (existing instanceof LiteralArgumentBuilder<?> literal && child instanceof LiteralArgumentBuilder<?> added
                    && literal.getLiteral().equals(added.getLiteral())) {
                // Replaces the requirement of the literal already registered; brigadier keeps the
                // first one and only takes the new command and children.
                existing.requires(child.getRequirement());
                if (child.getCommand() != null) {
                    existing.executes(child.getCommand());
                }
                for (ArgumentBuilder<S, ?> grandChild : child.getArguments()) {
                    merge(existing, grandChild);
                }
                return;
            }
        }
        into.then(child);
    }

    /** Runs the first reading that uses the whole line and ends on a command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<CommandSyntaxException> errors = new ArrayList<>();
        Reading<S> found = find(new Reading<>(root, new StringReader(input), Map.of()), source, errors);
        if (found == null) {
            throw errors.isEmpty() ? new CommandSyntaxException("Unknown or incomplete command") : errors.get(0);
        }
        return found.node().getCommand().run(new CommandContext<>(source, found.arguments()));
    }

    private Reading<S> find(Reading<S> at, S source, List<CommandSyntaxException> errors) {
        if (!at.reader().canRead()) {
            return at.node().getCommand() != null ? at : null;
        }
        StringReader reader = nextWord(at);
        if (reader == null) {
            return null;
        }
        for (Reading<S> next : readings(at, reader, source, errors)) {
            Reading<S> found = find(next, source, errors);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The completions of the line's last word, from every reading of the words before it. */
    public Suggestions getCompletionSuggestions(String input, S source) {
        List<String> found = new ArrayList<>();
        complete(new Reading<>(root, new StringReader(input), Map.of()), source, found);
        return new Suggestions(found);
    }

    @SuppressWarnings("unchecked")
    private void complete(Reading<S> at, S source, List<String> found) {
        StringReader reader = nextWord(at);
        if (reader == null) {
            return;
        }
        String typed = reader.getRemaining();
        if (typed.contains(" ")) {
            for (Reading<S> next : readings(at, reader, source, new ArrayList<>())) {
                complete(next, source, found);
            }
            return;
        }
        for (ArgumentBuilder<S, ?> child : at.node().getArguments()) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            // Literals match the typed prefix case-sensitively here; brigadier compares in
            // lowercase.
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().startsWith(typed)) {
                found.add(literal.getLiteral());
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument && argument.getSuggestionsProvider() != null) {
                try {
                    found.addAll(((SuggestionProvider<S>) argument.getSuggestionsProvider())
                            .getSuggestions(new CommandContext<>(source, at.arguments()), new SuggestionsBuilder(typed))
                            .join().getList());
                } catch (CommandSyntaxException ignored) {
                    // a provider that cannot suggest offers nothing
                }
            }
        }
    }

    /** A reader past the space that ends the word of `at`'s node, or null where no space follows. */
    private StringReader nextWord(Reading<S> at) {
        StringReader reader = new StringReader(at.reader());
        if (at.node() != root) {
            if (!reader.canRead() || reader.peek() != ' ') {
                return null;
            }
            reader.skip();
        }
        return reader;
    }

    /** Each way the word at the reader can be read as a child of `at`'s node, in the order tried. */
    private List<Reading<S>> readings(Reading<S> at, StringReader reader, S source, List<CommandSyntaxException> errors) {
        List<Reading<S>> readings = new ArrayList<>();
        if (!reader.canRead()) {
            return readings;
        }
        String word = new StringReader(reader).readUnquotedString();
        for (ArgumentBuilder<S, ?> child : at.node().getArguments()) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().equals(word)) {
                    StringReader after = new StringReader(reader);
                    after.readUnquotedString();
                    return List.of(new Reading<>(child, after, at.arguments()));
                }
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                StringReader after = new StringReader(reader);
                try {
                    Object value = argument.getType().parse(after);
                    if (after.canRead() && after.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                    }
                    Map<String, Object> arguments = new HashMap<>(at.arguments());
                    arguments.put(argument.getName(), value);
                    readings.add(new Reading<>(child, after, arguments));
                } catch (CommandSyntaxException e) {
                    errors.add(e);
                }
            }
        }
        return readings;
    }
}
