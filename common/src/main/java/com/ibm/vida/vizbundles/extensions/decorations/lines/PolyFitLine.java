package com.ibm.vida.vizbundles.extensions.decorations.lines;

import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.decorations.DecorationProperties;

import java.util.Arrays;
import java.util.Map;

/**
 * The least-squares polynomial of a given order through data points of a chart with two
 * continuous axes: y = sum of params[j] * (x - center)^j, the center being the points' mean x
 * (which keeps the fit well conditioned).
 * Properties (besides AbstractLine's): "points" (the data points, as [x, y] pairs or {x, y}),
 * "order" (the polynomial's degree, 2; lowered to the number of distinct x values less one).
 */
public class PolyFitLine extends AbstractLine {

	private final double center;
	private final double[] params;

	public PolyFitLine(Map<String, ?> _properties) {
		this(new DecorationProperties(_properties));
	}

	private PolyFitLine(DecorationProperties _properties) {
		super(_properties);
		IPoint[] points = _properties.getPoints("points");
		// With no points, the mean below would divide by zero.
		if (points.length == 0)
			throw new IllegalArgumentException("A polynomial fit needs data points");
		double sum = 0;
		for (IPoint point : points)
			sum += point.getX();
		// The x values 1, 2 and 6 give a center of 3.
		center = sum / points.length;
		// n distinct x values determine a polynomial of degree at most n - 1. A higher order would
		// make the normal matrix singular.
		long distinctX = Arrays.stream(points).mapToDouble(IPoint::getX).distinct().count();
		// A negative order becomes 0. An order of 5 with three distinct x becomes 2. A single
		// distinct x gives a constant, the mean y.
		int order = (int) Math.min(Math.max(_properties.getInt("order", 2), 0), distinctX - 1);
		params = fit(points, center, order);
	}

	/** @return the polynomial's coefficients, params[j] being the one of (x - center)^j */
	public double[] getParams() {
		return params;
	}

	public double getCenter() {
		return center;
	}

	/** Solves the normal equations of the least-squares fit by Gaussian elimination with partial pivoting. */
	private static double[] fit(IPoint[] _points, double _center, int _order) {
		int size = _order + 1;
		double[][] a = new double[size][size + 1];
		for (IPoint point : _points) {
			// Entry (i, j) of the normal matrix sums (x - center)^(i + j), so order 2 needs powers
			// 0 to 4.
			double[] powers = new double[2 * size - 1];
			powers[0] = 1;
			for (int k = 1; k < powers.length; k++)
				powers[k] = powers[k - 1] * (point.getX() - _center);
			for (int i = 0; i < size; i++) {
				for (int j = 0; j < size; j++)
					a[i][j] += powers[i + j];
				// The extra column holds the right-hand side: the sum of (x - center)^i * y.
				a[i][size] += powers[i] * point.getY();
			}
		}
		for (int col = 0; col < size; col++) {
			// Moving the largest magnitude onto the diagonal keeps rounding error small.
			int pivot = col;
			for (int row = col + 1; row < size; row++) {
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col]))
					pivot = row;
			}
			double[] swap = a[col];
			a[col] = a[pivot];
			a[pivot] = swap;
			for (int row = col + 1; row < size; row++) {
				double factor = a[row][col] / a[col][col];
				// The range runs to size so the right-hand side column is eliminated too.
				for (int k = col; k <= size; k++)
					a[row][k] -= factor * a[col][k];
			}
		}
		double[] result = new double[size];
		for (int row = size - 1; row >= 0; row--) {
			double value = a[row][size];
			for (int k = row + 1; k < size; k++)
				value -= a[row][k] * result[k];
			// Capping the order by the distinct x keeps the matrix nonsingular, so this pivot is
			// nonzero in exact arithmetic.
			result[row] = value / a[row][row];
		}
		return result;
	}
}
