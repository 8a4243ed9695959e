// Stand-in for brigadier's StringReader, for the host stand-in in stubs/: not brigadier itself.
package com.mojang.brigadier;

import java.util.function.Function;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a command line that argument types read from. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** The characters up to the next space or the end. */
    public String readUnquotedString() {
        int start = cursor;
        // Stops only at a space, unlike brigadier, which stops at any character other than
        // letters, digits and _ - . +.
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** A "double-quoted phrase", or else one word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"') {
            return readUnquotedString();
        }
        // Only double quotes, with no backslash escapes; brigadier also accepts single quotes and
        // escapes.
        int end = string.indexOf('"', cursor + 1);
        if (end < 0) {
            throw new CommandSyntaxException("Unclosed quoted string");
        }
        String phrase = string.substring(cursor + 1, end);
        cursor = end + 1;
        return phrase;
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber(Integer::parseInt, "integer");
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber(Double::parseDouble, "number");
    }

    private <T> T readNumber(Function<String, T> parser, String kind) throws CommandSyntaxException {
        String word = readUnquotedString();
        try {
            return parser.apply(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid " + kind + " '" + word + "'");
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        String word = readUnquotedString();
        if (!word.equals("true") && !word.equals("false")) {
            throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + word + "'");
        }
        return word.equals("true");
    }
}
