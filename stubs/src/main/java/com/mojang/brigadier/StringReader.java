// Stand-in for brigadier's com.mojang.brigadier.StringReader (host library, not served here): a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Unlike brigadier, an unquoted string runs to the next space whatever its characters. readInt and
 * readDouble take that whole token, so 12abc fails as an invalid number instead of reading 12.
 * readDouble also accepts e, E and + forms that brigadier's number reader stops at.
 */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, string, cursor);
    }

    /** Reads up to the next space (or the end). */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        char quote = peek();
        int start = cursor;
        skip();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = peek();
            skip();
            if (escaped) {
                if (c != quote && c != '\\') {
                    cursor--;
                    throw error("Invalid escape sequence '" + c + "' in quoted string");
                }
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        cursor = start;
        throw error("Unclosed quoted string");
    }

    /** A quoted "..." / '...' string or a bare word. */
    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) return readQuotedString();
        return readUnquotedString();
    }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        String token = readUnquotedString();
        if (token.isEmpty()) throw error("Expected " + kind);
        cursor = start;
        return token;
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String token = readNumber("integer");
        try {
            int v = Integer.parseInt(token);
            cursor = start + token.length();
            return v;
        } catch (NumberFormatException e) {
            throw error("Invalid integer '" + token + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String token = readNumber("double");
        try {
            if (token.matches(".*[^0-9.+\\-eE].*")) throw new NumberFormatException();
            double v = Double.parseDouble(token);
            cursor = start + token.length();
            return v;
        } catch (NumberFormatException e) {
            throw error("Invalid double '" + token + "'");
        }
    }
}
