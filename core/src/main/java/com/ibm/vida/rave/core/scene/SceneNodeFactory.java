package com.ibm.vida.rave.core.scene;

/**
 * Creates the scene nodes of a namespace (registered with
 * {@link com.ibm.vida.rave.core.Configuration#setSceneNodeFactory(String, SceneNodeFactory)}).
 */
public interface SceneNodeFactory {

	/**
	 * @param nsuri the namespace URI of the node to create
	 * @param name the local name of the node, such as "rect"
	 * @param context the node under which the new node will be placed
	 * @return the new node
	 */
	SceneNode create(String nsuri, String name, SceneNode context);
}
