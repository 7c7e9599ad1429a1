/*
 * Hit-testing geometry for rendered nodes: static tests for points, rectangles, circles, segments,
 * polygons and polylines, plus a path handler that turns path commands into point lists.
 * PathHandler takes moveTo, lineTo, curve and close calls. It starts a new PathShape at each
 * moveTo and samples curves into straight segments. Each PathShape keeps its bounds and whether it
 * is still one straight line as points arrive. It then answers point or rectangle hit tests, using
 * the polygon tests when closed and the tolerance-based polyline tests when open.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.geom.Path2DHandler;
import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.render.internal.nodes.path.Path2DUtil;

import java.util.ArrayList;
import java.util.List;

public final class GeometricHelper {

	/**
	 * Returns true when the rectangle and the closed polygon overlap: the rectangle's top-left
	 * corner lies in the polygon, the polygon's first vertex lies in the rectangle, or any
	 * rectangle edge crosses any polygon edge. The two containment checks catch the case where one
	 * shape sits wholly inside the other and no edges cross. The list must not be empty.
	 */
	public static boolean polygonIntersect(RectStruct rect, List<PointStruct> points) {
		
		PointStruct tl = new PointStruct(rect.x, rect.y);
		if (pointInPolygon(tl, points)) {
			return true;
		}
		if (pointInRectangle(points.get(0), rect)) {
			return true;
		}
		
		PointStruct tr = new PointStruct(rect.x + rect.width, rect.y);
		PointStruct br = new PointStruct(rect.x + rect.width, rect.y + rect.height);
		PointStruct bl = new PointStruct(rect.x, rect.y + rect.height);

		// Starting from the last vertex makes the first pass test the closing edge from the last
		// point back to the first.
		PointStruct prevPoint = points.get(points.size() - 1);
		for (PointStruct curPoint : points) {
			if (linesIntersect(tl.x, tl.y, tr.x, tr.y, prevPoint.x, prevPoint.y, curPoint.x, curPoint.y)) {
				return true;
			}
			if (linesIntersect(tr.x, tr.y, br.x, br.y, prevPoint.x, prevPoint.y, curPoint.x, curPoint.y)) {
				return true;
			}
			if (linesIntersect(br.x, br.y, bl.x, bl.y, prevPoint.x, prevPoint.y, curPoint.x, curPoint.y)) {
				return true;
			}
			if (linesIntersect(bl.x, bl.y, tl.x, tl.y, prevPoint.x, prevPoint.y, curPoint.x, curPoint.y)) {
				return true;
			}
			
			prevPoint = curPoint;
		}
		
		return false;
	}
	/**
	 * Like polygonIntersect, but for an open chain: only the first vertex is checked for
	 * containment, there is no test for the rectangle lying inside the shape, and no closing edge
	 * is tested.
	 */
	public static boolean polylineIntersect(RectStruct rect, List<PointStruct> points) {
		
		PointStruct tl;
		if (pointInRectangle(points.get(0), rect)) {
			return true;
		}
		
		tl = new PointStruct(rect.x, rect.y);
		
		PointStruct tr = new PointStruct(rect.x + rect.width, rect.y);
		PointStruct br = new PointStruct(rect.x + rect.width, rect.y + rect.height);
		PointStruct bl = new PointStruct(rect.x, rect.y + rect.height);

		// Starting at the first point makes the first pass compare a zero-length segment, which
		// linesIntersect rejects because its denominator is 0; real segments are tested from the
		// second pass on.
		PointStruct prevPoint = points.get(0);
		for (PointStruct curPoint : points) {
			if (linesIntersect(tl.x, tl.y, tr.x, tr.y, prevPoint.x, prevPoint.y, curPoint.x, curPoint.y)) {
				return true;
			}
			if (linesIntersect(tr.x, tr.y, br.x, br.y, prevPoint.x, prevPoint.y, curPoint.x, curPoint.y)) {
				return true;
			}
			if (linesIntersect(br.x, br.y, bl.x, bl.y, prevPoint.x, prevPoint.y, curPoint.x, curPoint.y)) {
				return true;
			}
			if (linesIntersect(bl.x, bl.y, tl.x, tl.y, prevPoint.x, prevPoint.y, curPoint.x, curPoint.y)) {
				return true;
			}
			
			prevPoint = curPoint;
		}
		
		return false;
	}

	/**
	 * Ray casting: counts the edges that straddle the horizontal line through pt and cross it at
	 * or to the right of pt, and an odd count means inside. For the square (0,0)-(10,10), pt (5,5)
	 * crosses only the right side and gives true, while pt (-5,5) crosses both sides and gives
	 * false.
	 */
	public static boolean pointInPolygon(PointStruct pt, List<PointStruct> points) {

		boolean isInside = false;
		
		PointStruct prevPoint = points.get(points.size() - 1);
		for (PointStruct curPoint : points) {
			boolean curAbove = curPoint.y >= pt.y;
			boolean prevAbove = prevPoint.y >= pt.y;
			boolean stradle = curAbove != prevAbove;
			
			if (stradle) {
				// Interpolates the edge's x at pt.y; the straddle check guarantees prevPoint.y and
				// curPoint.y differ, so the divisor is never zero.
				double xIntersect = (prevPoint.x - curPoint.x) * (pt.y - curPoint.y) / (prevPoint.y - curPoint.y) + curPoint.x;
				boolean pointLeftOfIntersect = pt.x <= xIntersect;
				if (pointLeftOfIntersect) {
					isInside = !isInside;
				}
			}
			prevPoint = curPoint;
		}
		
		return isInside;
	}

	/**
	 * Returns true as soon as any segment lies within tolerance of pt; a list with fewer than two
	 * points has no segments and gives false.
	 */
	public static boolean pointOnPolyline(PointStruct pt, List<PointStruct> points, double tolerance) {
		
		PointStruct prevPoint = null;
		
		for (PointStruct curPoint : points) {
			if (prevPoint == null) {
				prevPoint = curPoint;
				continue;
			}
			
			double d = calcDistance(pt.x, pt.y, prevPoint.x, prevPoint.y, curPoint.x, curPoint.y);
			if (d <= tolerance) {
				return true;
			} else {
				prevPoint = curPoint;
			}
		}
		
		return false;
	}

	/**
	 * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
	 */
	public static boolean pointInRectangle(PointStruct pt, RectStruct rect) {
		return ((pt.x >= rect.x) && (pt.x < (rect.x + rect.width)) && (pt.y >= rect.y) && (pt.y < (rect.y + rect.height)));
	}

	/**
	 * Clamps the centre into the rectangle to find its closest point, then compares squared
	 * distances so no square root is needed. For centre (15,5), radius 6 and rectangle
	 * (0,0,10,10), the closest point is (10,5), and the squared distance 25 is below 36, so the
	 * result is true.
	 */
	public static boolean circleIntersect(double xCtr, double yCtr, double radius, RectStruct rect) {

		double xClosest = clamp(xCtr, rect.x, rect.x + rect.width);
		double yClosest = clamp(yCtr, rect.y, rect.y + rect.height);

		double dx = xCtr - xClosest;
		double dy = yCtr - yClosest;

		double distance_sq = dx*dx + dy*dy;
		return distance_sq < radius*radius;
	}

	private static double clamp(double value, double minValue, double maxValue) {
		
		if (value < minValue) {
			return minValue;
		}
		if (value > maxValue) {
			return maxValue;
		}
		
		return value;
	}

	/**
	 * Distance from (x,y) to the segment (x1,y1)-(x2,y2). u is the point's projection along the
	 * segment as a fraction of its length, held to the end points outside 0..1. For (5,3) and
	 * segment (0,0)-(10,0), dot is 50, len_sq is 100 and u is 0.5, so the nearest point is (5,0)
	 * and the result is 3.
	 */
	public static double calcDistance(double x, double y, double x1, double y1, double x2, double y2) {

		double dot = (x - x1) * (x2 - x1) + (y - y1) * (y2 - y1);
		double len_sq = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
		// Left at -1 for a zero-length segment, which sends the calculation to the first end point
		// and gives a plain point-to-point distance.
		double u = -1;
		
		if (len_sq != 0) {
			u = dot / len_sq;
		}
		
		double xSeg;
		double ySeg;

		if (u < 0) {
			xSeg = x1;
			ySeg = y1;
		} else if (u > 1) {
			xSeg = x2;
			ySeg = y2;
		} else {
			xSeg = x1 + u * (x2 - x1);
			ySeg = y1 + u * (y2 - y1);
		}
		
		double dx = x - xSeg;
		double dy = y - ySeg;

		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Solves for uA, the fraction along the first segment, and uB, the fraction along the second.
	 * The strict bounds on both mean that merely touching at an end point does not count.
	 */
	public static boolean linesIntersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {

		double denom = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
		
		// check if they are parallel
		if (denom <= 1e-05) {
			return false;
		}
		
		double uA = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denom;
		double uB = ((x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3)) / denom;

		// are the line segments intersecting if the end points are the same
		return uA > 0 && uA < 1 && uB > 0 && uB < 1;
	}
	
	/**
	 * The comparisons are inclusive, so rectangles that only share an edge count as intersecting:
	 * (0,0,10,10) and (10,0,5,5) give true.
	 */
	public static boolean rectIntersects(double left1, double top1, double width1, double height1, double left2, double top2, double width2, double height2) {
		
		double right1 = left1 + width1;
		double bottom1 = top1 + height1;
		double right2 = left2 + width2;
		double bottom2 = top2 + height2;
		
		return !(left1 > right2 || right1 < left2 || top1 > bottom2 || bottom1 < top2);
	}
	
	/**
	 * One subpath held as points, with running bounds and a straightness flag that addPoint
	 * updates; setClosed and the intersect methods read them.
	 */
	public static class PathShape {
		public final ArrayList<PointStruct> points = new ArrayList<PointStruct>();
		private boolean isClosed = false;
		/**
		 * Two corners, minimum at index 0 and maximum at index 1; null until the first point is
		 * added.
		 */
		private PointStruct[] bounds = null;
		/**
		 * Stays true while every segment has the same dx/dy ratio as the first; once it turns
		 * false it is never rechecked.
		 */
		private boolean isCollinear = true;
		private double initialSlope = 0;
		private boolean initialVertical = false;
		
		public void addPoint(PointStruct point) {
			// An exact repeat of the last point is dropped, so no zero-length segment enters the
			// list.
			if (points.size() != 0 && point.x == points.get(points.size()-1).x && point.y == points.get(points.size()-1).y) {
				return;
			}
			
			points.add(point);
			
			if (bounds == null) {
				bounds = new PointStruct[2];
				bounds[0] = new PointStruct(point.x, point.y);
				bounds[1] = new PointStruct(point.x, point.y);
			} else {
				// An else-if is enough because both corners start at the first point, so the
				// minimum never exceeds the maximum and one coordinate can't fall below one and
				// above the other.
				if (point.x < bounds[0].x) {
					bounds[0].x = point.x;
				} else if (point.x > bounds[1].x) {
					bounds[1].x = point.x;
				}
				
				if (point.y < bounds[0].y) {
					bounds[0].y = point.y;
				} else if (point.y > bounds[1].y) {
					bounds[1].y = point.y;
				}
			}
			
			// Compares the newest segment's dx/dy with the first segment's, within 0.0001. For
			// (0,0),(1,1),(2,2) both ratios are 1 and the flag stays true; adding (2,3) gives a
			// ratio of 0 and turns it false.
			if (isCollinear && points.size() >= 2) {
				double dx = points.get(points.size()-1).x - points.get(points.size()-2).x;
				double dy = points.get(points.size()-1).y - points.get(points.size()-2).y;
				boolean isVertical = Math.abs(dy) < .0001;
				double slope = isVertical ? 0 : dx / dy;
				
				if (points.size() == 2) {
					initialVertical = isVertical;
					initialSlope = slope;
				} else {
					isCollinear = (isVertical == initialVertical) && (Math.abs(initialSlope - slope) < .0001);
				}
			}
		}
		
		/**
		 * A path that stays on one straight line is left open, so hits on it use the distance
		 * test, since such a path encloses no area.
		 */
		public void setClosed() {
			if (!isCollinear) {
				isClosed = true;
			}
		}

		public PointStruct[] getBounds() {
			return bounds;
		}
		
		/**
		 * A closed shape counts a point inside its area; an open one counts a point within
		 * LINE_TOUCH_DISTANCE of any segment.
		 */
		public boolean intersect(PointStruct point) {
			if (isClosed) {
				return GeometricHelper.pointInPolygon(point, points);
			} else {
				// Allow for a 5 pixels fuzz
				return GeometricHelper.pointOnPolyline(point, points, LineSceneItem.LINE_TOUCH_DISTANCE);
			}
		}
		/**
		 * A rectangle at most 2 by 2 is treated as a click at its top-left corner. Otherwise a
		 * bounds check rejects distant rectangles before the edge tests run. At least one point
		 * must have been added, since bounds is null before that.
		 */
		public boolean intersect(RectStruct rect) {
			if (rect.width <= 2 && rect.height <= 2) {
				return this.intersect(new PointStruct(rect.x, rect.y));
			}
			
			if (rect.x > bounds[1].x || rect.x + rect.width < bounds[0].x || rect.y > bounds[1].y || rect.y + rect.height < bounds[0].y) {
				return false;
			}
			
			if (isClosed) {
				return GeometricHelper.polygonIntersect(rect, points);
			} else {
				return GeometricHelper.polylineIntersect(rect, points);
			}
		}
	}
	
	/**
	 * Builds PathShape objects from path commands in call order. moveTo must come first, because
	 * the other drawing calls index shapes by currentShape, which starts at -1. The curve calls
	 * also need currentPoint, which closePath clears until the next moveTo or lineTo.
	 */
	public static class PathHandler implements Path2DHandler {
		
		private final ArrayList<PathShape> shapes = new ArrayList<PathShape>();
		private int currentShape = -1;
		private PointStruct currentPoint = null;
	
		public void fail(int errorNo) {
		}
	
		public void startPath() {
		}
	
		public void closePath()
		{
			shapes.get(currentShape).setClosed();
			currentPoint = null;
		}
		
		public void moveTo(double x, double y) {
			currentShape++;
			
			shapes.add(new PathShape());
			currentPoint = new PointStruct(x, y);
			shapes.get(currentShape).addPoint(currentPoint);
		}
	
		public void lineTo(double x, double y) {
			currentPoint = new PointStruct(x, y);
			shapes.get(currentShape).addPoint(currentPoint);
		}
	
		/**
		 * Samples the curve at t = 1/n, 2/n, … up to about 1. n is half the larger of the x and y
		 * distances from start to end, truncated. For an end 10 units away, n is 5 and points are
		 * added at t = 0.2, 0.4, 0.6, 0.8 and 1.0. When n is 1 or less, only the end point is
		 * added, so short curves become a single straight segment.
		 */
		public void quadraticCurveTo(double cpx, double cpy, double x, double y) { 
			double t;
			double xp;
			double yp;
	
			// coordinates from path
			double p0x  = currentPoint.x;
			double p0y  = currentPoint.y;
			double p1x  = cpx;
			double p1y  = cpy;
			double p2x  = x;
			double p2y  = y;
			
			double dx = p2x - p0x;
			double dy = p2y - p0y;
			double delta = Math.max(Math.abs(dx), Math.abs(dy));
			
			// approximate the curve with one point per 2 units of extent
			int curvePointCount = (int)(delta / 2);
			if (curvePointCount > 1) {
				double dt = 1 / (double)curvePointCount;
				t = dt;
				for (int i = 0; i < curvePointCount; i++) {
					// do calculations
					xp = (1-t)*(1-t)*p0x + 2*(1-t)*t*p1x + t*t*p2x;
					yp = (1-t)*(1-t)*p0y + 2*(1-t)*t*p1y + t*t*p2y;
										
					shapes.get(currentShape).addPoint(new PointStruct(xp, yp));

					t += dt;
				}
			}
			
			currentPoint = new PointStruct(x, y);
			shapes.get(currentShape).addPoint(currentPoint);
		}
	
		/**
		 * Uses the same sampling as quadraticCurveTo with the cubic form and two control points. n
		 * depends only on the start and end points, so the control points do not change the sample
		 * count.
		 */
		public void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y) { 
			double t;
			double xp;
			double yp;
	
			// coordinates from path
			double p0x  = currentPoint.x;
			double p0y  = currentPoint.y;
			double p1x  = cp1x;
			double p1y  = cp1y;
			double p2x  = cp2x;
			double p2y  = cp2y;
			double p3x  = x;
			double p3y  = y;
	
			double dx = p3x - p0x;
			double dy = p3y - p0y;
			double delta = Math.max(Math.abs(dx), Math.abs(dy));
			
			// approximate the curve with one point per 2 units of extent
			int curvePointCount = (int)(delta / 2);
			if (curvePointCount > 1) {
				double dt = 1 / (double)curvePointCount;
				t = dt;
				for (int i = 0; i < curvePointCount; i++) {			
					// do calculations
					xp = (1-t)*(1-t)*(1-t)*p0x + 3*(1-t)*(1-t)*t*p1x + 3*(1-t)*(t*t)*p2x + t*t*t*p3x;
					yp = (1-t)*(1-t)*(1-t)*p0y + 3*(1-t)*(1-t)*t*p1y + 3*(1-t)*(t*t)*p2y + t*t*t*p3y;
										
					shapes.get(currentShape).addPoint(new PointStruct(xp, yp));

					t += dt;
				}
			}
			
			currentPoint = new PointStruct(x, y);
			shapes.get(currentShape).addPoint(currentPoint);
		}
	
		public void arcTo(double x0, double y0, double rx, double ry, double xAxisRotation, boolean largeArcFlag, boolean sweepFlag, double x, double y) {
            Path2DUtil.arcToBezier(this, x0, y0, rx, ry, xAxisRotation, largeArcFlag, sweepFlag, x, y);
        }
		
		/**
		 * Returns the handler's own list, not a copy.
		 */
		public ArrayList<PathShape> getShapes() {
			return this.shapes;
		}
	}
}
