/*
 * Stroke style that converts its color once through Rave.rgb and stores width, opacity, miter
 * limit, join, cap and dash settings for renderers to read.
 */
package com.ibm.vida.rave.render.internal.style;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.RGB;

public final class StrokeStyle extends AbstractStyle {

    private final double width;

    private double miterLimit;
    private String lineJoin;
    private String lineCap;
    private float[] dashArray;
    private double dashOffset;
    private final RGB strokeColor;

    public StrokeStyle(Object strokeColor, double width, double opacity, double miterLimit, String lineJoin, String lineCap, float[] dashArray, double dashOffset) {
        this.setOpacity(opacity);
        this.strokeColor = Rave.rgb(strokeColor);
        this.width = width;
        this.miterLimit = miterLimit;
        this.lineJoin = lineJoin;
        this.lineCap = lineCap;
        this.dashArray = dashArray;
        this.dashOffset = dashOffset;
    }

    /**
     * Needs both opacity and width above zero; a zero width hides the stroke even at full opacity.
     */
    public boolean isVisible() {
        return super.isVisible() && (width > 0);
    }

    public final double getWidth() {
        return width;
    }

    public final String getLineCap() {
        return lineCap;
    }

    public final String getLineJoin() {
        return lineJoin;
    }

    public final double getMiterLimit() {
        return miterLimit;
    }

    public RGB getColor() {
        return strokeColor;
    }

    /**
     * Returns the stored array itself, as the constructor stores the caller's array, so changes on
     * either side reach this style.
     */
    public final float[] getDashArray() {
        return dashArray;
    }

    public final double getDashOffset() {
        return dashOffset;
    }

	public int getType() {
		return StyleTypes.STROKE;
	}
}
