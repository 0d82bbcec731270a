package com.garmera.grass;

import java.util.Locale;

/**
 * File-system-safe names for {@link StompState}'s files: one file per dimension, and one folder
 * per remote server. Every character but a lowercase letter, a digit, '_' and '-' becomes '_', so a
 * name never holds a separator, a drive colon or a dot (no "..").
 */
public final class StompKeys {

    private StompKeys() {}

    /** File of a dimension's stomps: "minecraft:overworld" gives "minecraft_overworld.bin". */
    public static String dimFileName(String dimensionId) {
        return safe(dimensionId) + ".bin";
    }

    /**
     * Folder of a server's stomps. Host names are not case-sensitive, so the address is lowercased
     * first: "Play.Example.com:25565" gives "play_example_com_25565".
     */
    public static String remoteServerDir(String serverAddress) {
        return safe(serverAddress);
    }

    private static String safe(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }
}
