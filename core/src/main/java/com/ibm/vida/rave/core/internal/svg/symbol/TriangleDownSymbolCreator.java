/*
 * Builds an SVG path for a downward-pointing equilateral triangle centred on the origin whose area
 * equals size. Because y grows downward, the apex is at +ry.
 */
package com.ibm.vida.rave.core.internal.svg.symbol;

import com.ibm.vida.rave.core.svg.SymbolCreator;

public class TriangleDownSymbolCreator implements SymbolCreator {
    /**
     * @see com.ibm.vida.rave.core.svg.SymbolCreator#create(double)
     */
    public String create(double size) {
        // Area = 2·rx·ry = rx²·√3. For example, size 1.732 gives rx = 1 and ry = 0.866.
        double rx = Math.sqrt(size / SymbolCreatorsConstants.r2_svg_symbolSqrt3);
        double ry = rx * SymbolCreatorsConstants.r2_svg_symbolSqrt3 / 2;
        String srx = rx+"";
        String nsrx = "-"+rx;
        String sry = ry+"";
        String nsry = "-"+ry;
        return "M0,"+sry+"L"+srx+","+nsry+" "+nsrx+","+nsry+"Z";
    }
}
