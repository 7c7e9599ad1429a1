package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.RectSceneItem;

import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

/**
 * Renders a rectangle
 *
 *         <pre>&amp;ltrect x="10" y="10" height="100" width="100" style="stroke:#000000; fill: none; stroke-width: 35;"</pre>
 *         rx="10"/&amp;gt;
 *
 *         <p/>
 *         The <code>rect</code> element is an SVG primitive used to draw rectangles or squares with
 *         rounded corners. The rectangle is defined with four parameters: x, y, width, and height.
 *         Optionally one can provide the rx and ry attributes which define the horizontal and
 *         vertical radius of each rounded corner. If only one of rx or ry is provided the other
 *         parameter takes the same value as its companion. If both rx or ry are absent or 0
 *         absolutes, the rectangle will have squared edges.
 *         <p/>
 *         Additionally the element can be styled using the <code>style</code> attribute as defined
 *         in the SVG specification. It's important to note that only the stroke and stroke-width
 *         are supported when styling the rect element using the style attribute. Non-supported
 *         attributes are ignored by flame.
 *
 */
public class AWTRectSceneNode extends RectSceneItem
{
  public AWTRectSceneNode(String nsuri, SceneNode context)
  {
    super(nsuri, context);

    nativeSceneNode = new Rectangle2D.Double();
  }

  public int getDrawType()
  {
    return 1000;
  }

  public String getName()
  {
    return "rect";
  }

  @Override
  public void doLayout()
  {
    super.doLayout();

    // RoundRectangle2D takes the full arc width and height, so each radius is doubled: rx 5 gives
    // an arc width of 10.
    double _rx = rx * 2;
    double _ry = ry * 2;

    // A radius given on one axis only is copied to the other: rx 5 with ry 0 gives arcs of 10 by
    // 10.
    if (_rx > 0 && _ry <= 0)
    {
      _ry = _rx; // set vertical to equal horizontal
    }
    else if (_ry > 0 && _rx <= 0)
    {
      _rx = _ry; // set horizontal to equal vertical
    }

    // Corners are rounded only when a doubled radius exceeds 0.4, that is when rx or ry is above
    // 0.2. Smaller radii draw square corners.
    if (_rx > 0.4 || _ry > 0.4)
    { // replace Rectangle2D with RoundRectangle2D
      // The shape object is replaced only when its type has to change, so repeated layouts reuse
      // it.
      if (!(nativeSceneNode instanceof RoundRectangle2D))
      {
        nativeSceneNode = new RoundRectangle2D.Double();
      }

      ((RoundRectangle2D) nativeSceneNode).setRoundRect(x, y, width, height, _rx, _ry);
    }
    else
    {
      if (!(nativeSceneNode instanceof Rectangle2D))
      {
        nativeSceneNode = new Rectangle2D.Double();
      }

      ((Rectangle2D) nativeSceneNode).setRect(x, y, width, height);
    }
  }

  /**
   * The cast is to RectangularShape because nativeSceneNode may be a Rectangle2D or a
   * RoundRectangle2D, whose common superclass is RectangularShape.
   */
  protected boolean intersects(RectStruct rect)
  {
    return ((RectangularShape) nativeSceneNode).intersects(rect.x, rect.y, rect.width, rect.height)
      && intersectsClip(rect);
  }
}
