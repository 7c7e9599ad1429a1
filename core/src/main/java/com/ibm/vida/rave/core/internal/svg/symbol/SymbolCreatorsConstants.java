/*
 * Holds tan 30° and √3, shared by the diamond and triangle symbol size formulas.
 */
package com.ibm.vida.rave.core.internal.svg.symbol;

public interface SymbolCreatorsConstants {
    public static final double r2_svg_symbolTan30 = Math.tan(Math.PI/6);
    public static final double r2_svg_symbolSqrt3 = Math.sqrt(3);
}
