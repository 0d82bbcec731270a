// Stand-in for Mojang's input constants (no registry serves it): key kinds and the GLFW key codes
// the mod binds, plus a host-side name for a key code.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYSYM }

    public static final int KEY_F6 = 295;   // GLFW_KEY_F6
    public static final int KEY_O = 79;     // GLFW_KEY_O

    /** Host side: "F6" for F6 (F1..F25), "A".."Z", "0".."9", else "key" + code. */
    public static String keyName(int key) {
        if (key >= 290 && key <= 314) return "F" + (key - 289);
        if ((key >= 'A' && key <= 'Z') || (key >= '0' && key <= '9')) return String.valueOf((char) key);
        return "key" + key;
    }
}
