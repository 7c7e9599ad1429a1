/*
 * Callback run on a scene node when a registered attribute changes, receiving the new value.
 */
package com.ibm.vida.rave.render.internal.nodes;

public interface AttributeHandler {

	public void handle(Object value, AbstractSceneNode node);
	
}
