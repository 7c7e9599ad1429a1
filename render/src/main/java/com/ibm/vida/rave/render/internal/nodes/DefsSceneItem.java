/*
 * Container for definitions that is not drawable, has a fixed zero box at the origin, and does
 * nothing on layout or paint.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;

public class DefsSceneItem extends AbstractSceneNode {

	public DefsSceneItem(final String namespaceURI, final SceneNode node) {
		super(namespaceURI, node);
	}

    @Override
    public String getName() {
        return "defs";
    }

    @Override
    public int getDrawType() {
        return 1015;
    }

    @Override
    public boolean isDrawable() {
        return false;
    }

    @Override
	protected RaveRect calculateBBox() {
        // The box is always zero-sized at the origin, whatever children the node holds.
        return new RaveRect(0, 0, 0, 0);
	}

	@Override
	public void doLayout() {
		/* defs don't need layout */
	}

	/*
	 * @see com.ibm.vida.rave.render.internal.nodes.AbstractSceneNode#paint(com.ibm.vida.rave.render.AbstractRenderer)
	 */
	@Override
	public void paint(final AbstractRenderer renderer) {
		/* defs are not rendered */
	}
    
}
