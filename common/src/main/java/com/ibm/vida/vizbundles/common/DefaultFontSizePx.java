/*
 * Default font size shared as a constant, 10 pixels.
 */
package com.ibm.vida.vizbundles.common;

public class DefaultFontSizePx {
    private DefaultFontSizePx() { }

    public static final double VALUE = 10.0;
}
