// Stand-in for Mojang's brigadier (no registry serves it): holds the command tree and runs a typed
// line through it. Words are separated by spaces; a leading '/' is ignored. At each word an exact
// literal child wins, otherwise the first argument child that parses the word is taken.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    /** Adds a top-level command; registering the same name again merges into it. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        return root.addChild(command.build());
    }

    public CommandNode<S> getRoot() { return root; }

    /** Runs the command the line names and returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.strip();
        if (line.startsWith("/")) line = line.substring(1).strip();
        String[] words = line.isEmpty() ? new String[0] : line.split(" +");

        CommandNode<S> node = root;
        String lastWord = "";
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (String word : words) {
            CommandNode<S> next = null;
            CommandSyntaxException argumentError = null;
            for (CommandNode<S> child : node.childrenInMatchOrder()) {
                if (child.isLiteral()) {
                    if (child.getName().equals(word)) { next = child; break; }
                    continue;
                }
                try {
                    arguments.put(child.getName(), child.getType().parse(word));
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    if (argumentError == null) argumentError = e;
                }
            }
            if (next == null) {
                if (argumentError != null) {
                    // A word that is neither a number nor a sibling literal: report the number problem.
                    throw node.getChildren().size() > 1
                            ? new CommandSyntaxException(argumentError.getMessage() + "; expected " + options(node))
                            : argumentError;
                }
                throw new CommandSyntaxException("Unknown or incomplete command at '" + word + "'; "
                        + (node.getChildren().isEmpty() ? "nothing may follow '" + lastWord + "'" : "expected " + options(node)));
            }
            node = next;
            lastWord = word;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command at '" + lastWord + "'; expected " + options(node));
        }
        return node.getCommand().run(new CommandContext<>(source, line, arguments));
    }

    private static String options(CommandNode<?> node) {
        List<String> names = node.childrenInMatchOrder().stream().map(CommandNode::getUsageText).collect(Collectors.toList());
        if (names.isEmpty()) return "nothing more";
        return names.size() == 1 ? names.get(0) : "one of: " + String.join(", ", names);
    }
}
