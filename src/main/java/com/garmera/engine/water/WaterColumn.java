package com.garmera.engine.water;

/**
 * What the engine knows about one (x, z) column: whether it is water, the class of its body and
 * its distance to the shore in blocks (7 = open water).
 */
public record WaterColumn(boolean water, WaterClass waterClass, int shoreDistance) {

    /** Not water, or not classified. */
    public static final WaterColumn UNKNOWN = new WaterColumn(false, WaterClass.PUDDLE, 7);
}
