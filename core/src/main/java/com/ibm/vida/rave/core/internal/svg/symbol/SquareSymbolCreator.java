package com.ibm.vida.rave.core.internal.svg.symbol;

import com.ibm.vida.rave.core.svg.SymbolCreator;

/**
 * a = 4 * r * r;
 * 4 * r * r = a
 * r * r = a / 4
 * r = sqrt(a) / 2
 * 
 */
public class SquareSymbolCreator implements SymbolCreator {
    /**
     * @see com.ibm.vida.rave.core.svg.SymbolCreator#create(double)
     */
    public String create(double size) {
       // For size 16, r=2, giving a square from -2 to 2 with side 4 and area 16.
       double r = Math.sqrt(size) / 2;
       String sr = r+"";
       String nsr = "-"+r;
       return "M"+nsr+","+nsr+"L"+sr+","+nsr+" "+sr+","+sr+" "+nsr+","+sr+"Z";
    }
}
