// Stand-in for the Fabric loader (no registry serves it): a mod's version.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    /** A semantic version where the text is one, else a plain string version. */
    static Version parse(String s) {
        try {
            return SemanticVersion.parse(s);
        } catch (VersionParsingException e) {
            return new Version() {
                @Override public String getFriendlyString() { return s; }
                @Override public int compareTo(Version o) { return s.compareTo(o.getFriendlyString()); }
            };
        }
    }
}
