// Stand-in for the Fabric loader (no registry serves it).
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) { super(message); }
}
