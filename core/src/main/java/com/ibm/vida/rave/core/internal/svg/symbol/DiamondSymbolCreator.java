package com.ibm.vida.rave.core.internal.svg.symbol;

import com.ibm.vida.rave.core.svg.SymbolCreator;

/**
 * a = 2 * ry * rx
 * tan30 = rx / ry
 * a = (2 * ry * ry * tan30);
 * ry = sqrt(a / (2 * tan30))
 */
public class DiamondSymbolCreator implements SymbolCreator {
    /**
     * @see com.ibm.vida.rave.core.svg.SymbolCreator#create(double)
     */
    public String create(double size) {
        // The diamond is 2ry tall and 2rx wide, so its area is 2·rx·ry. For size ≈115.47, ry=10
        // and rx≈5.77.
        double ry = Math.sqrt((size/( 2 * SymbolCreatorsConstants.r2_svg_symbolTan30)));
        double rx = ry * SymbolCreatorsConstants.r2_svg_symbolTan30;
        String sry = ry+"";
        String nsry = "-"+ry;
        String srx = rx+"";
        String nsrx = "-"+rx;
        return "M0,"+nsry+"L"+srx+",0 0,"+sry+" "+nsrx+",0Z";
    }
}
