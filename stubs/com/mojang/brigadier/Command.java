// Stand-in for Mojang's brigadier (no registry serves it): what a command node runs.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /** A positive result means success. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
