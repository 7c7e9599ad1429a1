/*
 * Builds PointDatum records from raw rows and provides accessor functions that read fields back
 * out of those records. buildPoints keeps a row only when each supplied accessor yields a non-null
 * value that its scale, if any, also maps to non-null. It fills only _x, _y and _originalData, so
 * the two fraction fields stay null until a caller assigns them. Every accessor casts its argument
 * to PointDatum, so each one accepts only these records.
 */
package com.ibm.vida.rave.bundles.data;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class PointDataUtilities {
	
	////////////////////////////////////
	/////		PointDatum				////
	////////////////////////////////////

	public static class PointDatum implements BundleDatum{
		public Object _x;
		public Object _y;
		public Object _yAsFractionOfCategory;
		public Object _yAsFractionOfColor;
		public Object _originalData;
		
		@Override
		public Object originalData() {
			return _originalData;
		}
		
		@Override
		public List<Object> originalDataList() {
			// Each call returns a new one-element list holding the source row, even when that row
			// is null.
			ArrayEx<Object> list = new ArrayEx<Object>();
			list.add(_originalData);
			
			return list;
		}
	}
	
	//////////////////////////////////
	/////		X_ACCESSOR				/////
	//////////////////////////////////

	public static final SingleValueFunction<Object, Object> X_ACCESSOR = new SingleValueFunction<Object, Object>(){
		// Passing anything other than a PointDatum throws ClassCastException.
		public Object getValue(Object d) {
			return ((PointDatum)d)._x;
		}
	};
	

	//////////////////////////////////
	/////		Y_ACCESSOR				/////
	//////////////////////////////////

	public static final SingleValueFunction<Object, Object> Y_ACCESSOR = new SingleValueFunction<Object, Object>(){
		public Object getValue(Object d) {
			return ((PointDatum)d)._y;
		}
	};

	//////////////////////////////////////////////////
	/////	FRACTION_OF_CATEGORY_ACCESSOR			////
	///// (values are numbers)					/////
	//////////////////////////////////////////////////

	public static final SingleValueFunction<Object, Object> FRACTION_OF_CATEGORY_ACCESSOR = new SingleValueFunction<Object, Object>(){
		public Object getValue(Object d) {
			// Unlike the x and y accessors, this returns the stored fraction converted to a double
			// by ObjectConverter rather than the raw object.
			return ObjectConverter.toDouble(((PointDatum)d)._yAsFractionOfCategory);
		}
	};
	
	//////////////////////////////////////////////////
	/////	FRACTION_OF_COLOR_ACCESSOR				/////
	/////  (values are numbers)					/////
	//////////////////////////////////////////////////

	public static final SingleValueFunction<Object, Object> FRACTION_OF_COLOR_ACCESSOR = new SingleValueFunction<Object, Object>(){
		public Object getValue(Object d) {
			return ObjectConverter.toDouble(((PointDatum)d)._yAsFractionOfColor);
		}
	};


	//////////////////////////////////
	/////		Functions					/////
	//////////////////////////////////

	public static List<PointDatum> buildPoints(List<Object> data, SingleValueFunction<Object, Object> xAccessor, SingleValueFunction<Object, Object> xScale, SingleValueFunction<Object, Object> yAccessor, SingleValueFunction<Object, Object> yScale) {
		ArrayEx<PointDatum> result = new ArrayEx<PointDatum>();
		if (data != null) {
			for (Object o : data) {
				if (o != null) {
					Object xv = null;
					if (xAccessor != null) {
						xv = xAccessor.getValue(o);
						// The scale serves only as a filter here. Its output is discarded and the
						// unscaled value is stored.
						if ((xv == null) || ((xScale != null) && (xScale.getValue(xv) == null))) {
							continue;
						}
					}

					Object yv = null;
					if (yAccessor != null) {
						yv = yAccessor.getValue(o);
						if ((yv == null) || ((yScale != null) && (yScale.getValue(yv) == null))) {
							continue;
						}
					}
					
					PointDatum datum = new PointDatum();
					datum._x = xv;
					datum._y = yv;
					datum._originalData = o;
					result.add(datum);
				}
			}
		}
		
		// The result keeps input order and is never null.
		return result;
	}
}
