/*
 * Stand-in (stubs/) for the rendering-service host API type IRSDecorated: something the host can
 * decorate with named values (e.g. "selected", "highlighted", "markers").
 */
package com.ibm.vipr.renderingservice.data;

public interface IRSDecorated {

	/** @return the value of the named decoration, or _default if it is not set */
	Object getDecoration(String _name, Object _default);
}
