/*
 * Stand-in (stubs/) for the rendering-service host API type IRSRenderInvalidation: what changed
 * since the last render.
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSRenderInvalidation {

	boolean dataChanged();

	boolean propertiesChanged();

	boolean sizeChanged();

	boolean decorationsChanged();
}
