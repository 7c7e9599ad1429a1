/*
 * Converts a raw style value into the parsed form stored for the style at a numeric index. Size
 * indices go through CSSUtil.parseSize, numeric indices become doubles, and color indices become
 * Rave.rgb results with "transparent" and "none" folded to "none". Other listed indices parse
 * transforms, font family, weight, dash arrays, font shorthand and shadows. Any unlisted index
 * returns the value unchanged.
 */
package com.ibm.vida.rave.render.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.internal.css.CSSTransformParser;
import com.ibm.vida.rave.core.internal.css.CSSUtil;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.render.internal.style.FontStyle;
import com.ibm.vida.rave.render.internal.style.ShadowStyle;

public class DefaultStyleValueConverter {

    public static Object convert(final int index, final String styleName, Object value) {
    	switch (index) {
    	case 0:
    	case 1:
    	case 2:
    	case 3:
    	case 4:
    	case 5:
    	case 6:
    	case 7:
    	case 8:
    	case 9:
    	case 10:
    	case 12:
    	case 13:
    	case 15:
    	case 16:
    	case 17:
    	case 18:
    	case 19:
    	case 22:
    	case 31:
    	case 35:
    		return CSSUtil.parseSize(value);    	
	    	
    	case 30:
    	case 32:
    	case 33:
    	case 38:
    	case 41:
    		return ObjectConverter.toDouble(value);
    	
    	// Case 28 falls through into case 29 when the value is not an id url link, so a non-link
    	// value is then handled as a color.
    	case 28:
    		// keep valid url links as they are, anything else is treated as a color
    		String link = CSSUtil.parseIdUrlLink(value);
    		if (link!=null) {
    			return value;
    		}
    	case 29:
    		// The comparison lowercases first, so "None" or "TRANSPARENT" also map to "none";
    		// value must be non-null here.
    		if ( !"transparent".equals(value.toString().toLowerCase()) && !"none".equals(value.toString().toLowerCase())) {
    			return Rave.rgb(value);
    		}
    		else { // transparent and none are both mapped to none
    			return "none";
    		}
    	case 11:
    		return CSSTransformParser.parse(ObjectConverter.toString(value));
    	case 21:
    		return CSSUtil.parseFontFamily(value);
    	case 24:
    		return CSSUtil.parseWeight(value);
    	case 34:
    		return CSSUtil.parseDashArray(value.toString());
    	case 14:
    		// Null becomes "normal", a trimmed "normal" stays "normal", and anything else is
    		// parsed as a size (from the untrimmed value) and returned as its string form.
    		if ((value == null)) {
    			return "normal";
    		}
    		String _value = ObjectConverter.toString(value);
    		_value = _value.trim();
    		if ("normal".equals(_value)) {
    			return "normal";
    		}
    		return CSSUtil.parseSize(value).toString();
    	case 44:
    		return CSSUtil.parseIdUrlLink(value);
    	case 20:
    		return FontStyle.parseFont(value);
    	case 46:
    		return ShadowStyle.parse(value);
    	}
	   return value;
    }
}
