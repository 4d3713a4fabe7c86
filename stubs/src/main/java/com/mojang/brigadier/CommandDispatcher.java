// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher (host library, not served here): holds the command tree, parses and runs input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike brigadier, there are no redirects, forks, suggestions or ParseResults. Execute parses and
 * runs in one call, and it falls back to argument children when a matching literal fails. On
 * failure it throws one CommandSyntaxException carrying a plain message instead of brigadier's
 * built-in dispatcher exceptions.
 */
public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final CommandNode<S> root = new CommandNode<S>(null, null) {
        @Override
        public String getName() { return ""; }

        @Override
        public Object parse(StringReader reader) { return null; }
    };

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole line against the tree (literals before arguments, backtracking) and runs the matched command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Match<S> match = parseChildren(root, reader, new LinkedHashMap<>(), source);
        if (match.command == null) throw match.error;
        return match.command.run(new CommandContext<>(source, match.arguments));
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments, CommandSyntaxException error) {
    }

    private Match<S> parseChildren(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source) {
        int start = reader.getCursor();
        List<CommandNode<S>> order = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode) order.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) order.add(child);
        CommandSyntaxException best = null;
        for (CommandNode<S> child : order) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = arguments;
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                if (!(child instanceof LiteralCommandNode)) {
                    childArguments = new LinkedHashMap<>(arguments);
                    childArguments.put(child.getName(), value);
                }
            } catch (CommandSyntaxException e) {
                best = better(best, e);
                continue;
            }
            if (!reader.canRead()) {
                if (child.getCommand() != null) return new Match<>(child.getCommand(), childArguments, null);
                best = better(best, reader.error(UNKNOWN));
                continue;
            }
            reader.skip();
            Match<S> deeper = parseChildren(child, reader, childArguments, source);
            if (deeper.command != null) return deeper;
            best = better(best, deeper.error);
        }
        reader.setCursor(start);
        return new Match<>(null, null, best != null ? best : reader.error(UNKNOWN));
    }

    /** Keeps the error found furthest into the input; on a tie a specific error beats the generic one. */
    private static CommandSyntaxException better(CommandSyntaxException current, CommandSyntaxException next) {
        if (current == null || next.getCursor() > current.getCursor()) return next;
        if (next.getCursor() == current.getCursor() && current.getRawMessage().equals(UNKNOWN)
                && !next.getRawMessage().equals(UNKNOWN)) return next;
        return current;
    }
}
