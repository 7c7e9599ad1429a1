/*
 * Picks an SI prefix for a number and gives a function that rescales the number into that prefix's
 * unit. formatPrefixes is a 17-entry table built once by mapping each symbol and its index through
 * the private constructor. formatPrefix turns a value into a decimal exponent that is a multiple
 * of three and uses it to index that table.
 */
package com.ibm.vida.rave.core.format;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.format.Precision;
import com.ibm.vida.rave.core.internal.util.MathUtil;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public class FormatPrefix {
	
	private static final ArrayEx<FormatPrefix> formatPrefixes = new ArrayEx<>(new String[]{"y","z","a","f","p","n","\u00b5","m","","k","M","G","T","P","E","Z","Y"})
			.map(new ArrayEx.ArrayValueFunction<String, FormatPrefix>(){
				@Override
				public FormatPrefix getValue(String currentValue, int index,
						ArrayEx<String> array) {
					return new FormatPrefix(currentValue, index);
				}});	
	
	public final String symbol;
	public final ScaleValueFunction scale;
	
	@FunctionClass("scale")
	@SwiftClosure(value="scale")
	public static interface ScaleValueFunction{
		double scale(double d);
	}

	private FormatPrefix (String symbol, double index) {
		// index 8 is the unprefixed entry; each step away is a factor of 1000
		final double factor = Math.pow(10, Math.abs(8 - index) * 3);
		// Entries above index 8 divide and the rest multiply: "k" (index 9) has factor 1000, so
		// 1500 scales to 1.5; index 8 has factor 1, so values pass through unchanged.
		this.scale = index > 8 
			? new ScaleValueFunction(){
				@Override
				public double scale(double d) {
					return d / factor;
				}} 
			: new ScaleValueFunction(){
				@Override
				public double scale(double d) {
					return d * factor;
				}};
		this.symbol = symbol;
	}
	/**
	 * Create a new format prefix structure based on a numeric value
	 */
	public static FormatPrefix formatPrefix(double value, Integer precision) {
		double exponent = 0;
		
		if (ObjectConverter.toBoolean(value)) {
			if (value < 0) {
				value *= -1;
			}
			if(ObjectConverter.toBoolean(precision)) {
				value = Round.round(
					value, 
					Precision.precision(value, precision)
				);
			}
			// The 1e-12 nudge keeps exact powers of ten, whose computed logarithm can fall just
			// short, on the right digit count; 12345 gives 5.
			exponent = 1 + Math.floor(1e-12 + Math.log(value) / MathUtil.LN10);
			// Rounds down to a multiple of three and clamps to ±24, so the table index stays
			// within 0..16: 12345 gives 3 (index 9, "k") and 0.005 gives -3 (index 7, "m").
			exponent = Math.max(-24, Math.min(24, Math.floor((exponent - 1) / 3) * 3));
		}

		// A value that ObjectConverter.toBoolean rejects leaves exponent at 0 and returns the
		// unprefixed entry.
		return FormatPrefix.formatPrefixes.get((int)(8 + exponent / 3));
	}

}
