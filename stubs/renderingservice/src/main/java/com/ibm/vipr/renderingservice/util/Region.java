/*
 * Stand-in (stubs/) for the rendering-service host API type Region: a named part of a rendered
 * visualization, the data slots it shows, and the view-port bounds it covers.
 */
package com.ibm.vipr.renderingservice.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Region {

	private final String name;
	private final List<String> slots;
	private Bounds bounds = new Bounds(0, 0, 0, 0);

	public Region(final String _name, final List<String> _slots) {
		name = _name;
		slots = _slots == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(_slots));
	}

	public String getName() {
		return name;
	}

	/** @return the names of the data slots shown in the region */
	public List<String> getSlots() {
		return slots;
	}

	/** @return the bounds of the region, in view-port pixels (empty until set) */
	public Bounds getBounds() {
		return bounds;
	}

	public void setBounds(final Bounds _bounds) {
		bounds = _bounds;
	}
}
