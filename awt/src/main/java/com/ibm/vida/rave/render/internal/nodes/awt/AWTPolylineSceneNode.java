package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.awt.internal.AWTPath2DHandler;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.PolylineSceneItem;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 * The <code>polyline</code> element is used to draw a line between multiple points Each point is
 * connected to the next one to create a complex line.
 *
 *         <pre>&amp;ltpolyline xmlns=&quot;http://www.w3.org/2000/svg&quot; id=&quot;zigzag&quot; --
 *         points=&quot;10,10 30,10 30,20 50,20 50,30 70, 30 70,40
 *         90,40&quot;/&amp;gt</pre>
 *
 * <p>
 * The points attribute represents the coordinates of each point. Each point pair is separated with
 * a comma and each coordinate is separated with a space. In the example above "10,10 30,20"
 * represents the points "P(10,10), P(30,20)".
 * </p>
 *
 */
public class AWTPolylineSceneNode extends PolylineSceneItem
{
  public AWTPolylineSceneNode(String nsuri, SceneNode context)
  {
    super(nsuri, context);

    // Even-odd winding matters only if the polyline is filled; then regions enclosed by crossing
    // segments are left unfilled.
    nativeSceneNode = new Path2D.Double(PathIterator.WIND_EVEN_ODD);
  }

  @Override
  public void doLayout()
  {
    // The path is cleared on every layout so earlier points are dropped. With d null no segments
    // are added.
    super.doLayout();

    ((Path2D) nativeSceneNode).reset();

    if (d != null)
    {
      d.draw(new AWTPath2DHandler((Path2D) nativeSceneNode));
    }
  }
}
