/*
 * Scene node for a group. It draws nothing itself, takes its box from its children, and wraps
 * their painting in a renderer layer when its opacity is below 1. paint and postPaint work as a
 * pair: postPaint pops only when the preceding paint pushed, as recorded in isolated.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.transform.Matrix;
import com.ibm.vida.rave.core.transform.MatrixUtil;
import com.ibm.vida.rave.render.AbstractRenderer;

public class GroupSceneItem extends AbstractSceneNode {
	
	private boolean isolated = false;
	
	public GroupSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
	}

	public String getName() {
		return "g";
	}
	
	public int getDrawType() {
		return 1004;
	}

	/**
	 * A group with no children is never hit.
	 */
	protected boolean intersects(RectStruct rect) {
		return this.hasChildNodes() ? super.intersects(rect) : false;
	}

	/**
	 * Union of the children's boxes, each first mapped through the child's transform when it has
	 * one. With no children the result is (0,0,0,0). For children (0,0,10,10) and (5,5,10,10) it
	 * is (0,0,15,15).
	 */
	protected RaveRect calculateBBox() {
		double x1 = 0;
		double y1 = 0;
		double x2 = 0;
		double y2 = 0;
		
		if (hasChildNodes()) {
			x1 = y1 = Double.POSITIVE_INFINITY;
			x2 = y2 = Double.NEGATIVE_INFINITY;
			double x;
			double y;
			double w;
			double h;
			
			for (SceneNode child : getChildrenArray()) {
				RaveRect bb = child.getBBox();
				x = bb.x;
				y = bb.y;
				w = bb.width;
				h = bb.height;
				
				// child transform
				Matrix t = (Matrix)((AbstractSceneNode)child).computeStyleValue(11);
				if (t != null) {
					RectStruct bstruct = MatrixUtil.transformBounds(new RectStruct(x, y, w, h), t);
					x = bstruct.x;
					y = bstruct.y;
					w = bstruct.width;
					h = bstruct.height;
				}
				
				double cx2 = x + w;
				double cy2 = y + h;
				
				if (x < x1) {
					x1 = x;
				}
				if (y < y1) {
					y1 = y;
				}
				if (cx2 > x2) {
					x2 = cx2;
				}
				if (cy2 > y2) {
					y2 = cy2;
				}
			}
		}
		return new RaveRect(x1, y1, x2 - x1, y2 - y1);
	}

	public void paint(AbstractRenderer renderer) {
		isolated = isolate();
		if (isolated) {
			renderer.push();
		}
	}
	
	public void postPaint(AbstractRenderer renderer) {
		if (isolated) {
			renderer.pop(getOpacity());
		}
	}
	
	public void doLayout() {
		//nothing to do
	}
	
	private boolean isolate() {
		return getOpacity() < 1.0;
	}
	
	/**
	 * Falls back to 1.0, fully opaque, when the style is not set, so no layer is pushed.
	 */
	public double getOpacity() {
		// opacity style
		Object oOpacity = getComputedStyleValue(30);
		return (oOpacity != null) ? ((Number)oOpacity).doubleValue() : 1.0;
	}

}
