package com.ibm.vida.vizbundles.extensions.decorations.lines;

import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;

import java.util.Map;

/**
 * A straight line across the plot area at a position of one axis (a reference line), with an
 * optional grabber, crosshair and vane.
 * Properties (besides AbstractLine's): "positionType" (data_value), "positionValue" (0), and the
 * properties of the "grabber", "crosshair" and "vane", each shown when it is given.
 */
public class BaseLine extends AbstractLine {

	private final BaseLinePositionTypes positionType;
	private final double positionValue;
	private final Grabber grabber;
	private final Crosshair crosshair;
	private final Vane vane;

	public BaseLine(Map<String, ?> _properties) {
		this(new DecorationProperties(_properties));
	}

	/**
	 * This is private so that the public map constructor wraps the properties exactly once.
	 */
	private BaseLine(DecorationProperties _properties) {
		super(_properties);
		// A "positionType" given as null yields null, not DATA_VALUE.
		positionType = _properties.getEnum(BaseLinePositionTypes.class, "positionType", BaseLinePositionTypes.DATA_VALUE);
		// This is read per the position type: with STATIC_PCT, 0.5 is half the axis' pixel range.
		positionValue = _properties.getDouble("positionValue", 0);
		// Each part exists only when its key holds a map. Absent or null hides it, and any other
		// value throws.
		DecorationProperties part = _properties.getChild("grabber");
		grabber = part != null ? new Grabber(part) : null;
		part = _properties.getChild("crosshair");
		crosshair = part != null ? new Crosshair(part) : null;
		part = _properties.getChild("vane");
		vane = part != null ? new Vane(part) : null;
	}

	public BaseLinePositionTypes getPositionType() {
		return positionType;
	}

	/** @return the position, read as getPositionType() says */
	public double getPositionValue() {
		return positionValue;
	}

	public Grabber getGrabber() {
		return grabber;
	}

	public boolean isGrabberVisible() {
		return grabber != null;
	}

	public Crosshair getCrosshair() {
		return crosshair;
	}

	public boolean isCrosshairVisible() {
		return crosshair != null;
	}

	public Vane getVane() {
		return vane;
	}

	public boolean isVaneVisible() {
		return vane != null;
	}
}
