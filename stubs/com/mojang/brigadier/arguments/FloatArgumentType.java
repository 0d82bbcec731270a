// Stand-in for Mojang's brigadier (no registry serves it): a decimal-number argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    private FloatArgumentType() {}

    public static FloatArgumentType floatArg() { return new FloatArgumentType(); }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(String word) throws CommandSyntaxException {
        // Plain decimals only: Float.parseFloat would also take "NaN", "Infinity", "1f" and hex.
        if (word.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)")) {
            float value = Float.parseFloat(word);
            if (Float.isFinite(value)) return value;
        }
        throw new CommandSyntaxException("Invalid float '" + word + "'");
    }

    @Override
    public String toString() { return "float()"; }
}
