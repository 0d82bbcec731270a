// Stand-in for Mojang's brigadier (no registry serves it): a typed line that does not fit the
// command tree; the message says why in words a player can read.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
