/*
 * Radial gradient definition that is never drawn as a shape itself. Each getter reads a computed
 * CSS size for the centre, focus or radius, converts it to pixels and then resolves it against the
 * node passed in. X values go through getLocalXValue and Y values through getLocalYValue. The
 * radius is instead scaled against that node's bounding-box width.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;

public class RadialGradientSceneItem extends GradientSceneItem {

	public RadialGradientSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
	}

	@Override
	public String getName() {
		return "radialGradient";
	}
	
	@Override
	public boolean isDrawable() {
		// Reports false so the gradient is not painted as a visible node of its own.
		return false;
	}

	@Override
	public int getDrawType() {
		return 1012;
	}
	
	public double getCX(SceneNode node) {
		double cx = getSizePx((CSSSize) computeCSSStyle(9).value);
		return getLocalXValue(cx, node);
	}		

	public double getCY(SceneNode node) {
		double cy = getSizePx((CSSSize) computeCSSStyle(10).value);
		return getLocalYValue(cy, node);		
	}

	/**
	 * Maps the pixel radius through a linear scale whose output range runs from 0 to the target
	 * node's bounding-box width, and returns the result as a double. A zero-width box makes that
	 * range 0 to 0.
	 */
	public double getR(SceneNode node) {
		double r = getSizePx((CSSSize) computeCSSStyle(6).value);
		RaveRect rect = node.getBBox();
		
		return ObjectConverter.asDouble(Rave.scale.linear()
				      .range(new ArrayEx(new Object[] { Integer.valueOf(0), Double.valueOf(rect
				      .width) })).getValue(this, r, -1, -1));
	}
	
	/**
	 * The focus point is resolved the same way as the centre, using its own style entries.
	 */
	public double getFX(SceneNode node) {
		double fx = getSizePx((CSSSize) computeCSSStyle(18).value);
		return getLocalXValue(fx, node);
	}
	
	public double getFY(SceneNode node) {
		double fy = getSizePx((CSSSize) computeCSSStyle(19).value);
		return getLocalYValue(fy, node);
	}

}
