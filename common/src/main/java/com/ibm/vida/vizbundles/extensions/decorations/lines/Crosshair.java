package com.ibm.vida.vizbundles.extensions.decorations.lines;

import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;
import com.ibm.vida.vizbundles.extensions.decorations.markers.FreeMarkerPositionTypes;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.property.LengthUnit;

/**
 * A symbol on a base line, placed along it by a static position: a fraction of the plot area
 * (STATIC_PCT) or pixels from its start (STATIC_POS).
 * Properties: "position" (0.5), "positionType" (static_pct), "shape" (cross; null for none),
 * "shapeSize" (10px), "selected", "highlighted".
 */
public class Crosshair {

	private final double position;
	private final FreeMarkerPositionTypes positionType;
	private final CrosshairShape shape;
	private final Length shapeSize;
	private final boolean selected;
	private final boolean highlighted;

	public Crosshair(DecorationProperties _properties) {
		// The defaults 0.5 and STATIC_PCT put the symbol in the middle of the plot area.
		position = _properties.getDouble("position", 0.5);
		positionType = _properties.getEnum(FreeMarkerPositionTypes.class, "positionType", FreeMarkerPositionTypes.STATIC_PCT);
		// A "shape" given as null means no symbol. Only an absent key gives the cross.
		shape = _properties.getEnum(CrosshairShape.class, "shape", CrosshairShape.CROSS);
		// A plain number is taken as pixels.
		shapeSize = _properties.getLength("shapeSize", new Length(10, LengthUnit.Pixel));
		selected = _properties.getBoolean("selected", false);
		highlighted = _properties.getBoolean("highlighted", false);
	}

	public double getPosition() {
		return position;
	}

	public FreeMarkerPositionTypes getPositionType() {
		return positionType;
	}

	/** @return the symbol, or null for none */
	public CrosshairShape getShape() {
		return shape;
	}

	/** @return the width of the symbol */
	public Length getShapeSize() {
		return shapeSize;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
}
