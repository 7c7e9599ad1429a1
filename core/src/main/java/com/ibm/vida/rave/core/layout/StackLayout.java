package com.ibm.vida.rave.core.layout;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.util.Identity;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;
import java.util.Map;

/**
 * Stack layout (d3.layout.stack): takes a list of series (layers), each a list of values with an
 * x and a y, and computes the baseline y0 of every value so that the layers stack on top of
 * each other. The baseline and the y are handed to the {@link #out(StackOutFunction) out}
 * function.
 * <p>
 * The {@link #offset(String) offset} sets the baseline of the bottom layer: "zero" (default),
 * "silhouette" (centred stream), "wiggle" (minimised slope changes) or "expand" (normalised to
 * [0, 1]). The layers stack in data order.
 */
public class StackLayout {

	/** Receives the computed baseline y0 and the y of each value. */
	@FunctionClass("updateValue")
	public interface StackOutFunction {
		void updateValue(Object context, Object stackNode, double y0, Object y);
	}

	private static final ValueFunction<Object, Object> DEFAULT_X = new ValueFunction<Object, Object>() {
		@Override
		public Object getValue(Object context, Object d, int index, int groupIndex) {
			return ((Map<?, ?>) d).get("x");
		}
	};

	private static final ValueFunction<Object, Object> DEFAULT_Y = new ValueFunction<Object, Object>() {
		@Override
		public Object getValue(Object context, Object d, int index, int groupIndex) {
			return ((Map<?, ?>) d).get("y");
		}
	};

	private static final StackOutFunction DEFAULT_OUT = new StackOutFunction() {
		@Override
		@SuppressWarnings("unchecked")
		public void updateValue(Object context, Object stackNode, double y0, Object y) {
			((Map<String, Object>) stackNode).put("y0", y0);
			((Map<String, Object>) stackNode).put("y", y);
		}
	};

	private static final ValueFunction<Object, ArrayEx<Integer>> ORDER_DEFAULT = new ValueFunction<Object, ArrayEx<Integer>>() {
		@Override
		public ArrayEx<Integer> getValue(Object context, Object data, int index, int groupIndex) {
			return range(layers(data).size());
		}
	};

	private static final ValueFunction<Object, ArrayEx<? extends Number>> OFFSET_ZERO = new ValueFunction<Object, ArrayEx<? extends Number>>() {
		@Override
		public ArrayEx<Double> getValue(Object context, Object data, int index, int groupIndex) {
			ArrayEx<Double> y0 = new ArrayEx<Double>();
			// One zero per point of the first layer; every layer is expected to have as many
			// points.
			for (int j = layers(data).get(0).size(); j > 0; j--) {
				y0.push(0.0);
			}
			return y0;
		}
	};

	private static final ValueFunction<Object, ArrayEx<? extends Number>> OFFSET_SILHOUETTE = new ValueFunction<Object, ArrayEx<? extends Number>>() {
		@Override
		public ArrayEx<Double> getValue(Object context, Object data, int index, int groupIndex) {
			double[] sums = sums(layers(data));
			double max = 0;
			for (double o : sums) {
				max = Math.max(max, o);
			}
			ArrayEx<Double> y0 = new ArrayEx<Double>();
			for (double o : sums) {
				// Centres each column in the tallest one: column sums 4 and 10 give baselines 3
				// and 0.
				y0.push((max - o) / 2);
			}
			return y0;
		}
	};

	private static final ValueFunction<Object, ArrayEx<? extends Number>> OFFSET_WIGGLE = new ValueFunction<Object, ArrayEx<? extends Number>>() {
		@Override
		public ArrayEx<Double> getValue(Object context, Object data, int index, int groupIndex) {
			List<List<List<Double>>> layers = layers(data);
			int n = layers.size();
			List<List<Double>> x = layers.get(0);
			int m = x.size();
			double[] y0 = new double[m];
			double o = 0, o0 = 0;
			for (int j = 1; j < m; j++) {
				double s1 = 0, s2 = 0, dx = x.get(j).get(0) - x.get(j - 1).get(0);
				for (int i = 0; i < n; i++) {
					s1 += y(layers, i, j);
				}
				for (int i = 0; i < n; i++) {
					// Half of this layer's own slope plus the full slope of every layer below it,
					// which is the slope at the middle of layer i.
					double s3 = (y(layers, i, j) - y(layers, i, j - 1)) / (2 * dx);
					for (int k = 0; k < i; k++) {
						s3 += (y(layers, k, j) - y(layers, k, j - 1)) / dx;
					}
					s2 += s3 * y(layers, i, j);
				}
				// The baseline moves by minus the y-weighted mean slope times dx. A column summing
				// to zero leaves it where it was.
				y0[j] = o -= s1 != 0 ? s2 / s1 * dx : 0;
				// o0 tracks the lowest baseline so that subtracting it below makes every baseline
				// at least 0.
				if (o < o0) {
					o0 = o;
				}
			}
			ArrayEx<Double> result = new ArrayEx<Double>();
			for (int j = 0; j < m; j++) {
				result.push(y0[j] - o0);
			}
			return result;
		}
	};

	/** Normalises the y of the values at each x so that they sum to 1. */
	private static final ValueFunction<Object, ArrayEx<? extends Number>> OFFSET_EXPAND = new ValueFunction<Object, ArrayEx<? extends Number>>() {
		@Override
		public ArrayEx<Double> getValue(Object context, Object data, int index, int groupIndex) {
			List<List<List<Double>>> layers = layers(data);
			int n = layers.size();
			double[] sums = sums(layers);
			ArrayEx<Double> y0 = new ArrayEx<Double>();
			for (int j = 0; j < sums.length; j++) {
				for (int i = 0; i < n; i++) {
					List<Double> point = layers.get(i).get(j);
					// Rewrites y in place, and stack() hands these rewritten values to the out
					// function. An all-zero column is split evenly, 1/4 each for four layers.
					point.set(1, sums[j] != 0 ? point.get(1) / sums[j] : 1.0 / n);
				}
				y0.push(0.0);
			}
			return y0;
		}
	};

