/*
 * Collects path commands for one scene node, flattens them to line segments in transformed
 * coordinates, and turns them into a closed polygon for an image map. Each point is mapped through
 * the node matrix as it arrives, and bezier curves and elliptical arcs are split by recursive
 * bisection until consecutive points lie within the flattening tolerance. Only the first subpath
 * is kept: a closePath, or a moveTo after drawing, stops further points being added. `points` then
 * picks a result by size: a small square, a capped band around a line or open polyline, or the
 * closed polygon pushed outward.
 */
package com.ibm.vida.rave.library.ext.imagemap.internal.geom;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Path2DHandler;
import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.transform.Matrix;

import java.util.List;

class ImageMapPathHandler implements Path2DHandler {
	private final double _flattenPixels;
	private final double _outlinePixels;
	private final double _expandPixels;
	/**
	 * Side of the fallback square, and the bounding-box size below which a shape collapses to it.
	 * It is twice the larger of outline and expansion; for example outline 0.5 and expand 3 give
	 * 6.
	 */
	private final double _minimumSize;
	/**
	 * Matrix entries are kept in row order for pt: _ma, _mb and _me give x, and _mc, _md and _mf
	 * give y. That is why _mb takes c and _mc takes b.
	 */
	private final double _ma;
	private final double _mb;
	private final double _mc;
	private final double _md;
	private final double _me;
	private final double _mf;
	private final ArrayEx<PointStruct> _points;
	/**
	 * _closed makes points() expand rather than outline. _curr is the last transformed point and
	 * starts the next curve. _start marks that a moveTo has been seen. _lastMoveto lets repeated
	 * moveTo calls overwrite one point. _add is cleared once the first subpath ends.
	 */
	private boolean _closed;
	private PointStruct _curr;
	private PointStruct _start;
	private boolean _lastMoveto;
	private boolean _add;

	ImageMapPathHandler(Matrix nodeMatrix, double flattenPixels, double outlinePixels, double expandPixels) {
		if (nodeMatrix != null) {
			_ma = nodeMatrix.a;
			_mb = nodeMatrix.c;
			_mc = nodeMatrix.b;
			_md = nodeMatrix.d;
			_me = nodeMatrix.e;
			_mf = nodeMatrix.f;
		} else {
			_ma = 1.0;
			_mb = 0.0;
			_mc = 0.0;
			_md = 1.0;
			_me = 0.0;
			_mf = 0.0;
		}
		_flattenPixels = Math.max(2, flattenPixels);
		_outlinePixels = Math.max(0.5, outlinePixels);
		_expandPixels = Math.max(0.0, expandPixels);
		_minimumSize = 2.0 * Math.max(_outlinePixels, _expandPixels);
		_points = new ArrayEx<PointStruct>();
		_closed = false;
		_curr = new PointStruct(0.0, 0.0);
		_start = null;
		_lastMoveto = false;
		_add = true;
	}

	List<PointStruct> points() {
		int n = _points.size();
		if (n == 0) {
			// With no points at all, the result is a square centered up and to the left of the
			// origin, offset further by the outline width.
			return outlinePoint(-10.0 - _outlinePixels, -10.0 - _outlinePixels);
		}
		if (n == 1) {
			return outlinePoint(_points.get(0).x, _points.get(0).y);
		}
		PointStruct p = _points.get(0);
		double minx = p.x, miny = p.y, maxx = p.x, maxy = p.y;
		for (int i = 1 ; i < n ; ++i) {
			p = _points.get(i);
			minx = Math.min(minx, p.x);
			miny = Math.min(miny, p.y);
			maxx = Math.max(maxx, p.x);
			maxy = Math.max(maxy, p.y);
		}
		// When both extents are within _minimumSize, the shape is replaced by the fallback square
		// at its box center, so even tiny shapes cover an area of _minimumSize square.
		if (maxx - minx <= _minimumSize && maxy - miny <= _minimumSize) {
			return outlinePoint((minx + maxx) / 2.0, (miny + maxy) / 2.0);
		}
		if (n == 2) {
			return outlineLine(_points.get(0), _points.get(1));
		}
		// Closed shapes are grown from their box center; open ones with three or more points
		// become a band around the polyline.
		if (_closed) {
			return expandPoly(_points, (minx + maxx) / 2.0, (miny + maxy) / 2.0);
		} else {
			return outlinePoly(_points);
		}
	}

