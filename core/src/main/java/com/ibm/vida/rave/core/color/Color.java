package com.ibm.vida.rave.core.color;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;

/**
 * The base of the colour spaces (RGB, HSL, L*a*b*, HCL). Each converts to RGB, gets brighter or darker in its own
 * space, and shifts its contrast against another colour. Its string is the CSS form of its RGB colour.
 */
public abstract class Color {

    /** @return this colour in RGB */
    public abstract RGB rgb();

    /**
     * @param k how much brighter: 1 is one step
     * @return a brighter copy of this colour
     */
    public abstract Color brighter(double k);

    /**
     * @param k how much darker: 1 is one step
     * @return a darker copy of this colour
     */
    public abstract Color darker(double k);

    /** @return this colour shifted until it contrasts with itself by the default ratio (4.5) */
    public abstract Color contrastShift();

    /** @return this colour shifted until it contrasts with the given colour by the default ratio (4.5) */
    @SwiftMethodOverload(overloads = "String")
    public abstract Color contrastShift(Object color);

    /** @return this colour shifted until it contrasts with itself by the given ratio */
    public abstract Color contrastShift(double ratio);

    /** @return this colour shifted until it contrasts with the given colour by the given ratio */
    @SwiftMethodOverload(overloads = "String")
    public abstract Color contrastShift(Object color, double ratio);

    /** @return the relative luminance of this colour, 0 (black) to 1 (white) */
    public abstract double getLuminance();

    @Override
    public String toString() {
        // Every colour space prints as its RGB conversion. So an HSL or L*a*b* colour prints the
        // same string as the RGB colour it converts to.
        return rgb().toString();
    }
}