	/**
	 * By default a layer is itself the list of its values.
	 */
	protected ValueFunction<Object, ArrayEx<?>> valuesFn = Identity.create();
	protected ValueFunction<Object, Object> xFn = DEFAULT_X;
	protected ValueFunction<Object, Object> yFn = DEFAULT_Y;
	protected StackOutFunction outFn = DEFAULT_OUT;
	protected ValueFunction<Object, ArrayEx<Integer>> orderFn = ORDER_DEFAULT;
	protected ValueFunction<Object, ArrayEx<? extends Number>> offsetFn = OFFSET_ZERO;

	/**
	 * Stacks the layers.
	 * 
	 * @param data the layers
	 * @param index passed on to the order and offset functions
	 * @return the data
	 */
	public ArrayEx<?> stack(ArrayEx<?> data, int index) {
		int n = data.size();
		// Empty input is returned as is, because every later step reads layer 0.
		if (n == 0) {
			return data;
		}
		ArrayEx<ArrayEx<Object>> series = new ArrayEx<ArrayEx<Object>>();
		ArrayEx<ArrayEx<ArrayEx<Double>>> points = new ArrayEx<ArrayEx<ArrayEx<Double>>>();
		for (int i = 0; i < n; i++) {
			@SuppressWarnings("unchecked")
			ArrayEx<Object> values = (ArrayEx<Object>) valuesFn.getValue(this, data.get(i), i, -1);
			ArrayEx<ArrayEx<Double>> layer = new ArrayEx<ArrayEx<Double>>();
			for (int j = 0; j < values.size(); j++) {
				Object v = values.get(j);
				// Each point is an [x, y] pair of doubles; the offset functions read index 0 as x
				// and index 1 as y.
				layer.push(new ArrayEx<Double>(ObjectConverter.toDouble(xFn.getValue(this, v, j, -1)),
						ObjectConverter.toDouble(yFn.getValue(this, v, j, -1))));
			}
			series.push(values);
			points.push(layer);
		}

		// The order result is a permutation of layer indices. Series and points are permuted with
		// the same order so that layer i of each still match.
		ArrayEx<Integer> orders = orderFn.getValue(this, points, index, -1);
		series = Rave.permute(series, orders);
		points = Rave.permute(points, orders);
		// Runs after the permutation, so the baselines follow the stacking order. The expand
		// offset also rewrites the y in points here.
		ArrayEx<? extends Number> offsets = offsetFn.getValue(this, points, index, -1);

		// The number of x values comes from the first layer, so every layer needs at least m
		// values.
		int m = series.get(0).size();
		for (int j = 0; j < m; j++) {
			double o = offsets.get(j).doubleValue();
			outFn.updateValue(this, series.get(0).get(j), o, points.get(0).get(j).get(1));
			for (int i = 1; i < n; i++) {
				// Each layer sits on the one below: a baseline of 2 with ys 3 and 4 gives y0
				// values of 2 and 5.
				o += points.get(i - 1).get(j).get(1);
				outFn.updateValue(this, series.get(i).get(j), o, points.get(i).get(j).get(1));
			}
		}
		return data;
	}

	/** Set the accessor of the values of a layer (default: the layer itself). */
	public StackLayout values(ValueFunction<Object, ArrayEx<?>> values) {
		this.valuesFn = values;
		return this;
	}

	/** Set the x accessor of a value (default: its "x"). */
	public StackLayout x(ValueFunction<Object, Object> x) {
		this.xFn = x;
		return this;
	}

	/** Set the y accessor of a value (default: its "y"). */
	public StackLayout y(ValueFunction<Object, Object> y) {
		this.yFn = y;
		return this;
	}

	/** Set the function receiving the results (default: sets "y0" and "y" of the value). */
	public StackLayout out(StackOutFunction out) {
		this.outFn = out;
		return this;
	}

	/** Set the offset by name: "zero", "silhouette", "wiggle" or "expand". */
	public StackLayout offset(String offset) {
		// Any other name, null included, selects the zero offset.
		offsetFn = "silhouette".equals(offset) ? OFFSET_SILHOUETTE
				: "wiggle".equals(offset) ? OFFSET_WIGGLE : "expand".equals(offset) ? OFFSET_EXPAND : OFFSET_ZERO;
		return this;
	}

	/** Set the offset function: given the points of the layers, it returns the baseline at each x. */
	public StackLayout offset(ValueFunction<Object, ArrayEx<? extends Number>> offset) {
		this.offsetFn = offset;
		return this;
	}

	@SuppressWarnings("unchecked")
	private static List<List<List<Double>>> layers(Object data) {
		return (List<List<List<Double>>>) data;
	}

	private static double y(List<List<List<Double>>> layers, int i, int j) {
		return layers.get(i).get(j).get(1);
	}

	/** The sum of the y of all layers at each x. */
	private static double[] sums(List<List<List<Double>>> layers) {
		double[] sums = new double[layers.get(0).size()];
		for (List<List<Double>> layer : layers) {
			for (int j = 0; j < sums.length; j++) {
				sums[j] += layer.get(j).get(1);
			}
		}
		return sums;
	}

	private static ArrayEx<Integer> range(int n) {
		ArrayEx<Integer> r = new ArrayEx<Integer>();
		for (int i = 0; i < n; i++) {
			r.push(i);
		}
		return r;
	}
}
