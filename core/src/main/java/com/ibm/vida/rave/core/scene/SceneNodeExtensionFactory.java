package com.ibm.vida.rave.core.scene;

/**
 * Extends the scene nodes of a namespace, usually by wrapping their extensions (registered with
 * {@link com.ibm.vida.rave.core.Configuration#addSceneNodeExtensionFactory(String, SceneNodeExtensionFactory, int)}).
 */
public interface SceneNodeExtensionFactory {

	/**
	 * @param node the node to extend
	 * @param context the node it is placed under (its parent, if no other is given)
	 */
	void extend(SceneNode node, SceneNode context);
}
