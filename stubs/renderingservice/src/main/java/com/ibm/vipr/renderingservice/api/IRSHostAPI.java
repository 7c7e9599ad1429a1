/*
 * Stand-in (stubs/) for the rendering-service host API type IRSHostAPI: the calls a renderer
 * makes to its host.
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSHostAPI {

	/**
	 * Tells the host about something that happened while rendering.
	 * @param _id identifies the kind of notification (e.g. "decoration_render")
	 */
	void notify(RSSeverity _severity, String _id, String _message, Object _data);
}
