package com.ibm.vida.rave.core.internal.util;

import com.ibm.vida.rave.core.Configuration;
import com.ibm.vida.rave.core.internal.selector.SelectionQueryEngine;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * Finds the selection query engine for a scene node.
 */
public final class QueryUtil {

	private QueryUtil() {
	}

	/**
	 * Returns the query engine registered for the namespace of the node, or the default engine (the one
	 * registered for no namespace) when the node is null or its namespace has none.
	 *
	 * @param node a scene node, or null
	 * @return the query engine
	 */
	public static SelectionQueryEngine getQueryEngine(final SceneNode node) {
		SelectionQueryEngine engine = null;
		if (node != null) {
			engine = Configuration.INSTANCE.getQueryEngine(node.getNamespaceURI());
		}
		// The engine registered for null is used both for a null node and for a namespace without
		// an engine of its own.
		return engine != null ? engine : Configuration.INSTANCE.getQueryEngine(null);
	}
}
