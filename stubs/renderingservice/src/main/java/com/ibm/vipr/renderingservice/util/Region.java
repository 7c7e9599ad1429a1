/*
 * Stand-in (stubs/) for the rendering-service host API type Region: a named part of a rendered
 * visualization, the data slots it shows, and the view-port bounds it covers.
 */
package com.ibm.vipr.renderingservice.util;

import java.util.List;

public class Region {

	private final Bounds bounds = new Bounds(0, 0, 0, 0);

	/** @param _slots the names of the data slots shown in the region */
	public Region(final String _name, final List<String> _slots) {
	}

	/** @return the bounds of the region, in view-port pixels (empty: the host lays out no regions here) */
	public Bounds getBounds() {
		return bounds;
	}
}
