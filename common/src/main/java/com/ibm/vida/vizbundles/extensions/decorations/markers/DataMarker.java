package com.ibm.vida.vizbundles.extensions.decorations.markers;

import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;

import java.util.Map;

/**
 * A marker placed at a position in the chart's data: the chart's decorations data reads it,
 * e.g. as [category index, value].
 * Properties (besides AbstractMarker's): "position" (none: the marker is not drawn).
 */
public class DataMarker extends AbstractMarker {

	private final int[] position;

	public DataMarker(Map<String, ?> _properties) {
		this(new DecorationProperties(_properties));
	}

	/**
	 * Private, so the public map constructor is the only way to create one.
	 */
	private DataMarker(DecorationProperties _properties) {
		super(_properties);
		int[] given = _properties.getInts("position");
		// A missing position becomes an empty array rather than null. Callers test its length; per
		// the class doc, such a marker is not drawn.
		position = given != null ? given : new int[0];
	}

	public int[] getPosition() {
		return position;
	}
}
