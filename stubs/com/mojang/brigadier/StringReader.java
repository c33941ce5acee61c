// Stand-in for Brigadier's StringReader: a cursor over a command string with readers for words, quoted strings, ints and booleans.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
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

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getString() {
        return string;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isUnquotedChar(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        // At end of input this throws, where Brigadier's readQuotedString returns an empty string.
        if (!canRead() || !isQuote(peek())) {
            throw CommandSyntaxException.of("Expected quote to start a string", this);
        }
        char quote = string.charAt(cursor++);
        StringBuilder result = new StringBuilder();
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (c == quote) {
                return result.toString();
            }
            if (c != '\\') {
                result.append(c);
            } else if (canRead()) {
                char escaped = peek();
                if (escaped != quote && escaped != '\\') {
                    throw CommandSyntaxException.of("Invalid escape sequence '\\" + escaped + "' in quoted string", this);
                }
                skip();
                result.append(escaped);
            }
        }
        throw CommandSyntaxException.of("Unclosed quoted string", this);
    }

    public String readString() throws CommandSyntaxException {
        return canRead() && isQuote(peek()) ? readQuotedString() : readUnquotedString();
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (peek() >= '0' && peek() <= '9' || peek() == '.' || peek() == '-')) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw CommandSyntaxException.of("Expected integer", this);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.of("Invalid integer '" + number + "'", this);
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String value;
        try {
            value = readString();
        } catch (CommandSyntaxException e) {
            // Brigadier does not rewind when readString throws; here the error reports the start
            // of the value instead.
            cursor = start;
            throw e;
        }
        if (value.equals("true") || value.equals("false")) {
            return value.equals("true");
        }
        // For a quoted empty value such as "" the cursor also goes back to the start, where
        // Brigadier leaves it after the quotes.
        cursor = start;
        throw CommandSyntaxException.of(value.isEmpty() ? "Expected bool"
                : "Invalid bool, expected true or false but found '" + value + "'", this);
    }

    private static boolean isQuote(char c) {
        return c == '"' || c == '\'';
    }

    private static boolean isUnquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
