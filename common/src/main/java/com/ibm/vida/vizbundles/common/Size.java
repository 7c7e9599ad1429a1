/*
 * Immutable pair of doubles, w and h, set by the constructor.
 */
package com.ibm.vida.vizbundles.common;

public class Size {
    public final double w;
    public final double h;

    public Size(final double _w, final double _h) {
        w = _w;
        h = _h;
    }
}
