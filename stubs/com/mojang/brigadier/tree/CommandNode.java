// Stand-in for Mojang's brigadier (no registry serves it): one node of the command tree, either a
// literal word or a named argument, with the command to run when the typed line ends here.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;   // null for a literal
    private Command<S> command;
    // Keyed by usage text, so a literal "x" and an argument <x> never collide.
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public Command<S> getCommand() { return command; }
    public boolean isLiteral() { return type == null; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    /** "name" for a literal, "&lt;name&gt;" for an argument. */
    public String getUsageText() { return isLiteral() ? name : "<" + name + ">"; }

    /** Adds a child; one with the same usage text is merged into (its command replaced if the new one has one). */
    public CommandNode<S> addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getUsageText());
        if (existing == null) {
            children.put(node.getUsageText(), node);
            return node;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> grandchild : List.copyOf(node.children.values())) existing.addChild(grandchild);
        return existing;
    }

    /** Literal children first, then arguments, each in the order they were added. */
    public List<CommandNode<S>> childrenInMatchOrder() {
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> c : children.values()) if (c.isLiteral()) out.add(c);
        for (CommandNode<S> c : children.values()) if (!c.isLiteral()) out.add(c);
        return out;
    }
}
