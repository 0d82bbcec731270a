// Stand-in for Fabric API (no registry serves it): level render events, fired by the host when it draws a frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    /** While the frame's draws are collected. */
    public static final Event<CollectSubmits> COLLECT_SUBMITS =
            Event.create(ls -> ctx -> ls.forEach(l -> l.collectSubmits(ctx)));

    /** After the solid blocks and features are drawn; direct draws go through the context's buffer source. */
    public static final Event<AfterSolidFeatures> AFTER_SOLID_FEATURES =
            Event.create(ls -> ctx -> ls.forEach(l -> l.afterSolidFeatures(ctx)));

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface AfterSolidFeatures {
        void afterSolidFeatures(LevelRenderContext context);
    }
}
