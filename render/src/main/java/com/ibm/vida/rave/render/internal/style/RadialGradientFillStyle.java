/*
 * Radial gradient fill whose values cx, cy, r, fx and fy are fixed at construction and read as
 * public fields; stops come through GradientFillStyle.
 */
package com.ibm.vida.rave.render.internal.style;

public class RadialGradientFillStyle extends GradientFillStyle {

    public final double cx;
    public final double cy;
    public final double r;
    public final double fx;
    public final double fy;

    RadialGradientFillStyle(double cx, double cy, double r, double fx, double fy) {
        this.cx = cx;
        this.cy = cy;
        this.r = r;
        this.fx = fx;
        this.fy = fy;
    }

	public int getType() {
		return StyleTypes.RADIAL_GRADIENT;
	}

}
