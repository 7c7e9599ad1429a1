/*
 * Immutable holder of four doubles, l, t, r and b, set once by the constructor and read directly.
 */
package com.ibm.vida.vizbundles.common;

public class Rect {
    public final double l;
    public final double t;
    public final double r;
    public final double b;

    public Rect(final double _l, final double _t, final double _r, final double _b) {
        l = _l;
        t = _t;
        r = _r;
        b = _b;
    }
}
