package com.ibm.vida.vizbundles.extensions.decorations.markers;

import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;

import java.util.Map;

/**
 * A marker placed on the canvas, independent of the data.
 * Properties (besides AbstractMarker's): "position" ([x, y] or {x, y}; none: the marker is not
 * drawn), "positionType" (static_pos: pixels; static_pct: fractions of the canvas).
 */
public class FreeMarker extends AbstractMarker {

	private final IPoint position;
	private final FreeMarkerPositionTypes positionType;

	public FreeMarker(Map<String, ?> _properties) {
		this(new DecorationProperties(_properties));
	}

	private FreeMarker(DecorationProperties _properties) {
		super(_properties);
		// Stays null when absent, unlike DataMarker, which substitutes an empty array. A null
		// position is not drawn.
		position = _properties.getPoint("position");
		// Defaults to pixels. STATIC_PCT reads x and y as 0..1 fractions of the canvas.
		positionType = _properties.getEnum(FreeMarkerPositionTypes.class, "positionType", FreeMarkerPositionTypes.STATIC_POS);
	}

	/** @return the position, or null for none */
	public IPoint getPosition() {
		return position;
	}

	public FreeMarkerPositionTypes getPositionType() {
		return positionType;
	}
}
