package com.garmera.engine.water;

/** The engine's single source of water classification, supplied by the water module. */
public final class WaterClassRegistry {

    /** Answers for one column. */
    @FunctionalInterface
    public interface Provider {
        WaterColumn at(int x, int z);
    }

    private static volatile Provider provider;

    private WaterClassRegistry() {}

    /** Sets the provider, replacing any earlier one. */
    public static void register(Provider p) {
        provider = p;
    }

    /** The column at (x, z), or {@link WaterColumn#UNKNOWN} without a provider or answer. */
    public static WaterColumn at(int x, int z) {
        Provider p = provider;
        WaterColumn c = p == null ? null : p.at(x, z);
        return c == null ? WaterColumn.UNKNOWN : c;
    }
}
