// Stand-in for Brigadier's CommandSyntaxException: a parse error carrying the input and the cursor where it happened.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException of(String message, StringReader reader) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null) {
            return message;
        }
        // A negative cursor still gets context from the input's start; Brigadier omits the context
        // then.
        int end = Math.max(0, Math.min(cursor, input.length()));
        int from = Math.max(0, end - 10);
        return message + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, end) + "<--[HERE]";
    }
}
