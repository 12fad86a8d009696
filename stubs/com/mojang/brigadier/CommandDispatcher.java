// Stand-in for Mojang's Brigadier (not served by any registry): registers command trees, runs and completes input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<CommandNode<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command.build());
    }

    /** Parses the input (without its leading slash) and runs the command of the node where it ends. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = parse(roots, reader, arguments, source);
        if (node.command() == null) throw error("Unknown or incomplete command", reader);
        return node.command().run(new CommandContext<>(source, arguments));
    }

    /** What the children of the node before the last word offer for it: literal names, or the argument's suggestions. */
    public List<String> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        Map<String, Object> arguments = new HashMap<>();
        List<CommandNode<S>> children = roots;
        if (start > 0) {
            try {
                children = parse(roots, new StringReader(input.substring(0, start - 1)), arguments, source).children();
            } catch (CommandSyntaxException e) {
                return List.of();
            }
        }
        String partial = input.substring(start);
        List<String> result = new ArrayList<>();
        for (CommandNode<S> child : children) {
            if (!child.requirement().test(source)) continue;
            if (child.type() == null) {
                // Matches the prefix case-sensitively, whereas Brigadier compares literal
                // suggestions in lower case.
                if (child.name().startsWith(partial)) result.add(child.name());
            } else if (child.suggestions() != null) {
                try {
                    result.addAll(child.suggestions().getSuggestions(new CommandContext<>(source, arguments),
                            new SuggestionsBuilder()).join().getList());
                } catch (CommandSyntaxException ignored) {
                }
            }
        }
        return result;
    }

    /** Walks down the children that the source may use and that match the input; a node it cannot use is not there. */
    private CommandNode<S> parse(List<CommandNode<S>> children, StringReader reader, Map<String, Object> arguments,
                                 S source) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = error("Unknown or incomplete command", reader);
        // Takes the first child that parses, in registration order. Brigadier instead tries a
        // matching literal ahead of argument nodes and keeps the best of several parses.
        for (CommandNode<S> child : children) {
            if (!child.requirement().test(source)) continue;
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                if (child.type() == null) {
                    if (!reader.readWhile(c -> c != ' ').equals(child.name())) continue;
                } else {
                    parsed.put(child.name(), child.type().parse(reader));
                }
                CommandNode<S> end = child;
                if (reader.canRead()) {
                    if (reader.peek() != ' ') throw error("Expected whitespace to end one argument", reader);
                    reader.skip();
                    end = parse(child.children(), reader, parsed, source);
                }
                arguments.putAll(parsed);
                return end;
            } catch (CommandSyntaxException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new CommandSyntaxException(message + " at position " + reader.getCursor() + ": "
                + reader.getString().substring(0, reader.getCursor()) + "<--[HERE]");
    }
}
