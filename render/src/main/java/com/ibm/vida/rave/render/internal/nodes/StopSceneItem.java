/*
 * Gradient stop item that reads its color from the stop-color attribute, its offset as pixels from
 * one computed style slot and its opacity as a number from another.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.scene.SceneNode;

public class StopSceneItem extends GradientSceneItem
{
	public StopSceneItem(String nsuri, SceneNode context)
	{
		super(nsuri, context);
	}

	@Override
	public String getName()
	{
		return "stop";
	}

	@Override
	public int getDrawType()
	{
		return 1016;
	}

	public RGB getColor()
	{
		return Rave.rgb(getAttribute("stop-color"));
	}

	public double getOffset()
	{
		return getSizePx((CSSSize) computeCSSStyle(17).value);
	}

	public double getOpacity()
	{
		return ((Number) getComputedStyleValue(41)).doubleValue();
	}
}
