/*
 * Static helpers that build a Canvas of the given size and dispose the rendering context passed
 * in.
 */
package com.ibm.vida.rave.core.graphicUtils;

import com.ibm.vida.rave.core.nativeImpl.graphicUtils.RenderingContext;

public class GraphicContextFactory {
	public static Canvas create(double width, double height) {
		return new Canvas(width, height);
	}

	public static void dispose(RenderingContext c) {
		c.dispose();
	}
}
