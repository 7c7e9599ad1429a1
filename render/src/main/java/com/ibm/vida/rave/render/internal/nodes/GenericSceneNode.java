/*
 * Group node named by its creator. Its bounding box is a fixed zero box, and it never reports a
 * hit.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;

public class GenericSceneNode extends GroupSceneItem {

	private final String _name;
	/**
	 * The same instance is returned by getBBox and calculateBBox, so every caller receives this
	 * one object.
	 */
	private final RaveRect _bBox = new RaveRect(0,0,0,0);
	
	public GenericSceneNode(final String namespaceURI, final SceneNode node, final String name) {
		super(namespaceURI, node);
		_name = name;
	}

    @Override
    public String getName() {
        return _name;
    }
    
    @Override
    protected boolean intersects(final RectStruct rect) {
        return false;
    }
    
    @Override
	public RaveRect getBBox() {
		return _bBox;
	}
	
    @Override
	protected RaveRect calculateBBox() {
		return _bBox;
	}

}
