package com.ibm.vida.rave.ext.layout.cloud.nativeImpl;

import java.awt.GraphicsEnvironment;

/**
 * Facts about the graphics environment the word cloud draws its words in.
 */
public final class GraphicContextUtil {

	/**
	 * Holds only static methods, so no instance is ever made.
	 */
	private GraphicContextUtil() {
	}

	/**
	 * Returns whether there is a display to show documents on (the environment is not headless). When there is, the
	 * cloud layout probes the pixel density of a canvas before sizing the one it draws words on.
	 */
	public static boolean isDocumentDefined() {
		return !GraphicsEnvironment.isHeadless();
	}
}
