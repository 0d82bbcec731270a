// Stand-in for Minecraft's chat text (no registry serves it): plain text, or a translation key
// whose getString() is, for now, the key itself.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

public final class Component {
    private final String text;      // literal text, or the translation key
    private final boolean translatable;
    private final Object[] args;

    private Component(String text, boolean translatable, Object[] args) {
        this.text = Objects.requireNonNull(text);
        this.translatable = translatable;
        this.args = args;
    }

    public static Component literal(String text) { return new Component(text, false, new Object[0]); }

    public static Component translatable(String key, Object... args) { return new Component(key, true, args.clone()); }

    public String getString() { return text; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Component c && c.text.equals(text) && c.translatable == translatable && Arrays.equals(c.args, args);
    }

    @Override
    public int hashCode() { return Objects.hash(text, translatable, Arrays.hashCode(args)); }

    @Override
    public String toString() { return getString(); }
}
