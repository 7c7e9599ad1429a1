package com.ibm.vida.rave.render.internal.nodes.awt;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays text out along a path, as SVG's textPath does.
 */
final class TextPathUtility {

	/** The flatness used to measure the path */
	private static final double FLATNESS = 0.5;

	private TextPathUtility() {
	}

	/**
	 * Returns the outlines of the glyphs of the text placed along the path: each glyph is centred on the
	 * point of the path at its distance from the start, turned to the path's direction there. Glyphs whose
	 * middle falls outside the path are left out.
	 * 
	 * @param xoffset
	 *            the distance along the path where the text starts
	 * @param yoffset
	 *            the shift of the baseline across the path
	 */
	static Shape transformTextOnPath(Shape path, String text, Font font, FontRenderContext frc, double xoffset,
			double yoffset) {
		// the line segments of the flattened path: x1, y1, x2, y2, and the distance at their start
		List<double[]> segments = new ArrayList<double[]>();
		double length = 0;
		double[] coords = new double[6];
		double moveX = 0, moveY = 0, lastX = 0, lastY = 0;
		// A flattened iterator yields only move, line and close segments, so coords[0] and
		// coords[1] always hold the end point.
		for (PathIterator it = path.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
			int type = it.currentSegment(coords);
			if (type == PathIterator.SEG_MOVETO) {
				moveX = lastX = coords[0];
				moveY = lastY = coords[1];
				continue;
			}
			// A close runs back to the start of its subpath.
			double x = type == PathIterator.SEG_CLOSE ? moveX : coords[0];
			double y = type == PathIterator.SEG_CLOSE ? moveY : coords[1];
			double d = Math.hypot(x - lastX, y - lastY);
			// Zero-length segments are skipped, so s[5], used as a divisor below, is never zero. A
			// moveTo jump adds no length, so text runs on across subpaths.
			if (d > 0) {
				segments.add(new double[] { lastX, lastY, x, y, length, d });
				length += d;
			}
			lastX = x;
			lastY = y;
		}

		Path2D result = new Path2D.Double();
		// A path with no drawn length yields an empty shape.
		if (segments.isEmpty()) {
			return result;
		}
		GlyphVector glyphs = font.createGlyphVector(frc, text);
		// the glyphs' middles only move forward along the path, and so does the segment they fall in
		int segment = 0;
		for (int i = 0; i < glyphs.getNumGlyphs(); i++) {
			double gx = glyphs.getGlyphPosition(i).getX();
			double half = glyphs.getGlyphMetrics(i).getAdvance() / 2;
			double mid = xoffset + gx + half;
			// For example, a glyph at gx 10 with advance 6 and xoffset 5 has mid 18. It is placed
			// only if 18 lies between 0 and length.
			if (mid < 0 || mid > length) {
				continue;
			}
			// The last segment is the cap, so a mid equal to length lands at its end with f = 1.
			while (segment < segments.size() - 1 && segments.get(segment)[4] + segments.get(segment)[5] < mid) {
				segment++;
			}
			double[] s = segments.get(segment);
			double f = (mid - s[4]) / s[5];
			AffineTransform at = new AffineTransform();
			at.translate(s[0] + f * (s[2] - s[0]), s[1] + f * (s[3] - s[1]));
			at.rotate(Math.atan2(s[3] - s[1], s[2] - s[0]));
			// Moves the glyph's middle to the origin before the rotation and placement above
			// apply. yoffset shifts it across the path.
			at.translate(-(gx + half), yoffset);
			result.append(at.createTransformedShape(glyphs.getGlyphOutline(i)), false);
		}
		return result;
	}
}
