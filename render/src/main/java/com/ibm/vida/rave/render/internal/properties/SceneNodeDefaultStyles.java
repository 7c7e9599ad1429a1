/*
 * Builds one default CSSStyle for each of the 48 names in SceneNodeStyles.propertyNames when the
 * class is first loaded, and serves them by the same index constants. createDefaults fills the
 * shared table through createStyle, which pairs each constant with the name at that position and
 * runs the default through DefaultStyleValueConverter. createCSSStyle lets other code start a
 * style for a property that keeps the inheritable flag of its default, and getIndex maps a style
 * name back to that index. The table depends on SceneNodeStyles keeping its names and constants
 * aligned.
 */
package com.ibm.vida.rave.render.internal.properties;

import com.ibm.vida.rave.core.internal.css.CSSStyle;
import com.ibm.vida.rave.render.internal.DefaultStyleValueConverter;

public class SceneNodeDefaultStyles {


	/**
	 * Filled once during class initialization; every index from 0 to 47 is set, so a lookup by any
	 * SceneNodeStyles constant finds a non-null entry.
	 */
	public static final CSSStyle[] defaultStyles = createDefaults();
	
	
	/**
	 * Creates a style that takes only the inheritable flag from the default and sets no value
	 * here; for example createCSSStyle(SceneNodeStyles.opacity, "opacity") reads defaultStyles[30]
	 * and gets inheritable false. The property must be a valid index, since defaultStyles is
	 * indexed directly.
	 */
	public static final CSSStyle createCSSStyle(int property, String propertyName){	
		
		return new CSSStyle(property, propertyName, defaultStyles[property].inheritable);
		
	}
	
	/**
	 * Keeps both forms of a default: value holds what DefaultStyleValueConverter returns and
	 * rawValue the original's toString. The value must not be null because toString is called on
	 * it; an Integer 1 gives rawValue "1" while a Double 1d gives "1.0".
	 */
	private static CSSStyle createStyle(int property, String propName, Object value,
			boolean inheritable) {
		
		
		CSSStyle style = new CSSStyle(property,propName, inheritable);
		Object val = DefaultStyleValueConverter.convert(property, propName, value);
		

		style.value =  val;
		style.rawValue = value.toString();
		
		
		return style;
	}

	/**
	 * Looks the name up in SceneNodeStyles.propertyNames, whose positions match the index
	 * constants, so "fill" sits at position 28.
	 */
	public static int getIndex(String styleName){
		return SceneNodeStyles.propertyNames.indexOf(styleName);
		
	}
	
	/**
	 * Sizes the table from the name list (48 entries) and fills each slot at its constant, taking
	 * the name from the list at that same index so name and index stay paired. The order of these
	 * calls does not matter because each one writes only its own index.
	 */
	private static CSSStyle[] createDefaults() {

		CSSStyle[] styles = new CSSStyle[SceneNodeStyles.propertyNames.size()];

		styles[SceneNodeStyles.text_shadow] = createStyle(SceneNodeStyles.text_shadow,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.text_shadow), "none", true);

