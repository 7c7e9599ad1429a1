/*
 * Static helpers that turn CSS property text into typed values: sizes with units, dash arrays, the
 * font shorthand and family lists, font weights, url(#id) references and shadow offset/blur/color
 * tuples. parseSize is the shared primitive. The dash-array, font and shadow parsers call it both
 * to convert numbers and to test whether a token is a length at all. The url regular expression is
 * compiled once per Rave context and cached in that context's data.
 */
package com.ibm.vida.rave.core.internal.css;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.css.CSSUnit;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.internal.nativeImpl.RegExp;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public final class CSSUtil {

	@InlineStringConstant
	private static final String LINK_REGEX_KEY = "LINK_REGEX_KEY";

	/**
	 * Builds the pattern on first use in the current context and stores it under LINK_REGEX_KEY,
	 * so later calls in that context reuse it. Group 1 captures the id inside url(#...), with
	 * optional quotes, case-insensitive.
	 */
	private static RegExp getLinkRegExp() {
		RegExp result = (RegExp) RaveContextManager.INSTANCE.getRaveContext().getData(LINK_REGEX_KEY);
		if (result == null) {
			result = new RegExp("url\\s*?\\(['\"]?#([^\\)'\"]+)['\"]?\\)", "i"); // $NON-NLS-1$
			RaveContextManager.INSTANCE.getRaveContext().putData(LINK_REGEX_KEY, result);
		}
		return result;
	}

	public static final float[] parseDashArray(String v) {
		float[] _array = null;
		int i = 0;
		// Null, "none" in any letter case, and empty text all return null.
		if (v == null || "none".equals(v.toLowerCase()) || v.length() <= 0) {
			return _array;
		}
		String[] array = v.split(",");
		// An odd count is written twice so the pattern has an even length: "5,3,2" becomes
		// [5,3,2,5,3,2], while "5,3" stays [5,3].
		final boolean odd = array.length % 2 == 1;
		_array = new float[array.length * (odd ? 2 : 1)];

		for (String str : array) {
			str = str.trim();
			CSSSize result = parseSize(str);
			// One entry that isn't a size makes the whole result null; units are dropped and only
			// the number is kept.
			if (result == null) {
				return null;
			}
			_array[i++] = (float) result.value;
		}
		if (odd) {
			for (int j = 0; j < array.length; j++) {
				_array[i++] = _array[j];
			}
		}

		return _array;
	}

	/**
	 * Numbers are taken as pixels. For strings, a two-letter unit suffix is matched first, then
	 * "%", and otherwise trailing non-digits are stripped with the unit defaulting to px. So
	 * "12pt" gives 12 pt, "50%" gives 50 percent, and "10deg" gives 10 px.
	 */
	public final static CSSSize parseSize(Object value) {
		double size = 0;
		if (value == null) {
			return null;
		}
		CSSUnit unit = null;
		if (Lang.isNumber(value)) {
			size = ObjectConverter.toDouble(value);
		} else {
			String str = value.toString();

			int len = str.length();

			// Single-character strings skip suffix handling and are converted directly.
			if (len > 1) {
				int idx = 2;
				if (len > 2) {
					String currentUnit = str.substring(len - 2).toLowerCase();
					if (CSSUnit.UNIT_PX.name.equals(currentUnit)) {
						unit = CSSUnit.UNIT_PX;
					} else if (CSSUnit.UNIT_PT.name.equals(currentUnit)) {
						unit = CSSUnit.UNIT_PT;
					} else if (CSSUnit.UNIT_EM.name.equals(currentUnit)) {
						unit = CSSUnit.UNIT_EM;
					} else if (CSSUnit.UNIT_CM.name.equals(currentUnit)) {
						unit = CSSUnit.UNIT_CM;
					} else if (CSSUnit.UNIT_IN.name.equals(currentUnit)) {
						unit = CSSUnit.UNIT_IN;
					} else if (CSSUnit.UNIT_MM.name.equals(currentUnit)) {
						unit = CSSUnit.UNIT_MM;
					} else if (CSSUnit.UNIT_PC.name.equals(currentUnit)) {
						unit = CSSUnit.UNIT_PC;
					}
				}

				if (unit == null) {
					// determine the size
					String currentUnit = str.substring(len - 1).toLowerCase();
					if (CSSUnit.UNIT_PERCENT.name.equals(currentUnit)) {
						idx = 1;
						unit = CSSUnit.UNIT_PERCENT;
					} else {
						idx = 0;
						// Counts non-digit characters back from the end and stops before index 0,
						// so the first character is never cut. For "10deg", idx ends at 3, leaving
						// "10".
						for (int i = len - 1; i > 0; i--) {
							char c = str.charAt(i);
							if (c < '0' || c > '9') {
								idx++;
							} else {
								break;
							}
						}
					}
				}

				String _n = str.substring(0, len - idx);
				size = ObjectConverter.toDouble(_n);
			} else {
				size = ObjectConverter.toDouble(value);
			}
		}

		// A NaN remainder means the text was not a size, so null is returned.
		return Double.isNaN(size) ? null : new CSSSize(size,
				(unit != null ? unit : CSSUnit.UNIT_PX));
	}

	/**
	 * Null defaults to "normal", and keywords come back lower-cased. Numeric weights pass only as
	 * multiples of 100 strictly between 0 and 1000 and keep their original string form: 700 gives
	 * "700", while 750 or 1000 give null.
	 */
	public static String parseWeight(final Object weight) {
		if (weight == null) {
			return "normal"; // $NON-NLS-1$
		}
		if (Lang.isString(weight)) {
			final String sWeight = ((String) weight).toLowerCase();
			if ("normal".equals(sWeight) || "bold".equals(sWeight) //$NON-NLS-1$ //$NON-NLS-2$
					|| "bolder".equals(sWeight) || "lighter".equals(sWeight)) {
				return sWeight;
			}
		}
		final double value = ObjectConverter.toDouble(weight);
		if (value < 1000 && value > 0 && value % 100 == 0) {
			return ObjectConverter.toString(weight);
		}
		return null;
	}

	/**
	 * @param value
	 *            fill="url(#Gradient01)"
	 * @return the referenced id, or null if the value is not an id url link
	 */
	public final static String parseIdUrlLink(Object value) {
		if (Lang.isString(value)) {
			RegExp.RegExpResult result = getLinkRegExp().exec(ObjectConverter.toString(value));
			// Exactly two entries means the whole match plus the captured id; the id is returned.
			return (result != null && result.size() == 2 ? result.get(1) : null);
		}
		return null;
	}

	public final static String[] parseFont(Object value) {
		// Slots are style, variant, weight, size, line height and family; the first three default
		// to "normal".
		String[] result = new String[] { "normal", "normal", "normal", null, null, null }; // $NON-NLS-1$
		if (value == null) {
			return result;
		}
		final String str = ObjectConverter.toString(value);
		String[] splits = str.split("\\s+"); // $NON-NLS-1$
		int len = splits.length;
		String val;
		for (int i = 0; i < len; i++) {
			// Empty split pieces and "normal" tokens are skipped, leaving the defaults in place.
			if ((val = splits[i]).length() > 0 && !"normal".equals(val)) { // $NON-NLS-1$
				if ("oblique".equals(val) || "italic".equals(val)) { // $NON-NLS-1$ // $NON-NLS-2$
					result[0] = val;
				} else if ("small-caps".equals(val)) { // $NON-NLS-1$
					result[1] = val;
				} else if ("bold".equals(val) || "bolder".equals(val) || //$NON-NLS-1$ //$NON-NLS-2$
						"lighter".equals(val)
						|| ObjectConverter.toDouble(val) > 0) {
					result[2] = val;
				} else {
					// only parse the size once; anything else starts the font family
					if (result[3] == null) {
						String size = val;
						String lineheight = null;
						// A size may carry a line height after "/": "12px/14px" gives size "12px"
						// and line height "14px".
						int slash = size.indexOf("/");
						if (slash > 0) {
							lineheight = size.substring(slash + 1, size.length());
							size = size.substring(0, slash);
						}
						if( parseSize(size) != null){
							result[3] = size;
							result[4] = lineheight; 
							// On success parsing moves to the next token; if parseSize rejects the
							// text, control falls through and this token starts the family.
							continue;
						}
					}
					val = splits[i];
					// the font family takes the rest of the string
					for (int j = i + 1; j < len; j++) {
						if (splits[j].length() > 0) {
							val += " " + splits[j]; //$NON-NLS-1$
						}
					}
					result[5] = val;
					// The family takes every remaining non-empty token joined by single spaces and
					// ends parsing, so later tokens are never checked for style or weight.
					return result;
				}
			}
		}
		return result;
	}

	public final static String parseFontFamily(Object value)
	{
		if (value == null)
		{
			return null;
		}
		String str = ObjectConverter.toString(value);
		
		// Each comma-separated name is trimmed, loses every single and double quote, and is
		// re-wrapped in double quotes: "Arial, 'Times New Roman'" becomes "\"Arial\",\"Times New
		// Roman\"". Empty names are dropped, and null is returned if none remain.
		String[] splits = str.split(",");
		boolean first = true;
		String result = "";
		for (String s : splits) {
			s = s.trim().replaceAll("\"", "").replaceAll("'", "");
			if (s.length() > 0 ) {
				if (first) {
					first = false;
				} else {
					result += ",";
				}
				result += "\"" + s + "\"";
			}
		}
		return result.length() == 0 ? null : result;
	}
	
	/**
	 * Returns [offsetX, offsetY, blurRadius, color], where blur and color may be null. Null input,
	 * a single token, or offsets that aren't sizes give null.
	 */
	public static Object[] parseShadowStyle(Object style){
		Object[] result = null;
		if (style != null){
			String str = ObjectConverter.toString(style);
			String[] parsed = _parse(str);
			if (parsed.length == 1){
				return null; // at least need two values
			}
			
			/*
			 * offset-x and offset-y don't support auto
			 */
			CSSSize offset_x = CSSUtil.parseSize(parsed[0]);
			if( offset_x == null){
				return null;
			}
			
			CSSSize offset_y = CSSUtil.parseSize(parsed[1]);
			if( offset_y == null){
				return null;
			}
			
			/*
			 * blur-radius is optional
			 */
			CSSSize blur_radius = parsed[2] == null ? null : CSSUtil.parseSize(parsed[2]);
			
			// Rave.rgb runs only when _parse classified a token as the color.
			RGB color = parsed[3] == null ? null : Rave.rgb(parsed[3]);
			
			result = new Object[] {offset_x, offset_y, blur_radius, color};
		}
		return result;
	}
	
	/**
	 * Splits on whitespace into fixed slots [offsetX, offsetY, blur, color]. A single token
	 * returns a one-element array, which the caller rejects before indexing further.
	 */
	private static final String[] _parse(String value) {
		final String str = ObjectConverter.toString(value).trim();
		String[] splits = str.split("\\s+"); // $NON-NLS-1$
		int len = splits.length;
		
		if(len == 1){
			return new String[]{splits[0]};
		}
		
		/*
		 *  shadow-offset-x | shadow-offset-y | shadow-blur-radius | shadow-color
		 */
		String[] result = new String[4];
		if(len == 2){
			result[0] = splits[0];
			result[1] = splits[1];
			return result;
		}
		
		if(len == 4){
			// The color is taken to lead when the first token isn't a size but the last is: "red
			// 2px 3px 4px" gives ["2px","3px","4px","red"].
			if ((CSSUtil.parseSize(splits[0]) == null)  && (CSSUtil.parseSize(splits[3]) != null)){
				// shadow-color in front
				result[0] = splits[1];
				result[1] = splits[2];
				result[2] = splits[3];
				result[3] = splits[0];
			}
			else{
				// shadow-color in back
				result[0] = splits[0];
				result[1] = splits[1];
				result[2] = splits[2];
				result[3] = splits[3];
			}
			return result;
		}
		
		if(len == 3){
			// With three tokens, "red 2px 3px" gives offsets 2px and 3px, color red and no blur.
			// Otherwise the third token becomes blur if it is a size and color if not, as in "2px
			// 3px red".
			if ((CSSUtil.parseSize(splits[0]) == null)  && (CSSUtil.parseSize(splits[2]) != null)){
				// shadow-color in front
				result[0] = splits[1];
				result[1] = splits[2];
				result[3] = splits[0];
			}
			else{
				result[0] = splits[0];
				result[1] = splits[1];
				if(CSSUtil.parseSize(splits[2]) != null){
					// blur-radius
					result[2] = splits[2];
				}
				else{
					// shadow-color in back
					result[3] = splits[2];
				}
			}
			return result;
		}
		
		// Five or more tokens leave every slot null; parseSize(null) then returns null, so
		// parseShadowStyle returns null.
		return result;
	}
}
