package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;

public abstract class GradientSceneItem extends AbstractSceneNode {

	public GradientSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
	}

	/**
	 * Gradients have no geometry of their own, so their box is always empty.
	 */
	public RaveRect calculateBBox() {
		return new RaveRect(0, 0, 0, 0);
	}

	/**
	 * Null size gives 0. A percentage (unit type 2) becomes a fraction, so 50% returns 0.5; every
	 * other unit returns its value unchanged.
	 */
	public double getSizePx(CSSSize size) {
		double value = 0;
		if (size != null) {
			value = size.value;
			switch (size.unit.type) {
				// percentage unit
				case 2:
					value = (value / 100d);
					break;
			}
		}

		return value;
	}
	
	public void paint(AbstractRenderer renderer) {
		//Don't do anything
	}
	
	public void doLayout() {
		//Don't do anything
	}
	
	/**
	 * convert stop x from being relative to the parent to being relative to the calling node
	 * @param val the relative value (0-1)
	 * @param node the node to use for the conversion
	 * @return the translated value
	 */
	protected double getLocalXValue(double val, SceneNode node) {
		RaveRect rect = node.getBBox();
		// Maps val linearly onto the node's horizontal extent, from rect.x to rect.x + rect.width.
		return ObjectConverter.asDouble(Rave.scale.linear().range( new ArrayEx( new Object[]{rect.x, rect.x + rect.width}) ).getValue(this, val, -1, -1));
	}

	/**
	 * convert stop y from being relative to the parent to being relative to the calling node
	 * @param val the relative value (0-1)
	 * @param node the node to use for the conversion
	 * @return the translated value
	 */
	protected double getLocalYValue(double val, SceneNode node) {
		RaveRect rect = node.getBBox();
		// Same mapping as getLocalXValue, but onto rect.y to rect.y + rect.height.
		return ObjectConverter.asDouble(Rave.scale.linear().range( new ArrayEx( new Object[]{rect.y, rect.y + rect.height}) ).getValue(this, val, -1, -1));
	}
}
