/*
 * Turns a CSS declaration string such as "font-size:12px;color:red" into a map {font-size=12px,
 * fill=red}. Null or empty input returns null.
 */
package com.ibm.vida.rave.bundles.utilities;

import com.ibm.vida.rave.core.internal.collections.OMap;

public class FontPropertyParser {
	public static OMap<String ,Object> parseCSSFont(String textProp){
		
		if(textProp != null && textProp.length() > 0){
			String[] properties = textProp.split(";");
			OMap<String, Object> fontStyles = new OMap<String, Object>();
			for(String property : properties){
				String[] fontMap = property.split(":");
				
				String key = fontMap[0].trim();
				key = key.equals("color") ? "fill" : key;
				// A part with more than one colon is dropped, "weight:" maps to null, and a part
				// with no colon adds nothing.
				if(fontMap.length == 2){
					fontStyles.put(key, fontMap[1].trim());
				} else if (property.contains(":") && fontMap.length == 1){
					//key without a value
					fontStyles.put(key, null);
				}
			}
			return fontStyles;
		}
		return null;
	}
}
