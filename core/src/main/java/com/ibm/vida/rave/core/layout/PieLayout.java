package com.ibm.vida.rave.core.layout;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.util.Comparator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie layout (d3.layout.pie): computes the start and end angles of the slices of a pie or donut
 * chart, one per datum, in proportion to the data values.
 */
public class PieLayout {

	private ValueFunction<Object, Object> value;
	private Comparator<Object> sort;
	private boolean sortByValue = true;


	/**
	 * Lays out the data. The slices are returned in the order of the data; their angles follow the
	 * sort order (descending value by default, the data order when the sort is null).
	 */
	public SliceData[] pie(List<?> data) {
		final int n = data.size();
		final double[] values = new double[n];
		double sum = 0;
		for (int i = 0; i < n; i++) {
			Object d = data.get(i);
			values[i] = ObjectConverter.toDouble(value != null ? value.getValue(this, d, i, -1) : d);
			if (!Double.isNaN(values[i])) {
				sum += values[i];
			}
		}
		double a = 0;
		// k converts values to radians: with a sum of 10, a value of 5 spans pi. A sum of zero
		// gives every slice zero width.
		double k = sum != 0 ? 2 * Math.PI / sum : 0;

		List<Integer> index = new ArrayList<Integer>(n);
		for (int i = 0; i < n; i++) {
			index.add(i);
		}
		if (sortByValue) {
			// Only the indices are sorted, so arcs keep the data order while the angles follow
			// descending value.
			index.sort((i, j) -> Double.compare(values[j], values[i]));
		} else if (sort != null) {
			index.sort((i, j) -> sort.compare(data.get(i), data.get(j)));
		}

		SliceData[] arcs = new SliceData[n];
		for (int i : index) {
			SliceData arc = arcs[i] = new SliceData();
			arc.data = data.get(i);
			arc.value = values[i];
			arc.startAngle = a;
			arc.endAngle = a += values[i] * k;
		}
		return arcs;
	}

	/** Set the value accessor; null takes the data as numbers. */
	public PieLayout value(ValueFunction<Object, Object> value) {
		this.value = value;
		return this;
	}

	/** Set the order of the slices around the pie; null keeps the data order. */
	public PieLayout sort(Comparator<Object> comparator) {
		this.sort = comparator;
		// Any explicit comparator, null included, turns off the default descending-value order.
		this.sortByValue = false;
		return this;
	}
}
