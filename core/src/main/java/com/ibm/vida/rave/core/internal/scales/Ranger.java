/*
 * Holds four values set once by the constructor in final fields: t, a, padding and outerPadding;
 * it has no behaviour of its own.
 */
package com.ibm.vida.rave.core.internal.scales;

import java.util.List;

public class Ranger {

    public final String t;
    public final List<Object> a;
    public final double padding;
    public final double outerPadding;

    public Ranger(final String t, final List<Object> a, final double padding, final double outerPadding) {
        this.t = t;
        this.a = a;
        this.padding = padding;
        this.outerPadding = outerPadding;
    }

}
