// Stand-in for Mojang's Brigadier (not served by any registry): one node of a command tree, a literal when type is null.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.function.Predicate;

public record CommandNode<S>(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions,
                             Command<S> command, Predicate<S> requirement, List<CommandNode<S>> children) {
    public CommandNode {
        children = List.copyOf(children);
    }
}
