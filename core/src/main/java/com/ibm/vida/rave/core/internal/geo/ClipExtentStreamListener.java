/*
 * Clips a planar geometry stream to the factory's rectangle. Outside a line, a point passes only
 * when it is visible. Within a line, linePoint clamps each point, tests it and emits the visible
 * pieces, using clipLine for the crossing points. Between polygonStart and polygonEnd, output goes
 * to bufferListener while each ring's raw points are kept in polygon. polygonEnd restores the real
 * output and writes the whole rectangle, the segments joined by ClipUtil.clipPolygon, or nothing.
 */
package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.geo.StreamListener;
import com.ibm.vida.rave.core.geo.TransformStreamListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Clips planar geometry to a rectangle: points outside are dropped, lines are cut at the edges,
 * polygons are cut and closed along the edges.
 */
public final class ClipExtentStreamListener extends TransformStreamListener {

	/**
	 * Coordinates are clamped to ±1e9 before the visibility and intersection math; for example,
	 * infinity becomes 1e9.
	 */
	private static final double MAX = 1e9;

	private final ClipExtentStreamListenerFactory extent;
	private final ClipUtil.BufferListener bufferListener = new ClipUtil.BufferListener();
	/**
	 * This is the real output outside polygons and bufferListener inside them.
	 */
	private StreamListener listener;
	/**
	 * Non-null only between polygonStart and polygonEnd; lineEnd relies on this to tell ring mode
	 * from line mode.
	 */
	private List<List<double[]>> segments;
	private List<List<double[]>> polygon;
	private List<double[]> ring;
	private boolean inLine;
	// first point of the line, previous point
	private double x__, y__, x_, y_;
	/**
	 * v__ is the first point's visibility and v_ the previous point's; clean stays true until any
	 * ring segment crosses or enters the rectangle.
	 */
	private boolean v__, v_, first, clean;

	ClipExtentStreamListener(ClipExtentStreamListenerFactory extent, StreamListener listener) {
		super(listener);
		this.extent = extent;
		this.listener = listener;
	}

	@Override
	public void point(double x, double y, double z) {
		if (this.inLine)
			linePoint(x, y);
		else if (this.extent.visible(x, y))
			this.listener.point(x, y, z);
	}

	@Override
	public void lineStart() {
		this.inLine = true;
		if (this.polygon != null)
			this.polygon.add(this.ring = new ArrayList<double[]>());
		this.first = true;
		this.v_ = false;
		this.x_ = this.y_ = Double.NaN;
	}

	@Override
	public void lineEnd() {
		if (this.segments != null) {
			// Re-feeds the first point so the ring is closed. When both ends are visible, the
			// first and last buffered pieces are one piece across the ring start, so they are
			// joined.
			linePoint(this.x__, this.y__);
			if (this.v__ && this.v_)
				this.bufferListener.rejoin();
			this.segments.addAll(this.bufferListener.buffer());
		}
		this.inLine = false;
		// Closes the output line left open by a visible last point.
		if (this.v_)
			this.listener.lineEnd();
	}

	private void linePoint(double x, double y) {
		x = Math.max(-MAX, Math.min(MAX, x));
		y = Math.max(-MAX, Math.min(MAX, y));
		boolean v = this.extent.visible(x, y);
		if (this.polygon != null)
			this.ring.add(new double[] { x, y });
		if (this.first) {
			this.x__ = x;
			this.y__ = y;
			this.v__ = v;
			this.first = false;
			if (v) {
				this.listener.lineStart();
				this.listener.point(x, y, Double.NaN);
			}
		} else if (v && this.v_) {
			this.listener.point(x, y, Double.NaN);
		} else {
			// The segment from the previous point is trimmed in place. When the previous point was
			// hidden, a new output line starts at the entry point; when the current point is
			// hidden, the line ends at the exit point.
			double[] l = { this.x_, this.y_, x, y };
			if (this.extent.clipLine(l)) {
				if (!this.v_) {
					this.listener.lineStart();
					this.listener.point(l[0], l[1], Double.NaN);
				}
				this.listener.point(l[2], l[3], Double.NaN);
				if (!v)
					this.listener.lineEnd();
				this.clean = false;
			} else if (v) {
				this.listener.lineStart();
				this.listener.point(x, y, Double.NaN);
				this.clean = false;
			}
		}
		this.x_ = x;
		this.y_ = y;
		this.v_ = v;
	}

	@Override
	public void polygonStart() {
		this.listener = this.bufferListener;
		this.segments = new ArrayList<List<double[]>>();
		this.polygon = new ArrayList<List<double[]>>();
		this.clean = true;
	}

	@Override
	public void polygonEnd() {
		this.listener = this.stream;
		// Tests the corner (x0, y1) against the raw rings. If no ring was cut and that corner is
		// inside, the polygon encloses the whole rectangle, which is emitted as its own ring.
		boolean clipStartInside = insidePolygon(this.extent.x0, this.extent.y1),
				inside = this.clean && clipStartInside, visible = !this.segments.isEmpty();
		if (inside || visible) {
			this.listener.polygonStart();
			if (inside) {
				this.listener.lineStart();
				this.extent.interpolate.interpolate(null, null, 1, this.listener);
				this.listener.lineEnd();
			}
			if (visible)
				ClipUtil.clipPolygon(this.segments, this.extent.compare, clipStartInside, this.extent.interpolate,
						this.listener);
			this.listener.polygonEnd();
		}
		// Clearing segments returns lineEnd to plain line mode.
		this.segments = this.polygon = null;
		this.ring = null;
	}

	/** Winding number test of a point against the rings of the polygon. */
	private boolean insidePolygon(double x, double y) {
		// Winding number test: an upward edge with the point on its left adds one, and a downward
		// edge with the point on its right subtracts one; any nonzero total means inside.
		int wn = 0;
		for (List<double[]> v : this.polygon) {
			int m = v.size();
			if (m == 0)
				continue;
			double[] a = v.get(0);
			for (int j = 1; j < m; ++j) {
				double[] b = v.get(j);
				double cross = (b[0] - a[0]) * (y - a[1]) - (b[1] - a[1]) * (x - a[0]);
				if (a[1] <= y) {
					if (b[1] > y && cross > 0)
						++wn;
				} else {
					if (b[1] <= y && cross < 0)
						--wn;
				}
				a = b;
			}
		}
		return wn != 0;
	}

	@Override
	public void sphere() {
		// Passed through unclipped.
		this.listener.sphere();
	}

}
