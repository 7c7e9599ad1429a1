/*
 * Gives a text-path item an AWT Rectangle2D as its native shape; doLayout refits it to the
 * laid-out text box and intersects tests a region against it and the clip.
 */
package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.TextPathSceneItem;

import java.awt.geom.Rectangle2D;

public class AWTTextPathSceneNode extends TextPathSceneItem
{
  public AWTTextPathSceneNode(String nsuri, SceneNode context)
  {
    super(nsuri, context);

    nativeSceneNode = new Rectangle2D.Double();
  }

  protected boolean intersects(RectStruct rect)
  {
    // True only when the region overlaps both the text box and the clip.
    return ((Rectangle2D) nativeSceneNode).intersects(rect.x, rect.y, rect.width, rect.height)
      && intersectsClip(rect);
  }

  @Override
  public void doLayout()
  {
    // Truncates the coordinates and puts the top at y minus ascent: x 10.7, y 30.2 and ascent 12
    // give a frame at (10, 18).
    super.doLayout();

    ((Rectangle2D) nativeSceneNode).setFrame((int) x, ((int) y) - ascent.intValue(), (int) width, (int) height);
  }
}
