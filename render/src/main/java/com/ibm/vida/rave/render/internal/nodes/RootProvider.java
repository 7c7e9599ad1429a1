/*
 * Contract for an object that supplies a scene root and its cache manager, produces an image that
 * it hands back through a callback, and can be disposed.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.scene.ImageCreatedCallback;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.cache.SceneNodeCacheManager;

public interface RootProvider {

	SceneNode getRoot();
	
	public SceneNodeCacheManager getCacheManager();
	public void createImage(ImageCreatedCallback callback);
	public void dispose();
}
