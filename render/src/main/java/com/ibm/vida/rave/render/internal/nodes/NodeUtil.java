/*
 * Finds a node by id through the cache manager of the context's root provider, and returns it only
 * if its draw type is one of expectedTypes. A null id, a missing provider or cache manager, no
 * match, or a type not in the list all give null.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.RendererConfiguration;
import com.ibm.vida.rave.render.internal.nodes.cache.SceneNodeCacheManager;

public final class NodeUtil {

	public static SceneNode findSceneNode(SceneNode context, String id, int[] expectedTypes) {
	
		RootProvider rootProvider = RendererConfiguration.INSTANCE.getRootProviderForNode(context);

		if (id != null && rootProvider != null) {
			SceneNodeCacheManager cm = rootProvider.getCacheManager();
			if (cm != null) {
				// look up element nodes by id
				SceneNode match = cm.matchId(1000, id, rootProvider.getRoot());
				if (match != null) {
					for (int expectedType : expectedTypes) {			
						if (match.getDrawType() == expectedType) {
							return match;
						}
					}
				}
			}
		}
		return null; 
	}
}
