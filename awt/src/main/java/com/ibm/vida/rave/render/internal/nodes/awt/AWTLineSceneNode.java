/*
 * AWT line node backed by a Line2D that is reset from the endpoints after each layout and tested
 * against a rectangle together with the clip.
 */
package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.LineSceneItem;

import java.awt.geom.Line2D;

public class AWTLineSceneNode extends LineSceneItem
{
    public AWTLineSceneNode(String nsuri, SceneNode context)
    {
       super(nsuri, context);
       nativeSceneNode = new Line2D.Double();
    }

    protected boolean intersects(RectStruct rect)
    {
        return ((Line2D)nativeSceneNode).intersects(rect.x, rect.y, rect.width, rect.height) && intersectsClip(rect);
    }

    @Override
    public void doLayout()
    {
        // The base layout runs first so x1, y1, x2 and y2 are current before the Line2D copies
        // them.
        super.doLayout();
        ((Line2D)nativeSceneNode).setLine(x1, y1, x2, y2);
    }
}
