package com.ibm.vida.rave.core.internal.selector;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * A node outside any rendered scene: the placeholder that holds a datum in an enter selection (d3's
 * <code>{__data__: d}</code>), or the stand-in for the window, document and body of the platform. It draws
 * nothing, so its box is empty.
 */
public class EmptySceneNode extends SceneNode {

	public EmptySceneNode() {
		super();
	}

	/**
	 * @param data the datum to bind to the node
	 */
	public EmptySceneNode(Object data) {
		super();
		setData(data);
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getNamespaceURI() {
		return null;
	}

	@Override
	public int getDrawType() {
		// -1 matches no drawable type, since this node draws nothing.
		return -1;
	}

	@Override
	public RaveRect getBBox() {
		// A new zero-size rectangle is returned on every call, so a caller may change it without
		// affecting other callers.
		return new RaveRect(0, 0, 0, 0);
	}
}
