package com.garmera.wind;

/**
 * A hanging-sign render state that carries its wind swing, in radians (0 = hanging still), from
 * the state extraction to the board model.
 */
public interface SignSwingHolder {
    float plunderwind$swing();

    void plunderwind$swing(float swing);
}
