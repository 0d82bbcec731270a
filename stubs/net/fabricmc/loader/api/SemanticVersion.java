// Stand-in for the Fabric loader (no registry serves it): MAJOR.MINOR.PATCH[-pre][+build],
// ordered by the numbers, with a pre-release below its release.
package net.fabricmc.loader.api;

import java.util.Arrays;

/**
 * Splits a version into dotted numbers and a pre-release, drops any +build part, and orders
 * versions by those.
 */
public final class SemanticVersion implements Version {
    private final int[] parts;
    private final String pre;
    private final String text;

    private SemanticVersion(int[] parts, String pre, String text) {
        this.parts = parts;
        this.pre = pre;
        this.text = text;
    }

    public static SemanticVersion parse(String s) throws VersionParsingException {
        String core = s;
        int plus = core.indexOf('+');
        if (plus >= 0) core = core.substring(0, plus);
        String pre = null;
        int dash = core.indexOf('-');
        if (dash >= 0) { pre = core.substring(dash + 1); core = core.substring(0, dash); }
        String[] nums = core.split("\\.");
        int[] parts = new int[nums.length];
        try {
            for (int i = 0; i < nums.length; i++) parts[i] = Integer.parseInt(nums[i]);
        } catch (NumberFormatException e) {
            throw new VersionParsingException("not a semantic version: " + s);
        }
        return new SemanticVersion(parts, pre, s);
    }

    @Override public String getFriendlyString() { return text; }

    @Override
    public int compareTo(Version other) {
        if (!(other instanceof SemanticVersion o)) return text.compareTo(other.getFriendlyString());
        int n = Math.max(parts.length, o.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0, b = i < o.parts.length ? o.parts[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        if (pre == null || o.pre == null) return pre == null ? (o.pre == null ? 0 : 1) : -1;
        // Pre-release tags are compared as whole strings, so alpha.10 sorts below alpha.2;
        // Fabric's loader compares their dot-separated parts, numeric ones by value.
        return pre.compareTo(o.pre);
    }

    @Override public String toString() { return text + Arrays.toString(parts); }
}
