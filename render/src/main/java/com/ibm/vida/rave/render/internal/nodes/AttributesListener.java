/*
 * Routes attribute-change notifications to handlers keyed by attribute name. Unnamed or
 * unregistered changes are ignored, and only the new value and target node reach the handler.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.render.internal.query.SceneNodeNotificationListener;

/**
 * notified of changes to attributes
 */
public class AttributesListener implements SceneNodeNotificationListener {

	/**
	 * Starts empty and the constructor adds nothing, so handlers must be put into this map before
	 * updates arrive.
	 */
	OMap<String, AttributeHandler> handlers = new OMap<String, AttributeHandler>();

	public AttributesListener() {
	}
	
	public void afterUpdate(final int type, final int subType, final String name, final Object value, final Object oldValue, final AbstractSceneNode target) {
		
		if (name!=null) {
			AttributeHandler handler = handlers.get(name);
			if (handler!=null) {
				handler.handle(value, target);
			}
		}
	}
}
