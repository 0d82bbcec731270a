// Stand-in for Minecraft's key binding (no registry serves it): queues presses from the host and
// hands them out one at a time through consumeClick().
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

import java.util.concurrent.atomic.AtomicInteger;

public class KeyMapping {
    public record Category(Identifier id) {
        public static final Category DEBUG = new Category(Identifier.withDefaultNamespace("debug"));
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));
    }

    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final Category category;
    private final AtomicInteger clickCount = new AtomicInteger();

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }

    /** True once for each queued press, so a while loop drains them all. */
    public boolean consumeClick() {
        return clickCount.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0;
    }

    /** Host side: queue one press. */
    public void press() { clickCount.incrementAndGet(); }

    /** Host side: the bound key's name, e.g. "F6". */
    public String keyName() { return InputConstants.keyName(key); }

    @Override
    public String toString() { return name + " [" + type + " " + keyName() + ", " + category.id() + "]"; }
}
