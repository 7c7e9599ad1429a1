/*
 * Top of a scene tree. It acts as the tree context for itself, so nodes below can reach the
 * renderer and cache manager stored here. Both are set from outside and start as null.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;
import com.ibm.vida.rave.render.internal.RendererConfiguration;
import com.ibm.vida.rave.render.internal.nodes.cache.SceneNodeCacheManager;

public class RootSceneItem extends GroupSceneItem implements SceneTreeContext {
	@SwiftWeak(value = false)
	private AbstractRenderer renderer;

	private SceneNodeCacheManager cacheManager;
	
	public RootSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
		// Registers this node as the tree's context as soon as it is built.
		setSceneTreeContext(this);
	}

	@Override
	public String getName() {
		return "root";
	}

	public void dispose() {
		// Removes the root provider that RendererConfiguration holds for this node's owner.
		RendererConfiguration.INSTANCE.removeRootProviderForNode(this.getOwner());
	}

	@Override
	public int getDrawType() {
		return -1;
	}

	@Override
	// root always intersects with all.
	public boolean intersects(RectStruct rect) {
		// The root accepts every rectangle, so a hit test never stops at the root.
		return true;
	}

	final public AbstractRenderer getRenderer() {
		return this.renderer;
	}
	
	final public void setRenderer(AbstractRenderer renderer) {
		this.renderer = renderer;
	}
	
	final public SceneNodeCacheManager getCacheManager() {
		return cacheManager;
	}
	
	final public void setCacheManager(SceneNodeCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
	
}
