package com.garmera.windcore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The capability report of the wind server.
 *
 * <p>Lists which features apply to every player, which are reduced on vanilla clients and which only a client can provide, and
 * says so when something is switched off rather than only when it is on.
 *
 * <p>Pure: takes a {@link ServerConfig.Parsed}, returns lines.
 */
public final class CapabilityReport {

  private CapabilityReport() {
  }

  private static final String TAG = "[WindLink] ";

  /**
   * The gameplay rows, in display order. Everything here works with no client mod, because the server computes it.
   */
  private static final GameplayFeature[] FULL_GAMEPLAY = {
      GameplayFeature.PROJECTILE_DRIFT,
      GameplayFeature.BOAT_DRIFT_UNRIDDEN,
      GameplayFeature.BOAT_DRIFT_RIDDEN,
      GameplayFeature.PLAYER_PUSH,
      GameplayFeature.ELYTRA_WIND,
      GameplayFeature.ITEM_ENTITY_DRIFT,
      GameplayFeature.FIRE_SPREAD_BIAS,
      GameplayFeature.MOB_PUSH,
      GameplayFeature.GUST_EVENTS
  };

  private static final GameplayFeature[] PARTIAL = {
      GameplayFeature.GUST_VANILLA_PARTICLES,
      GameplayFeature.GUST_VANILLA_SOUND
  };

  /**
   * Rows that are NOT on the server at all. These are labelled rather than printed as "off" because they are not switches.
   */
  private static final String[][] CLIENT_ONLY = {
      {"wind HUD", "drawn on the client. No packet draws pixels."},
      {"foliage motion", "shader and geometry. Client render."},
      {"blown debris", "client particles."},
      {"wind ambience", "client sound."},
      {"wind visualizer", "client render."},
  };

  // Width the feature name column is padded to.
  private static final int NAME_COLUMN = 24;

  /**
   * Every line starts with TAG, and blank separator lines are the bare tag. The player counts are
   * printed as passed and only clamped in the no-mod count.
   */
  public static List<String> build(String version, String worldName, ServerConfig.Parsed config, int playersOnline, int playersWithMod) {
    List<String> out = new ArrayList<>();
    FeatureSet f = config.features();

    out.add(TAG + "Wind server " + version + " on world \"" + worldName + "\". Salt " + config.salt() + ".");

    // With the master switch off, feature rows would mislead, so only the reason and the warnings
    // are listed.
    if (!config.serverEnabled()) {
      // Master switch off: nothing below applies, so only say why and list the warnings.
      out.add(TAG);
      out.add(TAG + "SERVER OFF. Nothing is published and nothing is applied.");
      out.add(TAG + "Every client falls back to its own local wind, which is the normal");
      out.add(TAG + "no-server behavior and not a degraded mode.");
      addWarnings(out, config);
      // The returned list is unmodifiable.
      return List.copyOf(out);
    }

    out.add(TAG);
    out.add(TAG + "GAMEPLAY - applies to every player, no client mod needed:");
    // The rows print either way; this flag only decides whether the "nothing switched on" note
    // follows.
    boolean anyGameplay = false;
    for (GameplayFeature g : FULL_GAMEPLAY) {
      if (f.enabled(g)) {
        anyGameplay = true;
      }
      // Projectile drift also shows its cap in blocks.
      out.add(TAG + "  " + row(g, f, g == GameplayFeature.PROJECTILE_DRIFT ? "cap " + fmt(config.projectileDriftCap()) + " blocks" : ""));
    }
    if (!anyGameplay) {
      out.add(TAG + "  Nothing here is switched on. That is the shipped default, not a fault.");
    }

    out.add(TAG);
    out.add(TAG + "PARTIAL - vanilla clients get a reduced version:");
    // Any feature other than GUST_VANILLA_PARTICLES gets the sounds note, so a new PARTIAL entry
    // needs its own branch.
    for (GameplayFeature g : PARTIAL) {
      out.add(TAG + "  " + row(g, f, g == GameplayFeature.GUST_VANILLA_PARTICLES ? "vanilla particles only. Full field needs WindLink." : "vanilla sounds only."));
    }
    // A fixed line, printed "[on ]" whatever the config says.
    out.add(TAG + "  [on ] sustained force       20 Hz on vanilla clients, smooth with WindLink.");

    out.add(TAG);
    out.add(TAG + "CLIENT ONLY - the server cannot provide these to anyone, by nature:");
    for (String[] row : CLIENT_ONLY) {
      // "[--]" marks a row that is not a switch, unlike "[on ]" and "[off]".
      out.add(TAG + "  [--] " + padName(row[0]) + row[1]);
    }

    out.add(TAG);
    out.add(TAG + "SHARED CLOCK - needs the client mod, and the server is sending it:");
    if (config.phaseAuthoritative()) {
      out.add(TAG + "  [on ] shared gust phase     " + playersWithMod + " of " + playersOnline + " online players will see the same gust.");
    } else {
      out.add(TAG + "  [off] shared gust phase     each client runs its own, so two players");
      out.add(TAG + "                               in one field see different gusts.");
    }

    out.add(TAG);
    // Keeps the count non-negative if more mod players than online players are passed, e.g. 3
    // online with 5 gives 0.
    int without = Math.max(0, playersOnline - playersWithMod);
    out.add(TAG + without + " of " + playersOnline + " online players have no client mod. They get gameplay, not visuals.");
    out.add(TAG + "Nobody is required to install anything. Nobody will be kicked.");

    addWarnings(out, config);
    return List.copyOf(out);
  }

  private static void addWarnings(List<String> out, ServerConfig.Parsed config) {
    // No header is printed when there are no warnings.
    if (!config.hasWarnings()) {
      return;
    }
    out.add(TAG);
    out.add(TAG + "CONFIG WARNINGS - these lines did nothing:");
    for (String w : config.warnings()) {
      out.add(TAG + "  " + w);
    }
  }

  private static String row(GameplayFeature g, FeatureSet f, String note) {
    String state = f.enabled(g) ? "[on ] " : "[off] ";
    // A switched-off row still carries its name, padded.
    StringBuilder sb = new StringBuilder(state).append(padName(label(g)));
    // Off rows carry no strength and no note, even if a note was passed.
    if (f.enabled(g)) {
      sb.append(fmt(f.strength(g)));
      if (!note.isEmpty()) {
        sb.append("   ").append(note);
      }
    }
    // Rows without a strength end at the padded name; drop the trailing padding.
    return sb.toString().stripTrailing();
  }

  /**
   * The row label is the config key, written out. {@code gust_vanilla_particles} becomes "gust vanilla particles". Because the
   * label is derived, the report and the config can never disagree about what a row is called.
   */
  private static String label(GameplayFeature g) {
    return g.configKey().replace('_', ' ');
  }

  private static String padName(String name) {
    StringBuilder sb = new StringBuilder(name);
    // Names longer than 24 characters are not cut, so their value column shifts right.
    while (sb.length() < NAME_COLUMN) {
      sb.append(' ');
    }
    return sb.toString();
  }

  private static String fmt(double v) {
    // Locale.ROOT keeps the decimal point a '.', e.g. 0.5 prints "0.50" on every system locale.
    return String.format(Locale.ROOT, "%.2f", v);
  }
}
