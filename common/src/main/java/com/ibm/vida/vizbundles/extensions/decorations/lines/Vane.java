package com.ibm.vida.vizbundles.extensions.decorations.lines;

import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.property.LengthUnit;

/**
 * The label box drawn at the axis end of a base line.
 * Properties: "caption", "fillColor" (null: white), "strokeColor" (null: no border),
 * "shape" (rect), "size" (the box width; 0: fitted to the caption), "font".
 */
public class Vane {

	/**
	 * All fields are read once in the constructor, so a Vane does not follow later changes to its
	 * properties.
	 */
	private final String caption;
	private final IRSColor fillColor;
	private final IRSColor strokeColor;
	private final VaneShape shape;
	private final Length size;
	private final Font font;

	public Vane(DecorationProperties _properties) {
		// Null when no caption is given.
		caption = _properties.getString("caption", null);
		// Null when unset; per the class doc, a missing fill is drawn white.
		fillColor = _properties.getColor("fillColor", null);
		// Null when unset, which per the class doc means no border.
		strokeColor = _properties.getColor("strokeColor", null);
		shape = _properties.getEnum(VaneShape.class, "shape", VaneShape.RECT);
		// A width of 0 px means the box is fitted to the caption, so leaving "size" out fits the
		// box.
		size = _properties.getLength("size", new Length(0, LengthUnit.Pixel));
		font = _properties.getFont("font");
	}

	public String getCaption() {
		return caption;
	}

	public IRSColor getFillColor() {
		return fillColor;
	}

	public IRSColor getStrokeColor() {
		return strokeColor;
	}

	public VaneShape getShape() {
		return shape;
	}

	public Length getSize() {
		return size;
	}

	public Font getFont() {
		return font;
	}
}
