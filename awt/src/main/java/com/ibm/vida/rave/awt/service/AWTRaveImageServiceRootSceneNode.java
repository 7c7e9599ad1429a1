/*
 * Fixed-size root node of the offscreen scene, named by the provider's id.
 */
package com.ibm.vida.rave.awt.service;

import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.render.internal.nodes.RootSceneItem;

final class AWTRaveImageServiceRootSceneNode extends RootSceneItem {

	private final AWTRaveImageServiceRootProvider rootProvider;

	/**
	 * @param rootProvider
	 */
	AWTRaveImageServiceRootSceneNode(AWTRaveImageServiceRootProvider rootProvider) {
		super("awt", null);
		this.rootProvider = rootProvider;
	}

	@Override
	public String getName() {
		return rootProvider.getId();
	}

	/**
	 * All three bounds methods ignore the node's content and span the provider's width and height
	 * from the origin; a 400 by 300 provider gives RaveRect(0,0,400,300).
	 */
	@Override
	public NodeRect getBoundingClientRect() {
		return new NodeRect(0, rootProvider.getWidth(), rootProvider.getHeight(), 0, rootProvider.getWidth(), rootProvider.getHeight());
	}

	@Override
	public RaveRect getBBox() {
		return new RaveRect(0,0,rootProvider.getWidth(), rootProvider.getHeight());
	}

	@Override
	public RaveRect calculateBBox() {
		return new RaveRect(0,0,rootProvider.getWidth(), rootProvider.getHeight());
	}

}
