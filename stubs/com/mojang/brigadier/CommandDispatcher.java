// Stand-in for Brigadier's CommandDispatcher: parses a command word by word down the tree (literals
// first, arguments parsed by their type, requirements hiding nodes), runs it, and lists completions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = parse(root, new StringReader(input), source, arguments);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() != null) return node;
            throw new CommandSyntaxException(UNKNOWN);
        }
        if (node != root) {
            if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> attempt = new LinkedHashMap<>(arguments);
            try {
                if (child.isLiteral()) {
                    if (!reader.readUnquotedString().equals(child.getName())) continue;
                } else {
                    attempt.put(child.getName(), child.getType().parse(reader));
                }
                CommandNode<S> end = parse(child, reader, source, attempt);
                arguments.putAll(attempt);
                return end;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        throw error != null ? error : new CommandSyntaxException(UNKNOWN);
    }

    /** Completions for the last (possibly empty) word of {@code input}. */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        CommandNode<S> node = root;
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int i = 0; i < words.length - 1; i++) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                if (child.isLiteral() ? child.getName().equals(words[i]) : tryParse(child, words[i], arguments)) {
                    next = child;
                    break;
                }
            }
            if (next == null) return List.of();
            node = next;
        }
        String prefix = words[words.length - 1];
        CommandContext<S> context = new CommandContext<>(source, arguments);
        List<String> out = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child.isLiteral()) {
                if (child.getName().startsWith(prefix)) out.add(child.getName());
            } else if (child.getCustomSuggestions() != null) {
                // Provider and type suggestions are not filtered by the prefix here. Only literals
                // are checked with startsWith.
                out.addAll(child.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(prefix)).join().texts());
            } else {
                out.addAll(child.getType().listSuggestions(context, new SuggestionsBuilder(prefix)).join().texts());
            }
        }
        return out;
    }

    private boolean tryParse(CommandNode<S> child, String word, Map<String, Object> arguments) {
        try {
            arguments.put(child.getName(), child.getType().parse(new StringReader(word)));
            return true;
        } catch (CommandSyntaxException e) {
            return false;
        }
    }
}
