package com.ibm.vida.vizbundles.extensions.decorations.markers;

import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;

import java.util.Map;

/** A marker on the data point it decorates (the point's "markers" decoration). */
public class DataPointMarker extends AbstractMarker {

	/**
	 * Has no position of its own and is drawn on the data point it decorates.
	 */
	public DataPointMarker(Map<String, ?> _properties) {
		super(new DecorationProperties(_properties));
	}
}
