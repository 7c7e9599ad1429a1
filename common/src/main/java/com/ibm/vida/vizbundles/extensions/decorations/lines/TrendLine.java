package com.ibm.vida.vizbundles.extensions.decorations.lines;

import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;

import java.util.Map;

/**
 * The least-squares straight line through data points of a categorical chart: x is a category
 * index, y a value of the value axis.
 * Properties (besides AbstractLine's): "points" (the data points, as [x, y] pairs or {x, y}),
 * "smooth" (draw the line through its params with a cardinal curve rather than straight segments).
 */
public class TrendLine extends AbstractLine {

	private final int[][] params;
	private final boolean smooth;

	public TrendLine(Map<String, ?> _properties) {
		this(new DecorationProperties(_properties));
	}

	private TrendLine(DecorationProperties _properties) {
		super(_properties);
		params = fit(_properties.getPoints("points"));
		smooth = _properties.getBoolean("smooth", false);
	}

	/**
	 * @return the fitted line's [category index, value] at each category index from the first to
	 *         the last one of the data points (values rounded); none when the points have fewer
	 *         than two distinct categories
	 */
	public int[][] getParams() {
		return params;
	}

	public boolean isSmooth() {
		return smooth;
	}

	/** Fits y = a + b * x by least squares and samples it at each category index in the points' span. */
	private static int[][] fit(IPoint[] _points) {
		int n = _points.length;
		double meanX = 0, meanY = 0;
		for (IPoint point : _points) {
			// With no points the loop never runs, so n = 0 does not divide. The n < 2 check below
			// then returns no params.
			meanX += point.getX() / n;
			meanY += point.getY() / n;
		}
		double sxx = 0, sxy = 0;
		int first = Integer.MAX_VALUE, last = Integer.MIN_VALUE;
		for (IPoint point : _points) {
			double dx = point.getX() - meanX;
			sxx += dx * dx;
			sxy += dx * (point.getY() - meanY);
			// The span uses rounded x, so 0.4 and 2.6 give indexes 0 to 3.
			first = Math.min(first, (int) Math.round(point.getX()));
			last = Math.max(last, (int) Math.round(point.getX()));
		}
		// There is no line for fewer than two points, for one category (0.9 and 1.1 both give 1),
		// or for no x spread. The sxx check also prevents a division by zero.
		if (n < 2 || first == last || sxx == 0)
			return new int[0][];
		double slope = sxy / sxx;
		double intercept = meanY - slope * meanX;
		// There is one entry per category index, so first 2 and last 5 give four entries.
		int[][] result = new int[last - first + 1][];
		for (int x = first; x <= last; x++)
			result[x - first] = new int[] { x, (int) Math.round(intercept + slope * x) };
		return result;
	}
}
