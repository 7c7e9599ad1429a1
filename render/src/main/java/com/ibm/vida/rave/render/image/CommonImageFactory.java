package com.ibm.vida.rave.render.image;

import com.ibm.vida.rave.core.scene.ImageCreatedCallback;
import com.ibm.vida.rave.core.scene.ImageFactory;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.RendererConfiguration;
import com.ibm.vida.rave.render.internal.nodes.RootProvider;

public class CommonImageFactory implements ImageFactory {

	/**
	 * Create an image through the root provider of the node, if there is one
	 */
	@Override
	public void create(SceneNode node,
			ImageCreatedCallback callback) {
		
		// Only the provider whose root shares this node's owner can create the image. If none
		// matches, nothing is created and the callback is not called from here.
		RootProvider rp = RendererConfiguration.INSTANCE.getRootProviderForNode(node);
		if (rp!=null) {
			rp.createImage(callback);
		}
	}

}
