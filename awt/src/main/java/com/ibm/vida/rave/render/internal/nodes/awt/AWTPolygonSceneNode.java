package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.awt.internal.AWTPath2DHandler;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.PolygonSceneItem;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 *         <pre>&amp;ltpolygon xmlns=&quot;http://www.w3.org/2000/svg&quot; id=&quot;stary&quot;</pre>
 *         points="193.9,58.3 229.1,155.3 332.9,159.7 250.5,224.1 279.9,324.3 193.9,264.9 108.1,324.4
 *         137.5,224.1 55.1,159.7 158.9,155.3"/&amp;gt
 *
 * The polygon element is a line which joins itself. The end point of the polygon is the same as the
 * start point. This shape can contain as many sides as you want.
 *
 * <p>
 * The points attribute represents the coordinates of each point. Each point pair is separated with
 * a comma and each coordinate is separated with a space. In the example above "193,58 229,155"
 * represents the points "P(193,58), P(229,155)".
 * </p>
 *
 */
public class AWTPolygonSceneNode extends PolygonSceneItem
{
  public AWTPolygonSceneNode(String nsuri, SceneNode context)
  {
    super(nsuri, context);

    // Even-odd winding leaves overlapping regions unfilled, such as the centre of a self-crossing
    // five-point star.
    nativeSceneNode = new Path2D.Double(PathIterator.WIND_EVEN_ODD);
  }

  @Override
  public void doLayout()
  {
    // The path is cleared after the base layout so points from an earlier layout do not remain.
    // With d null it stays empty.
    super.doLayout();

    ((Path2D) nativeSceneNode).reset();

    if (d != null)
    {
      d.draw(new AWTPath2DHandler((Path2D) nativeSceneNode));
    }
  }
}
