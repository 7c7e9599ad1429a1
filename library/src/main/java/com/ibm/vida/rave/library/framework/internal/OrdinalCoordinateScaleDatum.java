/*
 * Holds the source records that share one ordinal key. push appends records, and both originalData
 * accessors return that same growing list, so later pushes stay visible through it.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.List;

public class OrdinalCoordinateScaleDatum implements BundleDatum {
	
	private Object _key;
	private ArrayEx<Object> _values;
	
	public OrdinalCoordinateScaleDatum(Object key) {
		_key = key;
		_values = new ArrayEx<>();
	}
	
	public void push(Object v) {
		_values.add(v);
	}
	
	public Object key() {
		return _key;
	}

	@Override
	public Object originalData() {
		return _values;
	}
	
	@Override
	public List<Object> originalDataList() {
		return _values;
	}
	
	@Override
	public String toString() {
		return _key.toString();
	}

}
