package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.awt.internal.AWTPath2DHandler;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.PathSceneItem;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 * Renders a shape consisting of an arbitrary sequence of segments with arbitrary vertices
 *
 *         <pre>&amp;ltpath xmlns="http://www.w3.org/2000/svg" d="M100,100L200,300Z"/&amp;gt</pre>
 *
 * The <code>path</code> element is used to define a generic shape. It allows for the creation of
 * just about any type of shape. The <code>path</code> element defines the outline of a shape to be
 * rendered, using a set of step-by-step commands for a ``pen''. Each command in the outline starts
 * at the location where the pen completed its previous command. The simplest is an equivalent for
 * the line element, where the pen simply walks from the current position to a new point. The
 * following example is for a line from (x1,y1) to (x2,y2). Notice the capital letters in the
 * command; these represent absolute positions in the drawing. This compares with the equivalent
 * moving steps given by the lowercase letter .
 *
 * <p>
 * There are many shapes that can be made with just lines. The path element can also indicate
 * points to use to create Bezier curves. With these you can create nearly any type of curved
 * shape.
 * </p>
 *
 * <p>
 * For shapes that should be filled, the path can specify that it closes, meaning it should join up
 * the line drawn back to the original point, making a complete, closed shape that can be filled.
 * </p>
 *
 * <p>
 * The complete list of supported tags is as follows:
 *
 * <ul>
 * <li>M or m - moves the ``pen'' to a new (x,y) point. If the command is a capital M, then the
 * point is in absolute coordinates; a lower case m signifies a relative position (relative to the
 * current pen position). In the case of relative positions, rave relies on the first component of
 * the point being an x-component, and the second component being a y-component. If there are
 * additional pairs of numbers, these are interpreted by rave as implied M or m commands (depending
 * on case).
 * <li>Z or z - draws a straight line from the current pen position to the last (x,y) value for M
 * or m.
 * <li>L or l - draws a straight line from the current pen position to the given (x,y) point. If
 * the command is a capital L, then the point is in absolute coordinates; a lower case l signifies
 * a relative position.
 * <li>H or h - draws a horizontal line from the current pen position. If the command is a capital
 * H, then the value is for an absolute horizontal position; a lower case h signifies a relative
 * position.
 * <li>V or v - draws a vertical line from the current pen position. If the command is a capital V,
 * then the value is for an absolute vertical position; a lower case v signifies a relative position.
 * <li>A or a - draws an arc starting at the current pen position. If the command is a capital A,
 * then the remaining values are in absolute coordinates; a lower case a signifies relative values.
 * The parameters for this command are repeated triplets made up of the following values:
 *
 * <pre>
 *  ?_w ?_h xaxis-rotation large-arc-flag sweep-flag ?_x ?_y
 * </pre>
 *
 * <p>
 * These values are in absolute coordinates if the command is a capitol A; they are relative values
 * if the command is a lower case a. The elliptical arc command can take nearly any shape (the
 * exception is that the constraints specified in the equations above must be followed). The (?_w,
 * ?_h) pair are the size of the reference ellipse for the arc; the ?_x and ?_y are coordinates of
 * the end points of the arc. The last value (?_y for the absolite version, or ?_y for the relative
 * version) must already correctly represent the second point of the ellipsoid.
 * </p>
 *
 * <p>
 * 'xaxis-rotation' is the angle between the reference ellipse x-axis and the x-axis of the current
 * user coordinate system, while 'large-arc-flag' is set to 0 if one wants to draw the minor sweep
 * of the ellipsoid arc (the arc that contains the smaller angle between the start and end points).
 * Otherwise it is set to 1. When set any other value other than 0 or 1 yields undefined behavior.
 * 'sweep-flag' is set to 0 if the 3-point sequence of (start, end and internal point) is drawn
 * clockwise, and set to another value if counterclockwise.
 * </p>
 *
 * <p>
 * You should not under or over specify arc instructions. Under specifying will produce unpredictable
 * rendering. Over specifying will produce odd results, possibly by ignoring additional arc commands
 * altogether. If you are having trouble creating arcs for a particular shape (or shapes are just not
 * rendering properly), you should consult your XML expert.
 * </p>
 *
 * <li>C or c - draws a cubic Bezier curve from the current pen position to the new pen position.
 * If the command is a capital C, then the values are for absolute coordinates; a lower case c
 * signifies relative values. The parameters for the command are repeated triplets of values. The
 * 1st and 2nd values of the triplet are the control point to be associated with the first end point
 * of the cubic curve; the 3rd and 4th values are the control point to be associated with the second
 * end point of the cubic curve; the 5th and 6th values are the end point of the cubic curve. The
 * exception to this rule is if another triplet follows this one, in which case the 1st and 2nd
 * values of the following triplet are taken to be the same control points (specifying a smooth
 * curve).
 * <li>Q or q - draws a quadratic Bezier curve from the current point to the given new pen
 * position. If the command is a capital Q, then the values are for absolute coordinates; a lower
 * case q signifies relative values. The parameters for the command are repeated pairs of values.
 * The 1st and 2nd values of the pair are the control point to be associated with the first end
 * point of the quadratic curve; the 3rd and 4th values are the end point of the quadratic curve.
 * The exception to this rule is if another pair follows this one, in which case the 1st and 2nd
 * values of the following pair are taken to be the same control point (specifying a smooth curve).
 * <li>S or s - draws a cubic curve from the current point to a new point. If the command is a
 * capital S, then the values are for absolute coordinates; a lower case s signifies relative
 * values. If the current point can be given control values , and this curve receives a previously
 * defined (Q, q, S, or s) curve, then the control point may be inferred instead. The parameters
 * for the command are repeated pairs of values. These are the control point and the end point for
 * the given segment. The control point may also be explicitly included, in which case it consists
 * of a triplet for the control values: the 1st and 2nd values are for the 1st point of the cubic
 * pair, the 3rd and 4th values are for the 2nd point of the pair.
 * <li>T or t - draws a quadratic curve from the current point to a new point. If the command is a
 * capital T, then the values are for absolute coordinates; a lower case t signifies relative
 * values. If the current point can be given control values , and this curve receives a previously
 * defined (Q, q, T, or t) curve, then the control point may be inferred instead. The parameter for
 * the command is the end-point of the curve.
 * </ul>
 * </p>
 *
 * <p>
 * <strong>Adding Markes to the path</strong>
 * The <code>marker-start</code>, <code>marker-mid</code>, and <code>marker-end</code> properties
 * will render markers of your choice on the <code>start</code>, <code>mid</code> and
 * <code>end</code> points of a path.
 * </p>
 *
 */
