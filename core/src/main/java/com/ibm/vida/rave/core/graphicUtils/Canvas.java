package com.ibm.vida.rave.core.graphicUtils;

import com.ibm.vida.rave.core.nativeImpl.graphicUtils.RenderingContext;

/**
 * A general purpose drawing surface of a given width and height, from which a rendering context can be obtained.
 */
public class Canvas {

	public double width;
	public double height;

	public Canvas(double width, double height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns a rendering context of this canvas' size.
	 * The context type and @param contextAttributes are ignored.
	 * @param string
	 */
	public RenderingContext getContext(String string, Object... contextAttributes)
	{
		// Each call returns a new context sized to the current width and height, and the arguments
		// are not used.
		return new RenderingContext(width, height);
	}

}
