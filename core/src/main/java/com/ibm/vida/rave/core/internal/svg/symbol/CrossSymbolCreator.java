package com.ibm.vida.rave.core.internal.svg.symbol;

import com.ibm.vida.rave.core.svg.SymbolCreator;

/**
 * area of cross: five squares of side 2 * r
 *     5 * (2 * r)2 = area
 *     20 * r * r = area
 *     r = sqrt(area / 5) / 2
 */
public class CrossSymbolCreator implements SymbolCreator {
    /**
     * @see com.ibm.vida.rave.core.svg.SymbolCreator#create(double)
     */
    public String create(double size) {
        // For size 80, r = sqrt(16)/2 = 2, so the arms reach ±6 and are 4 wide. The outline runs
        // through twelve corners.
        double r = Math.sqrt((size / 5)) /2;
        double r3 = r * 3;
        String a = "M"+(-r3)+","+(-r)+"H"+(-r)+"V"+(-r3)+"H"+r+"V"+(-r);
        String b ="H"+r3+"V"+r+"H"+r+"V"+r3+"H"+(-r)+"V"+r+"H"+(-r3)+"Z";
        return a+b;
    }
}
