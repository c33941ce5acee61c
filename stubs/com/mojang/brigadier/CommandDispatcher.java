// Stand-in for Brigadier's CommandDispatcher: keeps root literals, parses input down the tree with backtracking and runs the matched command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";
    private static final String INCORRECT = "Incorrect argument for command";

    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // Roots are kept as a plain list, so two registrations of the same literal stay separate
        // and are tried in order; Brigadier merges them into one node.
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Failure failure = new Failure();
        Match<S> match = parse(roots, reader, source, new LinkedHashMap<>(), failure);
        if (match == null) {
            throw failure.error != null ? failure.error : new CommandSyntaxException(failure.message, input, failure.cursor);
        }
        return match.command().run(new CommandContext<>(source, match.arguments()));
    }

    private Match<S> parse(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, S source,
                           Map<String, Object> arguments, Failure failure) {
        int start = reader.getCursor();
        List<ArgumentBuilder<S, ?>> candidates = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (ArgumentBuilder<S, ?> node : nodes) {
                if ((node instanceof LiteralArgumentBuilder) == (pass == 0) && node.getRequirement().test(source)) {
                    candidates.add(node);
                }
            }
        }
        // Every passing literal is tried before every argument, and a literal whose subtree fails
        // falls back to the arguments, whereas Brigadier skips the arguments once a literal
        // matches the next word.
        for (ArgumentBuilder<S, ?> node : candidates) {
            reader.setCursor(start);
            Map<String, Object> parsed = arguments;
            if (node instanceof LiteralArgumentBuilder<?> literal) {
                String rest = reader.getRemaining();
                String token = rest.indexOf(' ') < 0 ? rest : rest.substring(0, rest.indexOf(' '));
                if (!token.equals(literal.getLiteral())) {
                    continue;
                }
                reader.setCursor(start + token.length());
            } else {
                RequiredArgumentBuilder<?, ?> argument = (RequiredArgumentBuilder<?, ?>) node;
                try {
                    Object value = argument.getType().parse(reader);
                    parsed = new LinkedHashMap<>(arguments);
                    parsed.put(argument.getName(), value);
                } catch (CommandSyntaxException e) {
                    failure.offer(e, null, reader.getCursor());
                    continue;
                }
            }
            if (!reader.canRead()) {
                if (node.getCommand() != null) {
                    return new Match<>(node.getCommand(), parsed);
                }
                failure.offer(null, UNKNOWN, reader.getCursor());
            } else if (reader.peek() != ' ') {
                failure.offer(null, INCORRECT, reader.getCursor());
            } else {
                reader.skip();
                Match<S> match = parse(node.getChildren(), reader, source, parsed, failure);
                if (match != null) {
                    return match;
                }
            }
        }
        reader.setCursor(start);
        failure.offer(null, candidates.isEmpty() && start > 0 ? INCORRECT : UNKNOWN, start);
        return null;
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    // The furthest failure so far; an argument type's own error beats a generic one at the same position.
    private static final class Failure {
        private CommandSyntaxException error;
        private String message;
        private int cursor = -1;

        private void offer(CommandSyntaxException error, String message, int cursor) {
            if (cursor > this.cursor || cursor == this.cursor && this.error == null && error != null) {
                this.error = error;
                this.message = message;
                this.cursor = cursor;
            }
        }
    }
}
