package com.ibm.vida.rave.core.scene;

/**
 * Creates an image of a scene (registered per namespace with
 * {@link com.ibm.vida.rave.core.Configuration#setImageFactory(String, ImageFactory)}).
 */
public interface ImageFactory {

	/**
	 * @param node a node of the scene to draw
	 * @param callback told the image once it is ready
	 */
	void create(SceneNode node, ImageCreatedCallback callback);
}
