/*
 * Turns the server settings text into a Parsed value and back. parse starts from defaults(), then
 * walks the text line by line: it drops everything after a #, splits on whitespace and dispatches
 * on the first token to one of four fixed keys or to a feature looked up by its config key.
 * Missing lines keep their defaults, a repeated key lets the later line win, and problems become
 * warnings rather than exceptions. render writes the same keys in a layout parse reads, then one
 * line per feature in enum order.
 */
package com.garmera.windcore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure parse/render for {@code windlink-server.conf}. No Minecraft types.
 *
 * <p>Format: whitespace-separated {@code key value} lines, {@code #} starts a comment. Every feature is an
 * on/off state plus an optional strength, so <em>on but halved</em> is one line.
 */
public final class ServerConfig {

    private ServerConfig() {}

    public static final String FILE_NAME = "windlink-server.conf";

    public static final String KEY_SERVER_ENABLED = "server_enabled";
    public static final String KEY_SALT = "salt";
    public static final String KEY_PHASE_AUTHORITATIVE = "phase_authoritative";
    public static final String KEY_PROJECTILE_DRIFT_CAP = "projectile_drift_cap";

    /** The parsed settings plus any warnings about fields the parser had to fall back on. */
    public record Parsed(boolean serverEnabled, boolean phaseAuthoritative, String salt, double projectileDriftCap,
                         FeatureSet features, List<String> warnings) {
        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }
    }

    /** The defaults, as a {@link Parsed}. */
    public static Parsed defaults() {
        // Server and phase authority on, salt "auto", drift cap 1.5, every feature at its own
        // default state and strength, and no warnings.
        return new Parsed(true, true, "auto", 1.5, FeatureSet.allOff(), List.of());
    }

    /**
     * Parse the file text, falling back to the default for anything missing or unreadable. Never throws.
     *
     * @param text the file contents; {@code null} yields the defaults
     */
    public static Parsed parse(String text) {
        Parsed d = defaults();
        boolean serverEnabled = d.serverEnabled();
        boolean phaseAuthoritative = d.phaseAuthoritative();
        String salt = d.salt();
        double cap = d.projectileDriftCap();
        FeatureSet features = d.features();
        List<String> warnings = new ArrayList<>();
        // A null text returns the defaults before the loop, so the result carries no warnings.
        if (text == null) {
            return d;
        }
        int lineNo = 0;
        // The -1 limit keeps trailing empty pieces, so lineNo counts every line, blank or not; a
        // trailing carriage return is removed by the trim below.
        for (String raw : text.split("\n", -1)) {
            lineNo++;
            String line = stripComment(raw).trim();
            if (line.isEmpty()) continue;
            // The line is non-empty after trim, so parts[0] always exists; any tokens past the
            // ones a key reads are ignored.
            String[] parts = line.split("\\s+");
            String key = parts[0];
            switch (key) {
                case KEY_SERVER_ENABLED -> {
                    Boolean v = parseState(parts, 1);
                    if (v == null) warnings.add(badValue(lineNo, key));
                    else serverEnabled = v;
                }
                case KEY_PHASE_AUTHORITATIVE -> {
                    Boolean v = parseState(parts, 1);
                    if (v == null) warnings.add(badValue(lineNo, key));
                    else phaseAuthoritative = v;
                }
                case KEY_SALT -> {
                    if (parts.length < 2) warnings.add(badValue(lineNo, key));
                    else salt = parts[1];
                }
                case KEY_PROJECTILE_DRIFT_CAP -> {
                    Double v = parseNumber(parts, 1);
                    // A negative cap is rejected and the earlier value is kept; zero is accepted.
                    if (v == null || v < 0) warnings.add(badValue(lineNo, key));
                    else cap = v;
                }
                default -> {
                    // Matching is exact and case-sensitive, both here and in the switch above.
                    GameplayFeature f = GameplayFeature.byConfigKey(key);
                    if (f == null) {
                        warnings.add("line " + lineNo + ": unknown setting '" + key + "', ignored");
                        break;
                    }
                    // A feature line must give a readable state; without one, neither the state
                    // nor the strength changes.
                    Boolean on = parseState(parts, 1);
                    if (on == null) {
                        warnings.add(badValue(lineNo, key));
                        break;
                    }
                    // The optional strength is the third token, and FeatureSet clamps it to 0..4.
                    // For example, "player_push on 9" stores strength 4, and "mob_push off 0.5"
                    // stores the feature as off with 0.5 kept for later.
                    Double strength = parseNumber(parts, 2);
                    // An unreadable strength only warns; the state from the same line still
                    // applies, and the current strength is kept.
                    if (parts.length > 2 && strength == null) {
                        warnings.add("line " + lineNo + ": '" + key + "' has an unreadable strength, using the default");
                    }
                    features = strength != null
                            ? features.with(f, on, strength.floatValue())
                            : features.with(f, on);
                }
            }
        }
        // copyOf hands back an unmodifiable warnings list.
        return new Parsed(serverEnabled, phaseAuthoritative, salt, cap, features, List.copyOf(warnings));
    }

    /** Render settings back to file text, with inline documentation. */
    public static String render(Parsed c) {
        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(FILE_NAME).append('\n');
        sb.append("# The wind server. Every gameplay feature ships OFF and is switched on here.\n");
        sb.append("# Each one takes a state and an optional strength, so 'on but gentler' is a setting.\n");
        sb.append('\n');
        // The trailing notes start with #, so parse strips them when the file is read back.
        sb.append(pad(KEY_SERVER_ENABLED)).append(c.serverEnabled() ? "true" : "false")
                .append("      # off means the server publishes nothing and applies nothing\n");
        sb.append(pad(KEY_SALT)).append(c.salt())
                .append("      # auto derives it from the world seed\n");
        sb.append(pad(KEY_PHASE_AUTHORITATIVE)).append(c.phaseAuthoritative() ? "true" : "false")
                .append("      # publish one clock so every client sees the same gust\n");
        // Numbers are written to two decimals, so 1.5 becomes "1.50" and 1.234 comes back as 1.23
        // after a round trip.
        sb.append(pad(KEY_PROJECTILE_DRIFT_CAP)).append(trim(c.projectileDriftCap()))
                .append("       # most blocks an arrow may drift, at 60 blocks range\n");
        sb.append('\n');
        for (GameplayFeature f : GameplayFeature.values()) {
            sb.append(pad(f.configKey()))
                    .append(c.features().enabled(f) ? "on " : "off")
                    .append("  ")
                    .append(trim(c.features().strength(f)))
                    .append('\n');
        }
        return sb.toString();
    }

    private static String pad(String key) {
        StringBuilder sb = new StringBuilder(key);
        while (sb.length() < 26) sb.append(' ');
        return sb.toString();
    }

    private static String trim(double v) {
        // Locale.ROOT keeps a dot as the decimal separator, which Double.valueOf can read back.
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String badValue(int lineNo, String key) {
        return "line " + lineNo + ": '" + key + "' has no readable value, using the default";
    }

    private static String stripComment(String line) {
        // Everything from the first # on is dropped, including a # inside a value such as a salt.
        int hash = line.indexOf('#');
        return hash >= 0 ? line.substring(0, hash) : line;
    }

    /** {@code true}/{@code false} in some readable spellings, or {@code null}. */
    private static Boolean parseState(String[] parts, int index) {
        if (parts.length <= index) return null;
        // The value is lowercased, so "ON" and "Yes" are accepted as well.
        String v = parts[index].toLowerCase(Locale.ROOT);
        return switch (v) {
            case "true", "on", "yes", "1" -> Boolean.TRUE;
            case "false", "off", "no", "0" -> Boolean.FALSE;
            default -> null;
        };
    }

    private static Double parseNumber(String[] parts, int index) {
        if (parts.length <= index) return null;
        try {
            // A token Double.valueOf cannot read becomes null, so the caller warns instead of
            // failing.
            return Double.valueOf(parts[index]);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
