/*
 * AWT circle node backed by an Ellipse2D that is refitted to the centre and radius on every layout
 * and used for rectangle hit tests combined with the clip check.
 */
package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.CircleSceneItem;

import java.awt.geom.Ellipse2D;

public class AWTCircleSceneNode extends CircleSceneItem
{
    public AWTCircleSceneNode(String nsuri, SceneNode context)
    {
       super(nsuri, context);
       nativeSceneNode = new Ellipse2D.Double();
    }

    @Override
    public void doLayout()
    {
        // The base layout runs first so cx, cy and r are current; the frame is their bounding
        // square, so cx 10, cy 20, r 5 gives a frame at 5, 15 sized 10 by 10.
        super.doLayout();
        double width;
        double height;

        width = height = r * 2;
        ((Ellipse2D)nativeSceneNode).setFrame(cx - width/2, cy - height/2, width, height);
    }

    protected boolean intersects(RectStruct rect)
    {
        return ((Ellipse2D)nativeSceneNode).intersects(rect.x, rect.y, rect.width, rect.height) && intersectsClip(rect);
    }
}
