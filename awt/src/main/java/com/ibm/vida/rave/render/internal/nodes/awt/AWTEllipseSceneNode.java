/*
 * AWT ellipse node backed by an Ellipse2D that is refitted from centre and radii on every layout
 * and used for rectangle hit tests combined with the clip check.
 */
package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.EllipseSceneItem;

import java.awt.geom.Ellipse2D;

public class AWTEllipseSceneNode extends EllipseSceneItem
{
    public AWTEllipseSceneNode(String nsuri, SceneNode context)
    {
       super(nsuri, context);
       nativeSceneNode = new Ellipse2D.Double();
    }

    public int getDrawType()
    {
        return 1013;
    }

    public String getName()
    {
        return "ellipse";
    }

    protected boolean intersects(RectStruct rect)
    {
        return ((Ellipse2D)nativeSceneNode).intersects(rect.x, rect.y, rect.width, rect.height) && intersectsClip(rect);
    }

    @Override
    public void doLayout()
    {
        // The base layout runs first so cx, cy, rx and ry are current; the frame is their bounding
        // box, so cx 10 with rx 4 gives x 6 and width 8.
        super.doLayout();
        ((Ellipse2D)nativeSceneNode).setFrame(cx - rx, cy - ry, rx*2, ry*2);
    }

}
