/*
 * Holds a linear gradient's start point (x1, y1) and end point (x2, y2) in final fields, and
 * reports its type as StyleTypes.LINEAR_GRADIENT.
 */
package com.ibm.vida.rave.render.internal.style;

public class LinearGradientFillStyle extends GradientFillStyle {

    public final double x1;
    public final double y1;
    public final double x2;
    public final double y2;

    LinearGradientFillStyle(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

	public int getType() {
		return StyleTypes.LINEAR_GRADIENT;
	}

}
