package com.garmera.waves.bridge;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;

/**
 * Sodium re-mesh trigger, bound to {@link SodiumWorldRenderer} directly.
 */
public final class SodiumRerender {
    private SodiumRerender() {}

    /** Schedule a rebuild of sections {@code loSec..hiSec} of column (cx, cz); no-op if the renderer is gone. */
    public static void rebuildColumn(int cx, int loSec, int cz, int hiSec) {
        // This is null when no Sodium world renderer exists, and then nothing is scheduled.
        SodiumWorldRenderer wr = SodiumWorldRenderer.instanceNullable();
        if (wr != null) {
            // The range is given as min x,y,z then max x,y,z. Here it is one chunk column, from
            // section loSec to hiSec.
            wr.scheduleRebuildForChunks(cx, loSec, cz, cx, hiSec, cz, false);
        }
    }
}
