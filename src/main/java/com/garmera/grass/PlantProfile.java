package com.garmera.grass;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

/**
 * Bakery that snapshots, ONCE, the per-sprite data every plant renderer needs:
 * the atlas UV rect, the atlas it lives in, and the opaque-pixel width of the
 * sprite — which {@link GrassCrossStiffness#widthFractionForRows} turns into the
 * stiffness "skeleton".
 *
 * No image data is kept and nothing is read in the per-vertex / per-frame path.
 *
 * Sprites resolve lazily from the live {@code AtlasManager} (they exist only
 * after atlas stitch). Call {@link #invalidate} to re-resolve and rebuild.
 */
public final class PlantProfile {

    /** Per-sprite record. Always present, even when the sprite is missing, so a
     *  registered plant always has a skeleton and never a null check at use. */
    public static final class Sprite {
        /** True when the real plant sprite resolved (not the missing-texture fallback). */
        public final boolean present;
        /** Atlas UV rect (absolute, in {@link #atlas} space). */
        public final float u0, u1, v0, v1;
        /** Which stitched atlas the sprite lives in. */
        public final Identifier atlas;
        /** Normalized stiffness skeleton from the opaque-texel row scan. */
        public final float[]    widths;
        /** The skeleton in bend-ready form. */
        public final float[]    bend;

        Sprite(boolean present, float u0, float u1, float v0, float v1,
               Identifier atlas, float[] widths) {
            this.present = present;
            this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
            this.atlas = atlas;
            this.widths = widths;
            // The bend profile is baked here, once per sprite. That includes ABSENT, whose bend is
            // built from an empty width array.
            this.bend = GrassCrossStiffness.bendProfile(4, widths);
        }
    }

    private PlantProfile() {}

    /** Safe fallback for unresolvable ids: full unit UV rect in the block atlas
     *  and an empty width skeleton. */
    private static final Sprite ABSENT = new Sprite(false, 0f, 1f, 0f, 1f,
            TextureAtlas.LOCATION_BLOCKS, new float[0]);

    /**
     * These maps are replaced whole and never mutated after publishing. A reader sees either the
     * old complete map or the new one.
     */
    private static volatile Map<Identifier, Sprite> cache = Map.of();
    /** Combined bend profiles, one per double plant whose two halves both resolved. */
    private static volatile Map<GroundCover.Plant, float[][]> doubles = Map.of();
    private static volatile boolean loaded = false;

    public static Sprite get(Identifier id) {
        Sprite s = cache.get(id);
        // Never returns null, so callers need no check.
        return s != null ? s : ABSENT;
    }

    /** Combined bend profile for a registered double plant, or {@code null} if its
     *  halves don't both resolve. */
    public static float[][] doubleBend(GroundCover.Plant p) {
        // Also returns null for single-block and unregistered plants. Lookup is by Plant identity.
        return doubles.get(p);
    }

    /** True once the atlas has been resolved and the cache holds at least one
     *  present sprite. */
    public static boolean ready() {
        return loaded;
    }

    /** How many distinct sprites resolved to real content. */
    public static int presentCount() {
        int n = 0;
        for (Sprite s : cache.values()) if (s.present) n++;
        return n;
    }

    /** Drop the cache; the next {@link #ensureLoaded()} call re-resolves. */
    public static void invalidate() {
        // Until the next successful ensureLoaded, get returns ABSENT for every id.
        loaded = false;
        cache = Map.of();
        doubles = Map.of();
    }

    /**
     * Resolves + rebuilds the cache if not already loaded. Stays
     * {@code loaded=false} if no sprite resolved yet (so it retries next call
     * once the atlas has stitched).
     */
    static void ensureLoaded() {
        if (loaded) return;

        AtlasManager am;
        try {
            am = Minecraft.getInstance().getAtlasManager();
        } catch (Throwable t) {
            // Any failure to reach the client, not only an exception from it, means retry on a
            // later call.
            return;                      // not running in a live client
        }
        if (am == null) return;          // not available yet; retry later

        Map<Identifier, Sprite> map = new HashMap<>();
        // Resolve every registered sprite, including the _top of each double plant.
        for (GroundCover.Plant p : GroundCover.allPlants()) {
            // A sprite shared by several plants is resolved and scanned only once.
            if (!map.containsKey(p.sprite))
                map.put(p.sprite, resolve(am, p.sprite));
            if (p.spriteTop != null && !map.containsKey(p.spriteTop))
                map.put(p.spriteTop, resolve(am, p.spriteTop));
        }
        // Bake the combined double-plant curve from the two resolved halves.
        Map<GroundCover.Plant, float[][]> dbl = new HashMap<>();
        for (GroundCover.Plant p : GroundCover.allPlants()) {
            if (p.spriteTop == null) continue;
            Sprite lo = map.getOrDefault(p.sprite, ABSENT);
            Sprite hi = map.getOrDefault(p.spriteTop, ABSENT);
            // Both halves must be real sprites. Otherwise doubleBend returns null for this plant.
            if (lo.present && hi.present)
                dbl.put(p, GrassCrossStiffness.bendProfileDouble(4,
                        lo.widths, hi.widths));
        }
        // The maps are written before loaded. A reader that sees loaded=true through the volatile
        // field therefore also sees these maps.
        cache = map;
        doubles = dbl;

        int present = 0;
        for (Sprite s : map.values()) if (s.present) present++;
        // With nothing present, the map of ABSENT entries stays published and the full scan
        // repeats on the next call.
        if (present > 0) loaded = true;   // only mark loaded once the atlas is populated
    }

    /** Resolve one sprite + scan its opaque-texel rows into the width skeleton. */
    private static Sprite resolve(AtlasManager am, Identifier id) {
        try {
            TextureAtlasSprite s = am.get(new SpriteId(TextureAtlas.LOCATION_BLOCKS, id));
            // An id missing from the atlas can come back as the missing-texture sprite instead of
            // null. It is recognised by its contents name.
            if (s == null || MissingTextureAtlasSprite.getLocation().equals(s.contents().name()))
                return ABSENT;

            SpriteContents c = s.contents();
            // Clamping to 1 keeps at least one row and one column even for a zero-sized sprite.
            int cw = Math.max(1, c.width());
            int ch = Math.max(1, c.height());

            // Opaque texels per image row of mip level 0.
            int[] opaque = new int[ch];
            for (int y = 0; y < ch; y++) {
                int n = 0;
                for (int x = 0; x < cw; x++)
                    if (!c.isTransparent(0, x, y)) n++;
                opaque[y] = n;
            }
            float[] widths = GrassCrossStiffness.widthFractionForRows(opaque, cw);

            return new Sprite(true,
                    s.getU0(), s.getU1(), s.getV0(), s.getV1(),
                    s.atlasLocation(), widths);
        } catch (Throwable t) {
            // One unreadable sprite falls back to ABSENT instead of aborting the whole load.
            return ABSENT;
        }
    }
}
