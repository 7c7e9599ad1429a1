package com.ibm.vida.rave.core.internal.svg.symbol;

import com.ibm.vida.rave.core.svg.SymbolCreator;

/**
 * area of circle : p * r * r
 * r = sqrt(area / p);
 */
public class CircleSymbolCreator implements SymbolCreator {
    /**
     * @see com.ibm.vida.rave.core.svg.SymbolCreator#create(double)
     */
    public String create(double size) {
        // Size is the area, so a size of 100π gives r=10. The path is two half-circle arcs, from
        // (0,r) to (0,-r) and back. A negative size gives NaN.
        double r = Math.sqrt(size / Math.PI);
        String sr = r+"";
        String nsr= "-"+r;
        return "M0,"+sr+"A"+sr+","+sr+" 0 1,1 0,"+nsr+"A"+sr+","+sr+" 0 1,1 0,"+sr+"Z";
    }

}
