/*
 * Linear gradient definition node that is never drawn. Each end-point getter reads its computed
 * size, turns a percentage into a fraction through getSizePx, and maps that fraction into the
 * given node's bounding box through getLocalXValue or getLocalYValue. For example, 50% becomes 0.5
 * before the mapping.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.scene.SceneNode;

public class LinearGradientSceneItem extends GradientSceneItem {
	
	public LinearGradientSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
	}

	public String getName() {
		return "linearGradient";
	}
	
	public boolean isDrawable() {
		return false;
	}
	
	public double getX1(SceneNode node) {
		double x1 = getSizePx((CSSSize)computeCSSStyle(4).value);
		return getLocalXValue(x1, node);
	}

	public double getX2(SceneNode node) {
		double x2 = getSizePx((CSSSize)computeCSSStyle(5).value);
		return getLocalXValue(x2, node);
	}

	public double getY1(SceneNode node) {
		double y1 = getSizePx((CSSSize)computeCSSStyle(7).value);
		return getLocalYValue(y1, node);
	}

	public double getY2(SceneNode node) {
		double y2 = getSizePx((CSSSize)computeCSSStyle(8).value);
		return getLocalYValue(y2, node);
	}

	public int getDrawType() {
		return 1011;
	}
}
