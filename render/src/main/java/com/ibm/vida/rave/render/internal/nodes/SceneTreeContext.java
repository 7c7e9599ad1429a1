package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.render.AbstractRenderer;
import com.ibm.vida.rave.render.internal.nodes.cache.SceneNodeCacheManager;

/**
 * Holds the context for the scene tree.
 */
public interface SceneTreeContext
{

	/**
	 * Gives scene nodes the renderer and the node cache manager.
	 */
	AbstractRenderer getRenderer();

	SceneNodeCacheManager getCacheManager();
}
