package com.ibm.vida.rave.ext.legend;

import com.ibm.rave.codegenerator.annotations.JsonObject;

/**
 * Describes the look of a legend's truncation indicator.
 * <p>
 * This class acts as essentially a struct to be populated with appropriate settings; all of the properties of this
 * class are publicly accessible.
 */
@JsonObject
public class LegendTruncationIndicator {

    /**
     * The shape to represent the truncation indicator.
     */
    public Object shape;

    /**
     * The size for the indicator shape.
     */
    public Object shapeSize;

    /**
     * The fill color for the indicator shape.
     */
    public Object shapeColor;

    /**
     * The border color for the indicator shape.
     */
    public Object shapeBorderColor;

    /**
     * The text to use for the indicator label.
     */
    public String text;
}
