package com.ibm.vida.rave.render.internal.style;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.RGB;

/**
 * This class represents a gradient stop. It provides information on the color
 * (stop color) and offset (stop offset) for a gradient stop.
 */
public class GradientStop {

    /**
     * Not final, because GradientFillStyle rewrites it when stops arrive out of order.
     */
    private double offset;
    private final RGB color;
    private final double opacity;

    /**
     * Creates a new gradient stop with the given offset, color and opacity.
     * 
     * @param offset
     *            the offset of the stop. Values outside the range 0.0 .. 1.0
     *            are fixed to the range by having values .lt. 0.0 set to 0.0
     *            and values .gt. 1.0 set to 1.0.
     * @param color
     *            the color of the stop.
     * @param opacity
     *            the opacity of the stop.
     */
    GradientStop(double offset, RGB color, double opacity) {
        this.offset = fix(offset);
        this.color = color;
        this.opacity = fix(opacity);
    }

    /**
     * Calculates the color from the given stop color and stop opacity values.
     * 
     * @return the calculated color for this gradient stop
     */
    public RGB calculateColor() {
        // The stop alpha is the colour alpha times the stop opacity, e.g. 0.5 × 0.4 = 0.2. The
        // colour must be non-null.
        double opacity = color.getA() * getOpacity();
        return Rave.rgb("rgba(" + color.getR() + "," + color.getG() + "," + color.getB() + "," + (opacity) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

    // Make sure value is in range 0..1
    private double fix(double number) {
        // Clamps, e.g. -0.2 becomes 0 and 1.5 becomes 1. NaN is returned unchanged, since Math.max
        // and Math.min propagate it.
        return Math.min(Math.max(number, 0), 1);
    }

    /**
     * Returns the offset of the stop.
     * 
     * @return the offset of the stop
     * 
     * @see #setOffset(double)
     */
    public final double getOffset() {
        return offset;
    }

    /**
     * Sets the offset of the stop.
     * 
     * @param offset
     *            a double (0.0 .. 1.0)
     * 
     * @see #getOffset()
     */
    public final void setOffset(double offset) {
        this.offset = fix(offset);
    }

    /**
     * Returns the opacity of the stop.
     * 
     * @return the stop opacity
     */
    public final double getOpacity() {
        return opacity;
    }
}
