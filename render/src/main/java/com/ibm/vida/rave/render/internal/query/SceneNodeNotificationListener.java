package com.ibm.vida.rave.render.internal.query;

import com.ibm.vida.rave.render.internal.nodes.AbstractSceneNode;

/**
 * Notified by a scene node after it has changed.
 */
public interface SceneNodeNotificationListener {

	/**
	 * Called after a node has changed.
	 * 
	 * @param type
	 *            the kind of change: 1000 a value was set, 1001 something was added, 1002 something was removed
	 * @param subType
	 *            what changed: 2000 an attribute, 2001 a class, 2003 the html, 2004 the text, 3000 the node
	 *            itself (added to or removed from the tree)
	 * @param name
	 *            the name of the attribute (or "class", "html", "text"), null for a change of the tree
	 * @param value
	 *            the new value, null if removed
	 * @param oldValue
	 *            the previous value, null if none
	 * @param target
	 *            the node that changed
	 */
	void afterUpdate(int type, int subType, String name, Object value, Object oldValue, AbstractSceneNode target);
}
