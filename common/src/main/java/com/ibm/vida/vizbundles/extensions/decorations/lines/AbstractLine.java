package com.ibm.vida.vizbundles.extensions.decorations.lines;

import com.ibm.vida.vizbundles.extensions.decorations.AbstractDecoration;
import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;
import com.ibm.vida.vizbundles.extensions.decorations.Orientation;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.property.LengthUnit;
import com.ibm.vipr.renderingservice.util.ColorUtil;

/**
 * A line drawn over a chart, with its stroke and caption.
 * Properties (besides AbstractDecoration's): "color" (black), "lineWidth" (1px), "lineCap" (butt),
 * "dashStyle" (dash and gap lengths, none), "captionOrientation" (horizontal), "fontColor".
 */
public abstract class AbstractLine extends AbstractDecoration {

	private final IRSColor color;
	private final Length lineWidth;
	private final String lineCap;
	private final int[] dashStyle;
	private final Orientation captionOrientation;
	private final IRSColor fontColor;

	protected AbstractLine(DecorationProperties _properties) {
		super(_properties);
		// Text is parsed as a colour. An absent or null value gives black.
		color = _properties.getColor("color", ColorUtil.Named.black.color);
		// A plain number is taken as pixels, so 2 gives a 2px stroke.
		lineWidth = _properties.getLength("lineWidth", new Length(1, LengthUnit.Pixel));
		// A key mapped to null gives null rather than "butt".
		lineCap = _properties.getString("lineCap", "butt");
		// Numbers are rounded, so [4.6, 2] gives [5, 2]. Absent gives null, a solid line. An empty
		// list gives an empty array.
		dashStyle = _properties.getInts("dashStyle");
		// Text that names no orientation throws, so construction fails.
		captionOrientation = _properties.getEnum(Orientation.class, "captionOrientation", Orientation.HORIZONTAL);
		fontColor = _properties.getColor("fontColor", null);
	}

	public IRSColor getColor() {
		return color;
	}

	public Length getLineWidth() {
		return lineWidth;
	}

	/** @return the CSS stroke-linecap */
	public String getLineCap() {
		return lineCap;
	}

	/** @return the CSS stroke-dasharray lengths in pixels, or null for a solid line */
	public int[] getDashStyle() {
		// This returns the held array itself, so changing it changes this line.
		return dashStyle;
	}

	public Orientation getCaptionOrientation() {
		return captionOrientation;
	}

	/** @return the caption's colour, or null for the default */
	public IRSColor getFontColor() {
		return fontColor;
	}
}
