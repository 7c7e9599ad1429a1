/*
 * Returns the bounding client rectangle of the given node itself by delegating to SceneNode.
 */
package com.ibm.vida.rave.core.internal.nativeImpl.scene;

import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.scene.SceneNode;

public class SceneNodeUtil {
	public static NodeRect getOwnerBoundingClientRect(SceneNode node) {
		return node.getBoundingClientRect();
	}
}
