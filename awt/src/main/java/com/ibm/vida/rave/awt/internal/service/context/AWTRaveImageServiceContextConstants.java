package com.ibm.vida.rave.awt.internal.service.context;

/**
 * Namespace for normal AWT Graphics2D drawing.
 */
public final class AWTRaveImageServiceContextConstants {

	/**
	 * Namespace key under which the AWT factories and query engine are registered in each
	 * context's configuration.
	 */
	public static final String AWT = "awt";

	private AWTRaveImageServiceContextConstants() {
	}
}
