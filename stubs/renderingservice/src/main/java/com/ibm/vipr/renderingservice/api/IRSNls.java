/*
 * Stand-in (stubs/) for the rendering-service host API type IRSNls: the renderer's translated
 * texts, by key.
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSNls {

	/** @return the text for the key, in the host's locale */
	String get(String _key);
}
