/*
 * Models one heat-map cell by turning a grouped entry into a typed array of its data points,
 * taking row and column from the first point; createFromEntry needs at least one value. cellKey
 * joins column and row as "column|row", the key used for cell counts.
 */
package com.ibm.vida.vizbundles.rave2heat.renderer;

import com.ibm.vida.rave.core.arrays.Entry;
import com.ibm.vida.rave.core.collections.ArrayEx;

class CrossDataEntry extends Entry {

	CrossDataEntry() {
		super();
	}

	static CrossDataEntry createFromEntry(final Entry _entry) {

		final CrossDataEntry entry = new CrossDataEntry();

		entry.key = _entry.key;
		final ArrayEx<?> arr = (ArrayEx<?>) _entry.values;
		entry.values = new HeatDataPointInfo[arr.size()];

		final int l = arr.size();
		for (int i = 0; i < l; i++) {
			entry.values[i] = (HeatDataPointInfo) arr.get(i);
		}
		final HeatDataPointInfo[] values = entry.values;

		entry.row = values[0].row;
		entry.column = values[0].column;
		return entry;
	}

	public Object row;
	public Object column;
	public HeatDataPointInfo[] values;

	String cellKey() {
		return this.column + "|" + this.row;
	}

}
