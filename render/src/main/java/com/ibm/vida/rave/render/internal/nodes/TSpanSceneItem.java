/*
 * Text span that leans on its parent text node. Layout goes through the parent while the parent's
 * layout is invalid, bounds always come from any parent, and the font style comes from a text
 * parent. Its position is shifted by the parent's nextX or nextY when it has no x or y attribute
 * of its own.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.style.FontStyle;

public class TSpanSceneItem extends TextSceneItem
{
	@Override
	public String getName()
	{
		return "tspan";
	}

	public TSpanSceneItem(String nsuri, SceneNode context)
	{
		super(nsuri, context);
		// Starts out invalid, so the first layout request actually lays it out.
		invalidLayout = true;
	}

	@Override
	public void doLayout()
	{
		SceneNode parent = getParentNode();
		// While the parent's layout is stale, the parent's doLayout runs in place of this span's
		// own.
		if (parent != null && ((AbstractSceneNode) parent).invalidLayout)
		{
			// let the parent lay out its spans
			((AbstractSceneNode) parent).doLayout();
		}
		else
		{
			super.doLayout();
		}
	}

	@Override
	public NodeRect getBoundingClientRect()
	{
		// defer bounds to parent node
		SceneNode parent = getParentNode();
		if (parent != null)
		{
			return ((AbstractSceneNode) parent).getBoundingClientRect();
		}

		return super.getBoundingClientRect();
	}

	@Override
	public RaveRect getBBox()
	{
		// defer bounds to parent node
		SceneNode parent = getParentNode();
		if (parent != null)
		{
			return ((AbstractSceneNode) parent).getBBox();
		}

		return super.getBBox();
	}

	@Override
	public FontStyle getFontStyle()
	{
		SceneNode parent = getParentNode();
		if (parent != null && parent instanceof TextSceneItem)
		{
			return ((TextSceneItem)parent).getFontStyle();
		}
		return super.getFontStyle();
	}

    @Override
    protected void calculateDimensions()
    {
        super.calculateDimensions();
        SceneNode parent = getParentNode();
        if (parent != null && parent instanceof TextSceneItem)
        {
            TextSceneItem parentItem = (TextSceneItem) parent;
            // Without its own x or y attribute the span continues from where the parent's text
            // left off. An explicit attribute keeps the position set by super.calculateDimensions.
            if (getAttribute("x") == null)
            {
                this.x += parentItem.nextX;
            }
            if (getAttribute("y") == null)
            {
                this.y += parentItem.nextY;
            }
        }
    }

}
