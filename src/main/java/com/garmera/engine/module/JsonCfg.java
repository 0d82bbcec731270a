package com.garmera.engine.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Lenient readers for module config sections. A missing key, a JSON null or a value of the wrong
 * type (a string where a number is wanted, an object, NaN) gives the default, so a hand-edited or
 * older file never stops a module from loading.
 */
public final class JsonCfg {
    private JsonCfg() {}

    public static boolean optBool(JsonObject o, String key, boolean def) {
        JsonPrimitive p = primitive(o, key);
        return p != null && p.isBoolean() ? p.getAsBoolean() : def;
    }

    /** Integral numbers read exactly; others are truncated and saturate at the int range. */
    public static int optInt(JsonObject o, String key, int def) {
        JsonPrimitive p = number(o, key);
        return p == null ? def : (int) clampLong(toLong(p), Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** Integral numbers read exactly; others are truncated and saturate at the long range. */
    public static long optLong(JsonObject o, String key, long def) {
        JsonPrimitive p = number(o, key);
        return p == null ? def : toLong(p);
    }

    public static float optFloat(JsonObject o, String key, float def) {
        JsonPrimitive p = number(o, key);
        return p == null ? def : (float) p.getAsDouble();
    }

    public static double optDouble(JsonObject o, String key, double def) {
        JsonPrimitive p = number(o, key);
        return p == null ? def : p.getAsDouble();
    }

    public static String optString(JsonObject o, String key, String def) {
        JsonPrimitive p = primitive(o, key);
        return p != null && p.isString() ? p.getAsString() : def;
    }

    public static int clampInt(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    public static long clampLong(long v, long min, long max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float clampFloat(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double clampDouble(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    private static JsonPrimitive primitive(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive() : null;
    }

    /** The value as a number primitive, or null when it is absent, not a number or NaN. */
    private static JsonPrimitive number(JsonObject o, String key) {
        JsonPrimitive p = primitive(o, key);
        return p != null && p.isNumber() && !Double.isNaN(p.getAsDouble()) ? p : null;
    }

    private static long toLong(JsonPrimitive p) {
        try {
            return Long.parseLong(p.getAsString());
        } catch (NumberFormatException notIntegral) {
            // A double cast truncates toward zero and saturates at the long range.
            return (long) p.getAsDouble();
        }
    }
}
