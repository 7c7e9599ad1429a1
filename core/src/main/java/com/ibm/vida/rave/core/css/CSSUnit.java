package com.ibm.vida.rave.core.css;

/**
 * Fixed set of CSS units, each pairing a printed suffix with an integer type code. The private
 * constructor limits instances to the constants declared here, so a unit can be compared by
 * identity or by its type code.
 */
public final class CSSUnit {

    private CSSUnit(String name, int type){
        this.name = name;
        this.type = type;
    }

    /**
     * These codes, 0 through 8, are the values stored in each unit's type field.
     */
    public static final int PX = 0;
    public static final int EM = 1;
    public static final int PERCENT = 2;
    public static final int IN = 3;
    public static final int CM = 4;
    public static final int MM = 5;
    public static final int PT = 6;
    public static final int PC = 7;
    
    // unitless values are written without a suffix
    public static final int NONE = 8;
    
    /**
     * Suffix appended after the number when a size is printed.
     */
    public final String name;
    public final int type;
    
    public static final CSSUnit UNIT_PX = new CSSUnit("px",PX);
    public static final CSSUnit UNIT_EM = new CSSUnit("em",EM);
    public static final CSSUnit UNIT_PERCENT = new CSSUnit("%",PERCENT);
    public static final CSSUnit UNIT_IN = new CSSUnit("in",IN);
    public static final CSSUnit UNIT_CM = new CSSUnit("cm",CM);
    public static final CSSUnit UNIT_MM = new CSSUnit("mm",MM);
    public static final CSSUnit UNIT_PT = new CSSUnit("pt",PT);
    public static final CSSUnit UNIT_PC = new CSSUnit("pc",PC);
    /**
     * The empty suffix makes a unitless value print as the bare number through CSSSize.toString.
     */
    public static final CSSUnit UNIT_LESS = new CSSUnit("",NONE);
    
    @Override
    public String toString(){
        return this.name;
    }
}
