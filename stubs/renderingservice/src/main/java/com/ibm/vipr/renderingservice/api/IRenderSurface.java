/*
 * Stand-in (stubs/) for the rendering-service host API type IRenderSurface: where a renderer
 * draws: its size, and for the "client" format the host's container (a java.awt.Container).
 */
package com.ibm.vipr.renderingservice.api;

public interface IRenderSurface {

	int getWidth();

	int getHeight();

	/** @return the host's container to draw in ("client" format); null for "image" */
	Object getSurface();
}
