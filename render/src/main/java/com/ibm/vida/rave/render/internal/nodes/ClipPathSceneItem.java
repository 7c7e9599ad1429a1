/*
 * Clip path group that is not drawable. Painting registers it with the renderer as a clip, and
 * layout only lays out its children. Hit testing is delegated to the child shapes.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;

public class ClipPathSceneItem extends GroupSceneItem {

	public ClipPathSceneItem(final String namespaceURI, final SceneNode node) {
		super(namespaceURI, node);
	}

	@Override
	public boolean isDrawable() {
	    return false;
	}
	
	@Override
	public int getDrawType() {
	    return 1014;
	}

	@Override
	public String getName() {
	    return "clipPath";
	}
	
	@Override
	public void paint(final AbstractRenderer renderer) {
		renderer.addClip(this);
	}


	@Override
	public void doLayout() {
	    /* lay out the children of the clip path */

	    for(SceneNode child : getChildNodes()) {
	        ((AbstractSceneNode)child).doLayout();
	    }
	}

	@Override
	public boolean intersects(final RectStruct rect) {
	    if (hasChildNodes()) {
	    	// A clip path without children, or whose style 26 or computed style 42 is "none",
	    	// never reports a hit.
	    	if ("none".equals(computeStyleValue(26)) || 
	    			"none".equals(getComputedStyleValue(42)) ) {
	    		return false;
	    	}
	    	// Returns on the first child that intersects, so later children are not tested.
	    	for(SceneNode child : getChildNodes()) {
	    		// hit test the children of this clip node i.e. actual paths
	    		if(((AbstractSceneNode)child).intersects(rect)) {
	    			return true;
	    		}
	    	}
	    }
	    return false;
	}	
}
