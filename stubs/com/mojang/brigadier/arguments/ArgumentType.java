// Stand-in for Mojang's brigadier (no registry serves it): turns one typed word into an argument
// value. (This stand-in splits the line into words first, so parse takes a single word.)
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