	public void fail(int index) {
	}

	public void startPath() {
	}

	public void closePath() {
		_closed = true;
		_add = false;
		_lastMoveto = false;
	}

	public void moveTo(double x, double y) {
		// A moveTo after any drawing command ends the first subpath, so all later subpaths are
		// ignored.
		if (_start != null && !_lastMoveto) {
			_add = false;
		}
		if (_add) {
			PointStruct p = pt(x, y);
			_curr.x = p.x;
			_curr.y = p.y;
			_start = new PointStruct(p.x, p.y);
			// Consecutive moveTo calls replace the pending start point instead of adding another,
			// so only the last one counts.
			if (_lastMoveto) {
				PointStruct oldP = _points.get((int)_points.size() -1);
				oldP.x = p.x;
				oldP.y = p.y;
			} else {
				_points.add(p);
			}
		}
		_lastMoveto = true;
	}

	public void lineTo(double x, double y) {
		if (_add) {
			PointStruct p = pt(x, y);
			_curr.x = p.x;
			_curr.y = p.y;
			_points.add(p);
		}
		_lastMoveto = false;
	}

	public void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y) {
		if (_add) {
			PointStruct p = pt(x, y);
			// Control points are transformed first, so the flattening tolerance is measured in
			// transformed coordinates. The start point is already in the list and is not added
			// again.
			doBezierCurveTo(0.0, _curr, 1.0, p, _curr, pt(cp1x, cp1y), pt(cp2x, cp2y), p);
			_curr.x = p.x;
			_curr.y = p.y;
		}
		_lastMoveto = false;
	}

	/**
	 * Bisects the parameter interval [t0,t1]. The midpoint is added once it lies within
	 * _flattenPixels of pt0; otherwise the left half is split first, then the same test runs for
	 * the right half. Points therefore arrive in curve order and each interval's end is added
	 * exactly once. With tolerance 2, a curve whose t=0.5 point is 1.5 from each end adds just
	 * that midpoint and the end point.
	 */
	private void doBezierCurveTo(double t0, PointStruct pt0, double t1, PointStruct pt1, PointStruct p0, PointStruct p1, PointStruct p2, PointStruct p3) {
		double m = (t0 + t1) / 2.0;
		PointStruct pM = cubicBezierPoint(m, p0, p1, p2, p3);
		if (distance(pt0, pM) <= _flattenPixels) {
			_points.add(pM);
		} else {
			doBezierCurveTo(t0, pt0, m, pM, p0, p1, p2, p3);
		}
		if (distance(pM, pt1) <= _flattenPixels) {
			_points.add(pt1);
		} else {
			doBezierCurveTo(m, pM, t1, pt1, p0, p1, p2, p3);
		}
	}

	private static PointStruct cubicBezierPoint(double t, PointStruct p0, PointStruct p1, PointStruct p2, PointStruct p3) {
		double xp = (1.0 - t)*(1.0 - t)*(1.0 - t)*p0.x
			+ 3.0*(1.0 - t)*(1.0 - t)*t*p1.x
			+ 3.0*(1.0 - t)*(t*t)*p2.x
			+ t*t*t*p3.x; 
		double yp = (1.0 - t)*(1.0 - t)*(1.0 - t)*p0.y
			+ 3.0*(1.0 - t)*(1.0 - t)*t*p1.y
			+ 3.0*(1.0 - t)*(t*t)*p2.y
			+ t*t*t*p3.y; 
		return new PointStruct(xp, yp);
	}

	public void quadraticCurveTo(double cpx, double cpy, double x, double y) {
		if (_add) {
			PointStruct p = pt(x, y);
			doBezierQuadTo(0.0, _curr, 1.0, p, _curr, pt(cpx, cpy), p);
			_curr.x = p.x;
			_curr.y = p.y;
		}
		_lastMoveto = false;
	}

	/**
	 * Same bisection as doBezierCurveTo, evaluated on the quadratic curve.
	 */
	private void doBezierQuadTo(double t0, PointStruct pt0, double t1, PointStruct pt1, PointStruct p0, PointStruct p1, PointStruct p2) {
		double m = (t0 + t1) / 2.0;
		PointStruct pM = quadraticBezierPoint(m, p0, p1, p2);
		if (distance(pt0, pM) <= _flattenPixels) {
			_points.add(pM);
		} else {
			doBezierQuadTo(t0, pt0, m, pM, p0, p1, p2);
		}
		if (distance(pM, pt1) <= _flattenPixels) {
			_points.add(pt1);
		} else {
			doBezierQuadTo(m, pM, t1, pt1, p0, p1, p2);
		}
	}

	private static PointStruct quadraticBezierPoint(double t, PointStruct p0, PointStruct p1, PointStruct p2) {
		double xp = (1.0 - t)*(1.0 - t)*p0.x
			+ 2.0*(1.0 - t)*t*p1.x
			+ t*t*p2.x;
		double yp = (1.0 - t)*(1.0 - t)*p0.y
			+ 2.0*(1.0 - t)*t*p1.y
			+ t*t*p2.y;
		return new PointStruct(xp, yp);
	}

	/**
	 * x0,y0 is taken as the arc's start, not _curr. This follows the SVG endpoint-to-center
	 * conversion. A zero radius or identical endpoints fall back to a straight line, and radii too
	 * small to span the endpoints are scaled up. Then the center and the start and sweep angles
	 * are found, and the arc is flattened.
	 */
	public void arcTo(double x0, double y0, double rx, double ry, double xAxisRotation, boolean largeArcFlag, boolean sweepFlag, double x, double y) {
		if (!_add) {
			_lastMoveto = false;
			return;
		}
		double dx2 = (x0 - x) / 2.0;
		double dy2 = (y0 - y) / 2.0;
		if ((dx2 == 0.0 && dy2 == 0.0) || rx == 0.0 || ry == 0.0) {
			lineTo(x, y);
			return;
		}
		double angle = xAxisRotation % 360.0;
		double angleRad = angle / 180.0 * Math.PI;
		double cosAngle = Math.cos(angleRad);
		double sinAngle = Math.sin(angleRad);
		// Half the chord, rotated into the ellipse's axes.
		double x1 =  cosAngle * dx2 + sinAngle * dy2;
		double y1 = -sinAngle * dx2 + cosAngle * dy2;
		double rxAbs = Math.abs(rx);
		double ryAbs = Math.abs(ry);
		double Prx = rxAbs * rxAbs;
		double Pry = ryAbs * ryAbs;
		double Px1 = x1 * x1;
		double Py1 = y1 * y1;
		double radiiCheck = Px1/Prx + Py1/Pry;
		// Radii too small to reach both endpoints are scaled by one factor until they just do.
		// Endpoints (0,0) and (10,0) with rx=ry=2 give a check value of 6.25, so both radii become
		// 5 and the center lands on the chord midpoint (5,0).
		if (radiiCheck > 1) {
			rxAbs = Math.sqrt(radiiCheck) * rxAbs;
			ryAbs = Math.sqrt(radiiCheck) * ryAbs;
			Prx = rxAbs * rxAbs;
			Pry = ryAbs * ryAbs;
		}
		// The flags choose between the two candidate centers: the sign is negative when
		// largeArcFlag equals sweepFlag.
		double sign = (largeArcFlag == sweepFlag) ? -1.0 : 1.0;
		double sq = (Prx*Pry - Prx*Py1 - Pry*Px1) / (Prx*Py1 + Pry*Px1);
		// After the radii have just been scaled, this value can come out slightly negative;
		// clamping keeps sqrt defined.
		sq = sq < 0.0 ? 0.0 : sq;
		double coef = sign * Math.sqrt(sq);
		double cx1 = coef *  (rxAbs * y1 / ryAbs);
		double cy1 = coef * -(ryAbs * x1 / rxAbs);
		double sx2 = (x0 + x) / 2.0;
		double sy2 = (y0 + y) / 2.0;
		double cx = sx2 + (cosAngle * cx1 - sinAngle * cy1);
		double cy = sy2 + (sinAngle * cx1 + cosAngle * cy1);
		double ux =  (x1 - cx1) / rxAbs;
		double uy =  (y1 - cy1) / ryAbs;
		double vx = (-x1 - cx1) / rxAbs;
		double vy = (-y1 - cy1) / ryAbs;
		double n = Math.sqrt(ux*ux + uy*uy);
		double p = ux;
		sign = (uy < 0.0) ? -1.0 : 1.0;
		double arccos = Math.max(-1.0, Math.min(1.0, p/n));
		// Start angle: the signed angle in degrees from the x axis to the start point on the
		// unit-scaled ellipse.
		double angleStart = sign * Math.acos(arccos) * 180.0 / Math.PI;
		n = Math.sqrt((ux*ux + uy*uy) * (vx*vx + vy*vy));
		p = ux*vx + uy*vy;
		sign = (ux*vy - uy*vx) < 0.0 ? -1.0 : 1.0;
		arccos = Math.max(-1.0, Math.min(1.0, p/n));
		double angleExtent = sign * Math.acos(arccos) * 180.0 / Math.PI;
		// Forces the extent to match the sweep direction: negative for sweepFlag false, positive
		// for true.
		if (!sweepFlag && angleExtent > 0.0) {
			angleExtent -= 360.0;
		} else if (sweepFlag && angleExtent < 0.0) {
			angleExtent += 360.0;
		}
		angleExtent %= 360.0;
		angleStart %= 360.0;

		// Rotation and center of the ellipse in untransformed coordinates. arcPoint applies them,
		// then pt maps the result through the node matrix.
		Matrix ellipseMatrix = new Matrix(cosAngle, -sinAngle, sinAngle, cosAngle, cx, cy);
		PointStruct pp = pt(x, y);
		// Angles are converted to radians for doArcTo. The end point is transformed once and
		// reused as _curr afterwards.
		doArcTo(angleStart * Math.PI / 180.0, pt(x0, y0), (angleStart + angleExtent) * Math.PI / 180.0, pp, rxAbs, ryAbs, ellipseMatrix);
		_curr.x = pp.x;
		_curr.y = pp.y;
		_lastMoveto = false;
	}

	/**
	 * Same bisection as for the curves, but it splits the angle range [a0,a1] instead of a curve
	 * parameter.
	 */
	private void doArcTo(double a0, PointStruct p0, double a1, PointStruct p1, double rx, double ry, Matrix m) {
		double aM = (a0 + a1) / 2.0;
		PointStruct pM = arcPoint(aM, rx, ry, m);
		if (distance(p0, pM) <= _flattenPixels) {
			_points.add(pM);
		} else {
			doArcTo(a0, p0, aM, pM, rx, ry, m);
		}
		if (distance(pM, p1) <= _flattenPixels) {
			_points.add(p1);
		} else {
			doArcTo(aM, pM, a1, p1, rx, ry, m);
		}
	}

	private PointStruct arcPoint(double a, double rx, double ry, Matrix m) {
		double x = rx*Math.cos(a);
		double y = ry*Math.sin(a);
		return pt(m.a*x + m.b*y + m.e, m.c*x + m.d*y + m.f);
	}

	private List<PointStruct> outlinePoint(double cx, double cy) {
		// Square of side _minimumSize centered on the point; with outline 0.5 and no expansion it
		// is 1 by 1.
		double s = _minimumSize / 2.0;
		return new ArrayEx<PointStruct>(new PointStruct[] {
			new PointStruct(cx-s, cy-s),
			new PointStruct(cx-s, cy+s),
			new PointStruct(cx+s, cy+s),
			new PointStruct(cx+s, cy-s),
		});
	}

	/**
	 * Hexagon around the segment: offsets of outlinePixels to each side, plus a pointed cap
	 * reaching outlinePixels past each end. For (0,0) to (10,0) with outline 1, the vertices are
	 * (-1,0), (0,-1), (10,-1), (11,0), (10,1) and (0,1).
	 */
	private List<PointStruct> outlineLine(PointStruct p1, PointStruct p2) {
		double[] d = new double[2];
		getNormalizedDirection(p1, p2, d);
		d[0] *= _outlinePixels;
		d[1] *= _outlinePixels;
		return new ArrayEx<PointStruct>(new PointStruct[] {
			new PointStruct(p1.x - d[0], p1.y - d[1]),
			new PointStruct(p1.x + d[1], p1.y - d[0]),
			new PointStruct(p2.x + d[1], p2.y - d[0]),
			new PointStruct(p2.x + d[0], p2.y + d[1]),
			new PointStruct(p2.x - d[1], p2.y + d[0]),
			new PointStruct(p1.x - d[1], p1.y + d[0]),
		});
	}

	/**
	 * Moves each vertex _expandPixels further from the box center, along the line from the center
	 * through it; a vertex exactly on the center stays put. For example, center (0,0), vertex
	 * (3,4) and expansion 2 give (4.2,5.6). With no expansion, the handler's own list is returned.
	 */
	private List<PointStruct> expandPoly(ArrayEx<PointStruct> points, double xc, double yc) {
		if (_expandPixels <= 0.0) {
			return points;
		}
		ArrayEx<PointStruct> result = new ArrayEx<PointStruct>();
		for (PointStruct p : points) {
			double x = p.x;
			double y = p.y;
			double dx = x - xc;
			double dy = y - yc;
			double l = Math.sqrt(dx*dx + dy*dy);
			if (l > 0.0) {
				x += _expandPixels * dx / l;
				y += _expandPixels * dy / l;
			}
			result.add(new PointStruct(x, y));
		}
		return result;
	}

	/**
	 * The result holds 2N+2 vertices walked as one ring. Index 0 is the cap behind the first
	 * point, 1 to N run along one side, N+1 is the cap past the last point, and N+2 to 2N+1 come
	 * back along the other side. For N=3 that is 0 cap, 1 to 3 one side, 4 cap, 5 to 7 the other
	 * side.
	 */
	private List<PointStruct> outlinePoly(ArrayEx<PointStruct> inPoints) {
		ArrayEx<PointStruct> points = dropClosePoints(inPoints);
		int N = points.size();
		if (N == 2) {
			return outlineLine(points.get(0), points.get(1));
		}
		ArrayEx<PointStruct> result = new ArrayEx<PointStruct>();
		result.setLength(2 * N + 2);
		double[] d = new double[2];
		PointStruct p = points.get(0);
		getNormalizedDirection(p, points.get(1), d);
		d[0] *= _outlinePixels;
		d[1] *= _outlinePixels;
		result.set(0, new PointStruct(p.x - d[0], p.y - d[1]));
		result.set(1, new PointStruct(p.x + d[1], p.y - d[0]));
		result.set(2*N + 1, new PointStruct(p.x - d[1], p.y + d[0]));
		// Each inner vertex is offset by outlinePixels to either side along the normal from
		// getNormalizedBisector, with no extra widening at sharp turns.
		for (int i = 1 ; i < N - 1; ++i) {
			p = points.get(i);
			getNormalizedBisector(points.get(i - 1), p, points.get(i + 1), d);
			d[0] *= _outlinePixels;
			d[1] *= _outlinePixels;
			result.set(i+1, new PointStruct(p.x + d[0], p.y + d[1]));
			result.set(2*N + 1 - i, new PointStruct(p.x - d[0], p.y - d[1]));
		}
		p = points.get(N - 1);
		getNormalizedDirection(points.get(N - 2), p, d);
		d[0] *= _outlinePixels;
		d[1] *= _outlinePixels;
		result.set(N + 1, new PointStruct(p.x + d[0], p.y + d[1]));
		result.set(N, new PointStruct(p.x + d[1], p.y - d[0]));
		result.set(N + 2, new PointStruct(p.x - d[1], p.y + d[0]));
		return result;
	}

	/**
	 * Keeps a point only if it is at least 1 unit from the last kept one. The final point is
	 * always kept, and it replaces the last kept point when the two are closer than that.
	 */
	private static ArrayEx<PointStruct> dropClosePoints(ArrayEx<PointStruct> points) {
		int N = points.size();
		ArrayEx<PointStruct> result = new ArrayEx<PointStruct>();
		PointStruct prev = points.get(0);
		result.add(prev);
		for (int i = 1 ; i < N - 1; ++i) {
			if (distance(prev, points.get(i)) >= 1.0) {
				prev = points.get(i);
				result.add(prev);
			}
		}
		if (distance(prev, points.get(N - 1)) >= 1.0) {
			result.add(points.get(N - 1));
		} else {
			result.set(result.size() - 1, points.get(N - 1));
		}
		return result;
	}

	/**
	 * Maps user coordinates through the node matrix: x' = a·x + c·y + e and y' = b·x + d·y + f, in
	 * the matrix's own field names.
	 */
	private PointStruct pt(double x, double y) {
		return new PointStruct(_ma*x + _mb*y + _me, _mc*x + _md*y + _mf);
	}

	private static double distance(PointStruct p0, PointStruct p1) {
		double dx = p1.x - p0.x;
		double dy = p1.y - p0.y;
		return Math.sqrt(dx*dx + dy*dy);
	}

	private static void getNormalizedDirection(PointStruct p1, PointStruct p2, double[] result) {
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		double d = Math.sqrt(dx*dx + dy*dy);
		result[0] = dx / d;
		result[1] = dy / d;
	}

	/**
	 * Gives the unit offset direction for an inner vertex: the sum of the incoming and outgoing
	 * unit directions, turned to the same (dy,-dx) side used at the ends.
	 */
	private static void getNormalizedBisector(PointStruct prev, PointStruct curr, PointStruct next, double[] result) {
		double dx0 = curr.x - prev.x;
		double dy0 = curr.y - prev.y;
		double l = Math.sqrt(dx0*dx0 + dy0*dy0);
		dx0 /= l;
		dy0 /= l;
		double dx1 = next.x - curr.x;
		double dy1 = next.y - curr.y;
		l = Math.sqrt(dx1*dx1 + dy1*dy1);
		dx1 /= l;
		dy1 /= l;
		// For a nearly straight run, the incoming segment's normal is used directly.
		if (Math.abs(dx1 - dx0) < 0.001 && Math.abs(dy1 - dy0) < 0.001) {
			// same direction: point perpendicular to prev
			result[0] =  dy0;
			result[1] = -dx0;
			return;
		}
		// Near a full reversal the sum is close to zero and cannot be normalised reliably, so the
		// offset points back along the incoming direction instead.
		if (Math.abs(dx1 + dx0) < 0.001 && Math.abs(dy1 + dy0) < 0.001) {
			// reversed direction: point backward
			result[0] = -dx0;
			result[1] = -dy0;
			return;
		}
		double dx = dx0 + dx1;
		double dy = dy0 + dy1;
		l = Math.sqrt(dx*dx + dy*dy);
		result[0] =  dy / l;
		result[1] = -dx / l;
	}
}