		styles[SceneNodeStyles.fill] = createStyle(SceneNodeStyles.fill,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.fill), "#000000", true);

		styles[SceneNodeStyles.stroke] = createStyle(SceneNodeStyles.stroke,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.stroke), "none", true);
		
		// Unlike stroke-opacity and fill-opacity below, opacity is stored as non-inheritable.
		styles[SceneNodeStyles.opacity] = createStyle(SceneNodeStyles.opacity,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.opacity), 1d, false);
			
		styles[SceneNodeStyles.stroke_width] = createStyle(SceneNodeStyles.stroke_width,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.stroke_width), "1px", true);
		
		// Passed as an Integer, so its rawValue is "1" rather than the "1.0" that the Double
		// defaults around it produce.
		styles[SceneNodeStyles.stroke_opacity] = createStyle(SceneNodeStyles.stroke_opacity,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.stroke_opacity), 1, true);

		styles[SceneNodeStyles.fill_opacity] = createStyle(SceneNodeStyles.fill_opacity,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.fill_opacity), 1d, true);

		styles[SceneNodeStyles.display] = createStyle(SceneNodeStyles.display,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.display), "block", false);
		
		styles[SceneNodeStyles.font_family] = createStyle(SceneNodeStyles.font_family,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.font_family), "serif", true);
		
		styles[SceneNodeStyles.font_size] = createStyle(SceneNodeStyles.font_size,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.font_size), "16px", true);
	
		styles[SceneNodeStyles.font_style] = createStyle(SceneNodeStyles.font_style,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.font_style), "normal", true);

		styles[SceneNodeStyles.font_weight] = createStyle(SceneNodeStyles.font_weight,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.font_weight), "normal", true);

		styles[SceneNodeStyles.font_variant] = createStyle(SceneNodeStyles.font_variant,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.font_variant), "normal", true);

		styles[SceneNodeStyles.stroke_dasharray] = createStyle(SceneNodeStyles.stroke_dasharray,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.stroke_dasharray), "none", true);

		styles[SceneNodeStyles.stroke_dashoffset] = createStyle(SceneNodeStyles.stroke_dashoffset,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.stroke_dashoffset), 0, true);

		styles[SceneNodeStyles.stroke_linecap] = createStyle(SceneNodeStyles.stroke_linecap,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.stroke_linecap), "butt", true);
		
		styles[SceneNodeStyles.stroke_linejoin] = createStyle(SceneNodeStyles.stroke_linejoin,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.stroke_linejoin), "miter", true);
		
		styles[SceneNodeStyles.stroke_miterlimit] = createStyle(SceneNodeStyles.stroke_miterlimit,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.stroke_miterlimit), 4, true);
		
		styles[SceneNodeStyles.text_anchor] = createStyle(SceneNodeStyles.text_anchor,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.text_anchor), "start", true);
		
		styles[SceneNodeStyles.text_decoration] = createStyle(SceneNodeStyles.text_decoration,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.text_decoration), "none", false);
		
		styles[SceneNodeStyles.visibility] = createStyle(SceneNodeStyles.visibility,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.visibility), "visible", true);
		
		styles[SceneNodeStyles.stop_color] = createStyle(SceneNodeStyles.stop_color,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.stop_color), "#000000", false);

		styles[SceneNodeStyles.stop_opacity] = createStyle(SceneNodeStyles.stop_opacity,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.stop_opacity), 1d, false);

		styles[SceneNodeStyles.pointer_events] = createStyle(SceneNodeStyles.pointer_events,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.pointer_events), "auto", true);

		styles[SceneNodeStyles.cursor] = createStyle(SceneNodeStyles.cursor,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.cursor), "auto", true);

		
		// The font shorthand default is one string holding style, variant, weight,
		// size/line-height and family, and it goes through the converter like any other value.
		styles[SceneNodeStyles.font] = createStyle(SceneNodeStyles.font,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.font),
				"normal normal normal 16/normal serif", true);

		styles[SceneNodeStyles.shape_rendering] = createStyle(SceneNodeStyles.shape_rendering,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.shape_rendering), "auto", true);

		
		// From here the geometry, transform and clip-path entries all get an empty string and are
		// non-inheritable; line-height below is the one inheritable entry in this group, with
		// "normal".
		styles[SceneNodeStyles.x] = createStyle(SceneNodeStyles.x,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.x), "", false);

		styles[SceneNodeStyles.y] = createStyle(SceneNodeStyles.y,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.y), "", false);

		styles[SceneNodeStyles.width] = createStyle(SceneNodeStyles.width,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.width), "", false);

		styles[SceneNodeStyles.height] = createStyle(SceneNodeStyles.height,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.height), "", false);

		styles[SceneNodeStyles.x1] = createStyle(SceneNodeStyles.x1,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.x1), "", false);

		styles[SceneNodeStyles.x2] = createStyle(SceneNodeStyles.x2,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.x2), "", false);

		styles[SceneNodeStyles.r] = createStyle(SceneNodeStyles.r,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.r), "", false);

		styles[SceneNodeStyles.y1] = createStyle(SceneNodeStyles.y1,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.y1), "", false);

		styles[SceneNodeStyles.y2] = createStyle(SceneNodeStyles.y2,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.y2), "", false);

		styles[SceneNodeStyles.transform] = createStyle(SceneNodeStyles.transform,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.transform), "", false);

		styles[SceneNodeStyles.clip_path] = createStyle(SceneNodeStyles.clip_path,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.clip_path), "", false);

		
		// line-height is placed between the geometry entries but, unlike them, is inheritable.
		styles[SceneNodeStyles.line_height] = createStyle(SceneNodeStyles.line_height,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.line_height), "normal", true);

		styles[SceneNodeStyles.cx] = createStyle(SceneNodeStyles.cx,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.cx), "", false);

		styles[SceneNodeStyles.cy] = createStyle(SceneNodeStyles.cy,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.cy), "", false);

		styles[SceneNodeStyles.rx] = createStyle(SceneNodeStyles.rx,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.rx), "", false);

		styles[SceneNodeStyles.ry] = createStyle(SceneNodeStyles.ry,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.ry), "", false);

		styles[SceneNodeStyles.dx] = createStyle(SceneNodeStyles.dx,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.dx), "", false);

		styles[SceneNodeStyles.dy] = createStyle(SceneNodeStyles.dy,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.dy), "", false);

		// offset, fx and fy follow the same empty, non-inheritable pattern as the other geometry
		// entries.
		styles[SceneNodeStyles.offset] = createStyle(SceneNodeStyles.offset,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.offset), "", false);

		styles[SceneNodeStyles.fx] = createStyle(SceneNodeStyles.fx,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.fx), "", false);

		styles[SceneNodeStyles.fy] = createStyle(SceneNodeStyles.fy,
				SceneNodeStyles.propertyNames.get(SceneNodeStyles.fy), "", false);


		// Every slot from 0 to 47 has been assigned by this point, which createCSSStyle relies on
		// when it reads the inheritable flag.
		return styles;

	}
}
