/*
 * Stacks series so that positive and negative values build on separate baselines from a shared
 * per-point offset. stack gets each series' values with valuesFn and turns them into [x, y] pairs
 * with xFn and yFn. It then reorders both lists by orderFn, takes per-point offsets from offsetFn,
 * and writes baselines and values back through outFn. Choosing the "silhouette" offset swaps in an
 * offset function that centres the split positive and negative totals.
 */
package com.ibm.vida.rave.ext.layout;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.StackLayout;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * Extension to the StackLayout to support stacking both positive and negative streams independently.
 * This allows the stack to have both positive and negative streams.
 * 
 *
 */
public class SplitPosNegStackLayout extends StackLayout {
	
	/**
	 * For each point index, sums the positive and the negative y values across all series
	 * separately and averages the two sums into a per-point midpoint. Per point, it returns the
	 * overall midpoint of all sums minus that point's midpoint. Every series is expected to have
	 * at least as many points as the first.
	 */
	private static ValueFunction<Object,ArrayEx<? extends Number>> STACKOFFSET_POSNEGSILHOUETTE = new ValueFunction<Object,ArrayEx<? extends Number>>() {
		@Override
		public ArrayEx<Double> getValue(Object context, Object dataObj, int index, int groupIndex) {
			@SuppressWarnings("unchecked")
			ArrayEx<ArrayEx<ArrayEx<Double>>> aData = (ArrayEx<ArrayEx<ArrayEx<Double>>>) dataObj; // (aData is an array of series)
			int n = aData.length();
			int m = aData.get(0).length(); // number of points per series
			
			ArrayEx<Double> midPoints = new ArrayEx<Double>();
			double max = Double.NEGATIVE_INFINITY;
			double min = Double.POSITIVE_INFINITY;
			ArrayEx<Double> y0 = new ArrayEx<Double>();
			
			for (int j = 0; j < m; ++j) {
				Double oPos = null;
				Double oNeg = null;
				for (int i = 0; i < n; i++) {
					double val = (double)aData.get(i).get(j).get(1);
					if (val < 0) {		
						if (oNeg == null)
							oNeg = val;
						else
							oNeg  += val;
					}
					else {
						if (oPos == null)
							oPos = val;
						else
							oPos  += val;
					}
				}
				// A sign with no values at a point still counts as 0 in the midpoint, but is left
				// out of min and max.
				if (oPos != null) {
					if (oPos > max) {
						max = oPos;
					}
					if (oPos < min) {
						min = oPos;
					}
				}
				else {
					oPos = 0.0;
				}
				if (oNeg != null) {
					if (oNeg > max) {
						max = oNeg;
					}
					if (oNeg < min) {
						min = oNeg;
					}
				}
				else {
					oNeg = 0.0;
				}
				midPoints.push(new Double[]{ (oNeg+oPos)/2.0 });
			}
			// Example: point sums +4 and -2 give a midpoint of 1, and a point with only +6 gives
			// 3. Min -2 and max 6 give 2, so the offsets are 1 and -1.
			Double midPoint = (min+max)/2;
			for (int j = 0; j < m; ++j) {
				double oPos = midPoints.get(j);
				y0.set(j, midPoint - midPoints.get(j));
			}
			return y0;
		}
	};

	
	public ArrayEx<?> stack(ArrayEx<?> data, final int index) {
		
		@SuppressWarnings("unchecked")
		final ArrayEx<Object> objData =  ((ArrayEx<Object>)data);
		int n = data.length();
		// Empty input is returned untouched before any accessor runs.
		if (n == 0)
			return data;
		
		final SplitPosNegStackLayout self = this;
		ArrayEx<ArrayEx<Object>> series = objData.map(
				new ArrayEx.ArrayValueFunction<Object, ArrayEx<Object>>() {
					@Override
					public ArrayEx<Object> getValue(Object currentValue, int currentIndex, ArrayEx<Object> array) {
						return (ArrayEx<Object>) self.valuesFn.getValue(self, currentValue, currentIndex, -1);
					}
				}
			);
		ArrayEx<ArrayEx<ArrayEx<Double>>> points = series.map(
				new ArrayEx.ArrayValueFunction<ArrayEx<Object>, ArrayEx<ArrayEx<Double>>>() {
					@SuppressWarnings("hiding")
					@Override
					public ArrayEx<ArrayEx<Double>> getValue(ArrayEx<Object> currentValue, int notUsedindex, ArrayEx<ArrayEx<Object>> notUsedarray) {
						return currentValue.map(
								new ArrayEx.ArrayValueFunction<Object, ArrayEx<Double>>() {
									@Override
									public ArrayEx<Double> getValue(Object pointsCurrentValue, int pointIndex, ArrayEx<Object> pointArray) {
										double xVal = ObjectConverter.toDouble(self.xFn.getValue(self, pointsCurrentValue, pointIndex, -1));
										double yVal = ObjectConverter.toDouble(self.yFn.getValue(self, pointsCurrentValue, pointIndex, -1));
										return new ArrayEx<Double>(new Double[]{ xVal, yVal });
									}
								}
							);
					}
				}
			);
		
		 // Series and points are permuted by the same order, so index i names the same layer in
		 // both. Offsets are computed afterwards, on the reordered points.
		 ArrayEx<Integer> orders = (ArrayEx<Integer>)orderFn.getValue(this, points, index, -1);
		
		// Rave doesn't have an orderFn concept, instead we need to permute the top level order of the series and points.
		 series = Rave.permute(series, orders);
	     points = Rave.permute(points, orders);
		 ArrayEx<? extends Number> offsets = offsetFn.getValue(this, points, index, -1);
		
		 
		 // TODO: Both series and points are being permuted initially so should only first element  be changed?
	      int m = series.get(0).length(); // number of samples per layer
	      for (int j = 0; j < m; ++j) {
	    	    double o = ObjectConverter.asDouble(offsets.get(j));
		        double posAccumulatedVal = o;
		        double negAccumulatedVal = o;
		        // The first layer rests directly on the offset o, whatever its sign.
		        double lastVal = (double)points.get(0).get(j).get(1);
		        outFn.updateValue(this, series.get(0).get(j), o, lastVal);
		        outFn.updateValue(this, series.get(0).get(j), o, lastVal);
	        for (int i = 1; i < n; ++i) {
	          double currentVal = (double)points.get(i).get(j).get(1);
	          
	          // The previous layer's value moves only the running total of its own sign. Example:
	          // offset 0 and values 3, -2, 4 give layer 1 a positive base of 3 and a negative base
	          // of 0, and give layer 2 the bases 3 and -2.
	          if (lastVal < 0) {
	        	  negAccumulatedVal += lastVal;
				} else {
					posAccumulatedVal += lastVal;
				}
	          
	          
	          outFn.updateValue(this, series.get(i).get(j), posAccumulatedVal, currentVal);
	          outFn.updateValue(this, series.get(i).get(j), negAccumulatedVal, currentVal);
	          lastVal = currentVal;
	        }
	      }
		
		
      // Results reach the data only through outFn, and the same array is returned.
      return data;
	}


	@Override
	public StackLayout offset(String offsetType){
	  // Any other type falls through to StackLayout, and a null type throws NullPointerException
	  // at equals.
	  if(offsetType.equals("silhouette")){ // TODO capture as a string const
		  offsetFn = STACKOFFSET_POSNEGSILHOUETTE;
          return this;		  
	  } 
	   else
		   return super.offset(offsetType);
	}


}
