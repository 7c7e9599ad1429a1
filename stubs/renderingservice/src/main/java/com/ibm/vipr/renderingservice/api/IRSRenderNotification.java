/*
 * Stand-in (stubs/) for the rendering-service host API type IRSRenderNotification: how a renderer
 * reports the end of a render to its host.
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSRenderNotification {

	/** The render is complete. */
	void complete();

	/**
	 * The render is complete, with a result: e.g. ("visualizationImage", an IRSVisualizationImage)
	 * or ("no data", null).
	 */
	void complete(String _id, Object _data);

	/** The render failed for a known reason. */
	void fail(String _id, String _message, Object _data);

	/** The render failed with an error. */
	void error(Throwable _error);
}
