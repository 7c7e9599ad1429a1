/*
 * Numeric CSS length paired with its unit, printed as the number followed by the unit's suffix.
 */
package com.ibm.vida.rave.core.css;

public final class CSSSize {
    // a pure number has no unit
    public final CSSUnit unit;
    public final double value;
    public CSSSize(double value, CSSUnit unit) {
        this.value = value;
        this.unit = unit;
    }
    @Override
    public String toString() {
        // Concatenating a double keeps the decimal, so value 12 with UNIT_PX prints 12.0px.
        return value + unit.toString();
    }
}
