package com.garmera.windcore;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Resolves which {@link FeatureSet} an effect subscriber applies, and what changed.
 *
 * <p>Pure server authority: when a server's rules are present they win, fully. The local preferences still exist and persist,
 * they are just overruled while the server's rules are present.
 *
 * <p>No server changes NOTHING: the local rules are in force. Pure and engine-free.
 */
public final class FeatureResolution {

  private FeatureResolution() {
  }

  /**
   * The effective configuration plus what the server overruled, so the UI can show feedback without
   * diffing two snapshots.
   */
  public record Result(FeatureSet effective, Set<GameplayFeature> overridden, boolean remote) {

    /** True if the server's rule for this feature differs from the player's local one. */
    public boolean isOverridden(GameplayFeature f) {
      return overridden.contains(f);
    }

    public boolean anyOverridden() {
      return !overridden.isEmpty();
    }
  }

  /**
   * Server authority, explicitly. The client's set only decides which features are reported as overridden.
   *
   * @param client the locally configured rules
   * @param server the server's rules, or null when no server governs the field
   */
  public static Result resolve(FeatureSet client, FeatureSet server) {
    // remote=false here is what makes describe report LOCAL.
    if (server == null) {
      // No server rules: the local rules stay in force.
      return new Result(client, Collections.emptySet(), false);
    }
    EnumSet<GameplayFeature> overruled = EnumSet.noneOf(GameplayFeature.class);
    // Only the enabled flags are compared. A feature whose strength differs while its on/off state
    // matches is not reported as overridden.
    for (GameplayFeature f : GameplayFeature.values()) {
      if (server.enabled(f) != client.enabled(f)) {
        overruled.add(f);
      }
    }
    // The server set is applied as given, whatever the client has. The client only shapes the
    // overridden set.
    return new Result(server, Collections.unmodifiableSet(overruled), true);
  }

  /**
   * The status line for the effects screen header.
   *
   * <p>SERVER is only claimed when the result is remote; {@link #resolve} returns remote=false for a null server.
   */
  public static String describe(Result r) {
    // A remote result with no differences still reads SERVER, since the server's rules are the
    // ones in force.
    if (!r.remote()) {
      return "wind gameplay: LOCAL (your settings are in force)";
    }
    if (!r.anyOverridden()) {
      return "wind gameplay: SERVER (the server's rules match yours)";
    }
    StringBuilder sb = new StringBuilder("wind gameplay: SERVER (overriding your settings for ");
    boolean first = true;
    // Keys are listed in GameplayFeature declaration order, so the line reads the same each time
    // for the same overrides.
    for (GameplayFeature f : GameplayFeature.values()) {
      if (r.isOverridden(f)) {
        if (!first) {
          sb.append(", ");
        }
        sb.append(f.configKey());
        first = false;
      }
    }
    return sb.append(')').toString();
  }
}
