/*
 * Static helpers that apply a Matrix to points and rectangles with the same SVG mapping as Matrix.
 * Points go through multiplyX and multiplyY. transformBounds builds the four corners of a
 * rectangle, maps them, and takes their axis-aligned box.
 */
package com.ibm.vida.rave.core.transform;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.geom.RectStruct;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public final class MatrixUtil {
	private MatrixUtil() {
	}
	
	//transforms are in 2d space so this must be an even number
	public static void mapPoints(final double[] values, final Matrix matrix) {
		final int len = values.length;
		for (int i = 0; (i < len); i += 2) {
			// Both coordinates are computed before either is written back, because py still needs
			// the original x in values[i].
			final double px = MatrixUtil.multiplyX(matrix, values[i], values[i + 1]);
			final double py = MatrixUtil.multiplyY(matrix, values[i], values[i + 1]);
			values[i] = px;
			values[i + 1] = py;
		}
	}
	
	public static Matrix create(final double a, final double b, final double c, final double d, final double e, final double f) {
		// Gives the same result as the six-argument Matrix constructor.
		final Matrix m = MatrixUtil.identity();
		m.a = a;
		m.b = b;
		m.c = c;
		m.d = d;
		m.e = e;
		m.f = f;
		return m;
	}
	
	private static PointStruct transformPoint(final PointStruct pt, final Matrix matrix) {
		final double x = MatrixUtil.multiplyX(matrix, pt.x, pt.y);
		final double y = MatrixUtil.multiplyY(matrix, pt.x, pt.y);
		return new PointStruct(x, y);
	}

	private static double multiplyX(final Matrix matrix, final double x, final double y) {
		return (x * matrix.a) + (y * matrix.c) + (double) matrix.e;
	}

	private static double multiplyY(final Matrix matrix, final double x, final double y) {
		return (x * matrix.b) + (y * matrix.d) + (double) matrix.f;
	}
	
	/**
	 * Returns the smallest axis-aligned rectangle that holds all four mapped corners. For rect
	 * (0,0,2,1) rotated 90 degrees, the corners go to (0,0), (0,2), (-1,0) and (-1,2), giving x
	 * -1, y 0, width 1 and height 2, up to rounding.
	 */
	public static RectStruct transformBounds(final RectStruct rect, final Matrix matrix) {
		// The infinite starting bounds let the first corner set all four extremes.
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		for (final PointStruct pt : MatrixUtil.transformCorners(rect, matrix)) {
			minX = Math.min(minX, pt.x);
			maxX = Math.max(maxX, pt.x);
			minY = Math.min(minY, pt.y);
			maxY = Math.max(maxY, pt.y);
		}
		return new RectStruct(minX, minY, maxX - minX, maxY - minY);
	}

	private static ArrayEx<PointStruct> transformCorners(final RectStruct bounds, final Matrix matrix) {
		final List<PointStruct> corners = new ArrayList<PointStruct>();
		corners.add(new PointStruct(bounds.x, bounds.y));
		corners.add(new PointStruct(bounds.x + bounds.width, bounds.y));
		corners.add(new PointStruct(bounds.x, bounds.y + bounds.height));
		corners.add(new PointStruct(bounds.x + bounds.width, bounds.y + bounds.height));
		return MatrixUtil.transformPoints(corners, matrix);
	}
	
	private static ArrayEx<PointStruct> transformPoints(final List<PointStruct> points, final Matrix matrix) {
		final ArrayEx<PointStruct> result = new ArrayEx<PointStruct>();
		for (final PointStruct pt : points)
		{
			result.add(MatrixUtil.transformPoint(pt, matrix));
		}
		return result;
	}
	
	public static Matrix identity() {
		return new Matrix(1, 0, 0, 1, 0, 0);
	}
	
	public static String matrixToString(final Matrix m) { 
		return "matrix("+m.a+","+m.b+","+m.c+","+m.d+","+m.e+","+m.f+")";
	}
	
	public static boolean isIdentityMatrix(final Matrix m) {
		// The comparison is exact, so a matrix that is the identity only up to rounding, such as
		// rotate(360), is not reported as the identity.
		return m.a == 1.0 && m.b == 0 && m.c == 0 && m.d == 1.0 && m.e == 0 && m.f == 0;
	}
}
