package com.ibm.vida.vizbundles.extensions.decorations.lines;

import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;

/**
 * The handle drawn at one end of a base line to drag it.
 * Properties: "positionType" (begin), "selected", "highlighted".
 */
public class Grabber {

	private final GrabberPositionType positionType;
	private final boolean selected;
	private final boolean highlighted;

	public Grabber(DecorationProperties _properties) {
		// CompositeBaseLineRenderer puts BEGIN and END on opposite sides of the plot area.
		positionType = _properties.getEnum(GrabberPositionType.class, "positionType", GrabberPositionType.BEGIN);
		selected = _properties.getBoolean("selected", false);
		highlighted = _properties.getBoolean("highlighted", false);
	}

	public GrabberPositionType getPositionType() {
		return positionType;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
}
