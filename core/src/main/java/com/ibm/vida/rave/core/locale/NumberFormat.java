/*
 * Builds locale-aware number formatters from a compact specifier string, using the locale's
 * decimal mark, thousands separator, grouping sizes and currency. The constructor fixes a
 * digit-grouping function once per locale. create parses the specifier into fill, alignment, sign,
 * symbol, width, grouping, precision and type, picks a converter for the type, and returns a
 * formatter closure. At call time the closure scales the number and converts it, splits off the
 * fraction or exponent, groups, pads to width and aligns, then appends the suffix.
 */
package com.ibm.vida.rave.core.locale;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.format.FormatPrefix;
import com.ibm.vida.rave.core.format.Round;
import com.ibm.vida.rave.core.internal.format.Precision;
import com.ibm.vida.rave.core.internal.nativeImpl.NumberFormatHelper;
import com.ibm.vida.rave.core.internal.nativeImpl.RegExp;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

public class NumberFormat implements FormatSpecifier {
	/**
	 * Read by index when the specifier carries $: index 0 becomes the prefix and index 1 the
	 * suffix.
	 */
	private final String[] locale_currency;
	private final String locale_decimal;
	
	/**
	 * Inserts thousands separators into a digit string and stops once the grouped text would pass
	 * the given width; it passes the string through unchanged when the locale has no grouping.
	 */
	private IdentityValueFunction formatGroup;

	public NumberFormat(LocaleObject locale) {

		final String locale_thousands = locale.thousands;
		this.locale_decimal = locale.decimal;
		// A missing grouping array becomes empty, which selects the pass-through grouper below.
		final double[] locale_grouping = locale.grouping == null ? new double[0] : locale.grouping;
		this.locale_currency = locale.currency;
		final NumberFormat self = this;
		
		// Groups are cut from the right while cycling through locale_grouping; for "1234567" with
		// grouping {3}, separator "," and infinite width, the pieces 567, 234 and 1 are pushed,
		// then joined in reverse as 1,234,567.
		this.formatGroup = ObjectConverter.toBoolean(locale_thousands) && locale_grouping.length > 0 ?
				new IdentityValueFunction() {
					public String identity(String value, double width) {
						int i = value.length();
						ArrayEx<String> t = new ArrayEx<String>();
						int j = 0;
						double g = locale_grouping[0];
						int length = 0;
						
						while (i > 0 && g > 0) {
							// When the next group and its separator would overflow width, the
							// group shrinks to the space left, but never below one digit.
							if (length + g + 1 > width) {
								g = Math.max(1, width - length);
							}
							
							int zi = i;
							double zg = g;
							int z = (int)(zi - zg);
							
							// The leftmost group may be shorter than g, so the start is clamped to
							// 0 to keep substring in range.
							if (z < 0) {
								z = 0;
							} 
							
							i = (int)(i - g);
							t.push(value.substring(z, i + (int)g));
							length = (int)(length + (g + 1));
							
							if (length > width) {
								break;
							}
							
							// After the last grouping size the index wraps to the first, so a
							// single-entry array repeats that size.
							j = (j + 1) % locale_grouping.length;
							g = locale_grouping[j];
						}
						return t.reverse().join(locale_thousands);
					}; 
				} : new IdentityValueFunction() {
						@Override
						public String identity(String value, double width) {
							return value;
						}
					};
	}