public class AWTPathSceneNode extends PathSceneItem
{
  /**
   * Geometry lives in an AWT Path2D stored as nativeSceneNode. Even-odd winding means overlapping
   * subpaths, such as a square drawn inside another square, leave a hole instead of being filled.
   */
  public AWTPathSceneNode(String nsuri, SceneNode context)
  {
    // The base constructor finishes before nativeSceneNode is assigned below, so code run from it
    // cannot yet see the Path2D created here.
    super(nsuri, context);
    //start a new path and set it as the nativeSceneNode in the super class
    nativeSceneNode = new Path2D.Double(PathIterator.WIND_EVEN_ODD);
  }

  /**
   * The same Path2D is cleared and refilled on every layout rather than replaced. Path2D.reset
   * keeps the winding rule, so fills stay even-odd across layouts.
   */
  @Override
  public void doLayout()
  {
    // The path is cleared after the base layout and before d is drawn. Without the reset, segments
    // from earlier layouts would remain in the path.
    super.doLayout();

    ((Path2D) nativeSceneNode).reset();

    // With d null the path stays empty after the reset. An empty path has zero-size bounds, so the
    // shadow renderer returns early for this node.
    if (d != null)
    {
      // A fresh handler is built on every layout around the node's own Path2D.
      d.draw(new AWTPath2DHandler((Path2D) nativeSceneNode));
    }
  }
}
