/*
 * Scales for the X, Y, X2 and Y2 axes, plus invert returning another IScales.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

public interface IScales {

    Scale getXScale();

    Scale getYScale();

    Scale getX2Scale();

    Scale getY2Scale();

    IScales invert();
}