	@Override
	public ValueFunction<Object, String> create(String specifier) {
		// Groups in order are fill, align, sign, symbol ($ or #), zero flag, width, comma,
		// .precision and type; the i flag lets the type letter match in either case.
		RegExp.RegExpResult match = new RegExp("(?:([^{])?([<>=^]))?([+\\- ])?([$#])?(0)?(\\d+)?(,)?(\\.-?\\d+)?([a-z%])?", "i").exec(specifier);
		
		
		String fill = match.get(1) != null ? match.get(1) : " ";
		String align = match.get(2) != null ? match.get(2) : ">";
		String sign = match.get(3) != null ? match.get(3) : "-";
		String symbol = match.get(4) != null ? match.get(4) : "";
		String zfill = match.get(5);
		String width = match.get(6);
		String comma = match.get(7);
		String precisionMatch = match.get(8);
		String type = match.get(9);
		
		int scale = 1;
		String prefix = "";
		String suffix = "";
		boolean integer = false;
		boolean exponent = true;
		int intwidth = 0;
		Integer precision = null;

		if (precisionMatch != null) {
			// Drops the leading dot, so .-2 parses as -2, which is clamped later for g, e and f.
			precision = ObjectConverter.toInt(precisionMatch.substring(1));
		}

		// A 0 flag, or an explicit 0 fill with = alignment, means zero padding between sign and
		// digits; when grouping is also on, width becomes the fixed padded width.
		if (zfill != null || fill.equals("0") && align.equals("=")) {
			fill = zfill = "0";
			align = "=";
			if (comma != null) {
				intwidth = (int) ObjectConverter.toDouble(width);
			}
		  }

		// Some types become a base converter plus scale and suffix: % is f on value×100 with a %
		// suffix, p is the same with r, n is g with grouping, d accepts whole numbers only at zero
		// precision, and s asks for SI scaling through a negative scale.
		if (type != null) {
			if (type.equals("n")) {
				comma = "true";
				type = "g";
			} else if (type.equals("%")) {
				scale = 100;
				suffix = "%";
				type = "f";
			} else if (type.equals("p")) {
				scale = 100;
				suffix = "%";
				type = "r";
			} else if (type.equals("b") || type.equals("o") || type.equals("x") || type.equals("X")) {
				// With #, the radix prefix is 0 plus the lowercased type, so X gives 0x.
				if (symbol.equals( "#"))  {
					prefix = "0" + type.toLowerCase();
				}
			} else if (type.equals("c")) {
				// The c converter yields a single character, so an e in its output must not be
				// split off as an exponent.
				exponent = false;
			} else if (type.equals("d")) {
				integer = true;
				precision = 0;
	      	} else if (type.equals("s")) { // handle SI-prefixed values
	      		scale = -1;
	      		type = "r";
	      	}
	    }
		
		if (symbol.equals("$")) {
			prefix = this.locale_currency[0];
			suffix = this.locale_currency[1];
		}

		// 'r' without a precision falls back to 'g'
		if (type != null && type.equals("r") && precision == null) {
			type = "g";	
		}
	
		// Clamps to 1–21 significant digits for g and to 0–20 for e and f; other types keep the
		// parsed value.
		if (precision != null) {
			int value = precision; 
			if (type != null && type.equals("g")) {
				precision = Math.max(1, Math.min(21, value));
			} else if (type != null && type.equals("e") || type != null && type.equals("f")) {
				precision = Math.max(0, Math.min(20, value));
			}
	    }
		
	    // The converter map is rebuilt on each create call; a type with no entry falls back to
	    // plain string conversion.
	    TypeValueFunction newType = this.formatTypes().get(type);
	    if (newType == null) {
	    	newType = this.formatTypeDefault();
	    }
	    
	    // Non-null only when both zero fill and grouping are set; in that mode the padding is
	    // grouped together with the digits.
	    final String zcomma = zfill != null ? comma : comma != null ? zfill : comma;
	    
	    // Turn variables into finals before going into anonymous class
	    
	    final String _suffix = suffix;
		final boolean _exponent = exponent;
		final boolean _integer = integer;
		final String _sign = sign;
		final String _prefix = prefix;
		final String _zfill = zfill;
		final String _comma = comma;
		final Integer _precision = precision;
		final int _scale = scale;
		final TypeValueFunction _newType = newType;
		final String _zcomma = zcomma;
		final String _width = width;
		final String _align = align;
		final int _intwidth = intwidth;
		final String _fill = fill;
		final NumberFormat self = this;
		

	    return new NumberFormatter() {
	      @Override
	      public String getValue(Object context, Object data, int index, int groupIndex) {
	        double value = ObjectConverter.toDouble(data);
	        String after = null;
	        String negative = null;
	        String fullSuffix = _suffix;
	        
	        // The fractional part gates integer-only output: with d, 2.5 yields an empty string
	        // while 3 is formatted.
	        double v = value % 1;
	        	        
	        if (_integer && v != 0) {
	        	return "";
	        }
	        	               
	        // 1 / value is negative only for -0.0, so negative zero also gets a minus sign; from
	        // here on the magnitude is formatted.
	        if (value < 0 || value == 0 && 1 / value < 0) {
	        	value = -value;
	        	negative = "-";
	        } else {
	        	// With sign "-", non-negative values print no sign; "+" or " " is printed as
	        	// given.
	        	if (_sign.equals("-")) {
	        		negative = "";
	        	} else {
	        		negative = _sign;
	        	}
	        }
	        
	        // A negative scale selects SI formatting: FormatPrefix picks a unit from the value and
	        // precision, rescales the value, and puts its symbol ahead of any suffix.
	        if (_scale < 0) {
	        	FormatPrefix unit = FormatPrefix.formatPrefix(value, _precision);
	        	value = unit.scale.scale(value);
	        	fullSuffix = unit.symbol + _suffix;
	        }
	        else {
	        	value *= _scale;
	        }
	        
	        String typeValue = _newType.type(value, _precision);
	        
	        // The last dot starts the fraction, which is re-emitted after the locale decimal mark;
	        // with no dot, any part from e on is set apart so only the leading digits get grouped.
	        int i = typeValue.lastIndexOf(".");

			String before; 
			if (i < 0) {
				int j = _exponent ? typeValue.lastIndexOf("e") : -1;
				if (j < 0) {
					before = typeValue;
					after = "";
				} else {
					before = typeValue.substring(0, j);
					after = typeValue.substring(j);
				}
			} else {
				before = typeValue.substring(0, i);
				after = self.locale_decimal + typeValue.substring(i + 1);
			};
	        
			// Without zero fill, grouping happens before the width is measured and is not capped.
			if ((_zfill == null) && _comma != null) {
				before = self.formatGroup.identity(before, Double.POSITIVE_INFINITY);
			}
	        
			// In grouped zero-fill mode the sign is left out of the measured length.
			int length = _prefix.length() + before.length() + after.length() +
					(_zcomma != null && !_zcomma.equals("0") ? 0 : negative.length());
			
			int intwidth = _intwidth;
			String padding;
			
			
			// The specifier width applies unless zero fill with grouping has already fixed
			// intwidth.
			if (_width != null && _width.equals("") == false  && _intwidth == 0) {
				intwidth = Integer.parseInt(_width);
			}   	
	        
			// length is reset to one more than the missing width and passed to ArrayEx as the slot
			// count for the join; the centring branch below halves this count.
			if (length < intwidth) {
				length = (1 + (intwidth - length));
				padding = new ArrayEx(length).join(_fill);
			} else {
				padding = "";
			}

			// Zero padding is grouped together with the digits; capping at intwidth minus the
			// fraction length keeps the added separators inside the target width.
			if (_zcomma != null && !_zcomma.equals("0")) {
				before = self.formatGroup.identity(padding + before, padding.length() > 0 ? intwidth - after.length() : Double.POSITIVE_INFINITY);
			}    	
			
			negative = negative + _prefix;
			
			String myValue = before + after;
			
			// < pads on the right, > on the left, and ^ puts half of length in front; = places
			// sign and prefix before the padding, or before the digits alone when the padding was
			// already grouped in.
			String formattedOn = (_align.equals("<") ? negative + myValue + padding : 
				_align.equals(">") ? padding + negative + myValue : 
					_align.equals("^") ? padding.substring(0, length = Math.min(length >> 1, padding.length())) + negative + myValue + padding.substring(length) :
						negative + (_zcomma != null && !_zcomma.equals("0") ? myValue : padding + myValue));
			
			return formattedOn + fullSuffix;
	      }
	    };
	}

