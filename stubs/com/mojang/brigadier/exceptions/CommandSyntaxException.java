// Stand-in for Brigadier's CommandSyntaxException: an error message, with the input and cursor it points at.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        this(message, reader.getString(), reader.getCursor());
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return super.getMessage();
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        // Appends the whole input; Brigadier appends only up to ten characters before the cursor,
        // followed by a <--[HERE] marker.
        return input == null ? getRawMessage() : getRawMessage() + " at position " + cursor + ": " + input;
    }
}
