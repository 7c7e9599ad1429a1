/*
 * Stand-in (stubs/) for the rendering-service host API type IRSVisualizationImage: the result of
 * an "image" render, sent to IRSRenderNotification.complete("visualizationImage", image).
 */
package com.ibm.vipr.renderingservice.api;

import java.util.List;

public interface IRSVisualizationImage {

	/** @return the rendered image (as the renderer's image service produced it) */
	Object getImageData();

	/** @return the image map of the rendered items */
	List<IRSImageMapEntry> getImageMap();
}
