package com.ibm.vida.rave.core.internal.selector;

import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

/**
 * Evaluates CSS selector strings on scene nodes, like the DOM's querySelector, querySelectorAll and
 * matches (registered per namespace with
 * {@link com.ibm.vida.rave.core.Configuration#setQueryEngine(String, SelectionQueryEngine)}).
 */
public interface SelectionQueryEngine {

	/** @return the first node of the whole scene (document order) matching the selector, or null */
	SceneNode querySelector(String selector);

	/** @return the first descendant of the context matching the selector, or null */
	SceneNode querySelector(String selector, SceneNode context);

	/** @return the nodes of the whole scene matching the selector, in document order */
	List<SceneNode> querySelectorAll(String selector);

	/** @return the descendants of the context matching the selector, in document order */
	List<SceneNode> querySelectorAll(String selector, SceneNode context);

	/** @return whether the node matches the selector */
	boolean matches(SceneNode node, String selector);
}
