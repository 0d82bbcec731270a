package com.garmera.dust;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;
import java.util.Random;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-kind grain colours indexed by the surface kind byte. SPRITE_BY_KIND and defaults() must keep
 * the same length and order.
 */
public final class DustPalette {
  private DustPalette() {}

  private static final Logger LOG = LoggerFactory.getLogger("windlink/dust/palette");

  /** Per-kind texel sample count. */
  private static final int SAMPLES = 16;

  /** Surface kind -> vanilla sprite path (null = no sprite, baked colors only). */
  private static final String[] SPRITE_BY_KIND =
      {
        null,
        "textures/block/sand.png", // KIND_SAND = 1
        "textures/block/red_sand.png", // KIND_RED_SAND = 2
        "textures/block/suspicious_sand_0.png", // KIND_SUSPICIOUS_SAND = 3
        "textures/block/gravel.png", // KIND_GRAVEL = 4
        "textures/block/coarse_dirt.png", // KIND_COARSE_DIRT = 5
        null, // KIND_DIRT_PATH
      };

  /**
   * Baked fallback (ARGB) per kind, used when the sprite isn't resolvable. KIND_NONE has an empty
   * palette.
   */
  private static int[][] defaults() {
    // Returns a fresh array on every call, so load() can overwrite entries without touching the
    // live palettes.
    return new int[][] {
      {}, // NONE
      {-1844304, -2568802, -3226991, -3753596}, // SAND
      {-3704778, -4297684, -4889563, -5744096}, // RED_SAND
      {-2503268, -3226993, -3885182, -4411528}, // SUSPICIOUS_SAND
      {-6646380, -8093826, -9211792, -10527653}, // GRAVEL
      {-7706808, -8956613, -9745099, -10599383}, // COARSE_DIRT
      {}, // DIRT_PATH
    };
  }

  /**
   * The whole reference is replaced and never mutated in place, so sample() sees either the old
   * table or the new one.
   */
  private static volatile int[][] palettes = defaults();

  /**
   * Registers the reload listener so the palettes re-sample whenever client resources are
   * reloaded.
   */
  public static void register() {
    // Any failure here leaves the baked defaults in use.
    try {
      ResourceLoader.get(PackType.CLIENT_RESOURCES)
          .registerReloadListener(
              Identifier.fromNamespaceAndPath("plunderdust", "grain_palette"),
              new SimpleReloadListener<int[][]>() {
                @Override
                protected int[][] prepare(PreparableReloadListener.SharedState state) {
                  // prepare does all the reading and sampling; apply only swaps the reference.
                  return load(state.resourceManager());
                }

                @Override
                protected void apply(int[][] loaded, PreparableReloadListener.SharedState state) {
                  palettes = loaded;
                }
              });
    } catch (Throwable t) {
      LOG.warn("dust palette reload listener unavailable - using baked colors", t);
    }
  }

  /** Random grain colour for a surface kind (a default sand colour if the kind has none). */
  public static int sample(byte kind, Random rand) {
    int[][] p = palettes;
    // Negative bytes, unknown kinds and empty palettes all get this fixed colour, which equals the
    // second SAND fallback entry.
    if (kind < 0 || kind >= p.length || p[kind].length == 0) return -2568802;
    int[] pal = p[kind];
    return pal[rand.nextInt(pal.length)];
  }

  private static int[][] load(ResourceManager manager) {
    // Starts from the baked table, so kinds with no sprite, a missing resource or a failed read
    // keep their fallback.
    int[][] out = defaults();
    for (int kind = 0; kind < SPRITE_BY_KIND.length; kind++) {
      String path = SPRITE_BY_KIND[kind];
      if (path == null) continue;
      try {
        Optional<Resource> res =
            manager.getResource(Identifier.fromNamespaceAndPath("minecraft", path));
        if (res.isEmpty()) continue;
        try (InputStream in = res.get().open();
            NativeImage img = NativeImage.read(in)) {
          int[] pal = samplePalette(img);
          // If no sampled texel passed the alpha test, the fallback is kept rather than an empty
          // palette.
          if (pal.length > 0) out[kind] = pal;
        }
      } catch (Throwable t) {
        LOG.debug("dust palette read failed for {} - keeping fallback", path, t);
      }
    }
    LOG.info("dust grain palettes loaded ({} texels/kind where the sprite resolved)", SAMPLES);
    return out;
  }

  /** Samples mostly-opaque texels (alpha >= 200), skipping transparent pixels. */
  private static int[] samplePalette(NativeImage img) {
    int w = img.getWidth();
    int h = Math.min(img.getHeight(), w); // only the first square frame of animated strips
    if (w <= 0 || h <= 0) return new int[0];
    // The fixed seed makes the same texture yield the same palette on every reload.
    Random r = new Random(9137);
    // 16 samples give a 4x4 grid. On a 16-px texture each cell is 4 px wide, so px = gx*4 + 0..3.
    int side = (int) Math.ceil(Math.sqrt(SAMPLES));
    int[] tmp = new int[SAMPLES];
    int n = 0;
    // stratified cell grid -> a small, well-spread sample regardless of texture size
    for (int gy = 0; gy < side && n < SAMPLES; gy++) {
      for (int gx = 0; gx < side && n < SAMPLES; gx++) {
        // Math.max keeps nextInt's bound positive when the image is narrower than the grid.
        // Math.min keeps the pixel inside the image.
        int px = Math.min(w - 1, gx * w / side + r.nextInt(Math.max(1, w / side)));
        int py = Math.min(h - 1, gy * h / side + r.nextInt(Math.max(1, h / side)));
        int argb = img.getPixel(px, py);
        if (((argb >>> 24) & 0xff) >= 200) tmp[n++] = argb;
      }
    }
    // Trims to the texels that passed the alpha test. The result may be empty.
    return Arrays.copyOf(tmp, n);
  }
}
