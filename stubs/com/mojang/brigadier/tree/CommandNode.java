// Stand-in for Brigadier's command tree node: a literal (no argument type) or an argument.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command,
                       SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public boolean isLiteral() { return type == null; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Command<S> getCommand() { return command; }
    public SuggestionProvider<S> getCustomSuggestions() { return suggestions; }
    public List<CommandNode<S>> getChildren() { return children; }

    public void addChild(CommandNode<S> child) {
        // A child whose name is already present replaces the old node and its whole subtree.
        // Brigadier instead merges the new node's command and children into the existing node.
        children.removeIf(existing -> existing.name.equals(child.name));
        children.add(child);
        // Literals are tried before arguments.
        children.sort((a, b) -> Boolean.compare(!a.isLiteral(), !b.isLiteral()));
    }
}
