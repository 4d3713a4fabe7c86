// Stand-in for brigadier's com.mojang.brigadier.tree.LiteralCommandNode (host library, not served here): a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Brigadier matches the literal's exact characters then a space or end, not an unquoted
        // word.
        if (!reader.readUnquotedString().equals(literal)) {
            reader.setCursor(start);
            throw reader.error("Unknown or incomplete command");
        }
        return null;
    }
}
