/*
 * Stand-in (stubs/) for the rendering-service host API type CatEncodingEntry: an
 * IRSCatEncodingEntry value.
 */
package com.ibm.vipr.renderingservice.util;

import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.data.IRSDataNode;

public class CatEncodingEntry implements IRSCatEncodingEntry {

	private final String caption;
	private final IRSColor color;
	private final String shape;

	/**
	 * @param _shape the swatch's symbol shape, or null for the default
	 * @param _selected whether the entry is drawn as selected (in full colour)
	 * @param _highlighted whether the entry is drawn highlighted
	 * @param _ref the data node the entry stands for (tuple, data item, slot ...), or null
	 */
	public CatEncodingEntry(final String _caption, final IRSColor _color, final String _shape, final boolean _selected,
			final boolean _highlighted, final IRSDataNode _ref) {
		caption = _caption;
		color = _color;
		shape = _shape;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public IRSColor getColor() {
		return color;
	}

	@Override
	public String getShape() {
		return shape;
	}

	@Override
	public String toString() {
		return caption + "=" + color;
	}
}