	private ES6Map<String, TypeValueFunction>  formatTypes() {
		ES6Map<String, TypeValueFunction> map = ES6Map.create();
		// b and o truncate to int, and x and X to long, before the radix conversion.
		map.set("b", new TypeValueFunction() {
			public String type(double value, Integer precision) {
				int v = (int) value;
				return Integer.toString(v, 2);
			}
		});
		map.set("c", new TypeValueFunction() {
			public String type(double value, Integer precision) {
				// c renders the truncated value as the character with that code.
				char c = (char) (int) value;
				return Character.toString(c);
			}
		});
		map.set("o",  new TypeValueFunction() {
			public String type(double value, Integer precision) {
				int v = (int) value;
				return Integer.toString(v, 8);
			}
		});
		map.set("x", new TypeValueFunction() {
			public String type(double value, Integer precision) {
				return Long.toString((long) value, 16);
			}
		});
		map.set("X", new TypeValueFunction() {
			public String type(double value, Integer precision) {
				return Long.toString((long) value, 16).toUpperCase();
			}
		});
		map.set("g", new TypeValueFunction() {
			public String type(double value, Integer precision) {
				return NumberFormatHelper.toPrecision(value, precision);
			}
		});
		map.set("e", new TypeValueFunction() {
			public String type(double value, Integer precision) {
				return precision != null ? NumberFormatHelper.toExponential(value, precision) : NumberFormatHelper.toExponential(value);
			}
		});
		map.set("f", new TypeValueFunction() {
			public String type(double value, Integer precision) {
				String fixed = NumberFormatHelper.toFixed(value, ObjectConverter.toInt(precision));
				Double fixedDouble = ObjectConverter.toDouble(fixed);
				// A whole-number result at zero or lower precision is rebuilt through Math.round
				// as a long, so large magnitudes print as plain digits.
				if (fixedDouble == Math.floor(fixedDouble) && !Double.isInfinite(fixedDouble)  && ObjectConverter.toInt(precision) <= 0) { 
					/*
					 *  Whole numbers such as 1.5360424e+7 are written out
					 *  as a plain integer without exponent.
					 */
					Long intfixed = Math.round(fixedDouble);
					return intfixed.toString(); 
				} else {
					return fixed;
				}
			}
		});
		map.set("r", new TypeValueFunction() {
			public String type(double value, Integer precision) {
				// Rounds to the significant digits Precision yields, then prints with as many
				// decimals as the rounded value needs, clamped to 0–20; precision is never null
				// here because r without a precision was turned into g.
				double rounded = Round.round(value, Precision.precision(value, precision));
				return NumberFormatHelper.toFixed(rounded, (int) Math.max(0,
						Math.min(20, Precision.precision(rounded * (1 + 1e-15), precision.intValue()))));
			}
		});
		return map;
	}
	
	/**
	 * Handles a missing or unknown type by printing the number in its default string form,
	 * ignoring precision.
	 */
	private TypeValueFunction formatTypeDefault() {
		return new TypeValueFunction() {
			public String type(double value, Integer precision) {
				return ObjectConverter.toString(value);
			}
		};
	}
	
	// Helper functions
	@FunctionClass(value = "identity", contextInvocation = false)
	@SwiftClosure("identity")
	private interface IdentityValueFunction {
		/**
		 * Receives a digit string and a maximum width; Double.POSITIVE_INFINITY means no cap.
		 */
		public String identity(String a, double b);
	}

	
	@FunctionClass(value = "type", contextInvocation = false)
	@SwiftClosure("type")
	private interface TypeValueFunction {
		/**
		 * Receives the scaled non-negative magnitude and the clamped precision, which may be null.
		 */
		public String type(double value, Integer precision);
	}
	
	/**
	 * The same pattern that create compiles inline.
	 */
	public static final String format_re = "(?:([^{])?([<>=^]))?([+\\- ])?([$#])?(0)?(\\d+)?(,)?(\\.-?\\d+)?([a-z%])?";
}
