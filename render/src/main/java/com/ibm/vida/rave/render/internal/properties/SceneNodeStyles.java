/*
 * Defines the 48 style names a scene node can carry and a fixed index constant for each, which
 * SceneNodeDefaultStyles uses to build and look up its default table. The constants split the list
 * in two: indices up to text_anchor (27) count as layout styles, and the rest do not.
 */
package com.ibm.vida.rave.render.internal.properties;

import com.ibm.vida.rave.core.collections.ArrayEx;

public final class SceneNodeStyles {
	
	/**
	 * Each name's position must equal its constant below, since other code indexes by constant and
	 * looks names up by position; inserting a name shifts every later index and also moves the
	 * layout boundary.
	 */
	public final static ArrayEx<String> propertyNames = new ArrayEx<String>(new String[]{"x", "y", "width", "height", "x1", "x2", "r", 
		"y1", "y2", "cx", "cy", "transform", "rx", "ry", "line-height", "dx", "dy", "offset", "fx", "fy", "font", "font-family", 
		"font-size", "font-style", "font-weight", "font-variant", "display", "text-anchor", "fill", "stroke", "opacity", "stroke-width", 
		"stroke-opacity", "fill-opacity", "stroke-dasharray", "stroke-dashoffset", "stroke-linecap", "stroke-linejoin", "stroke-miterlimit",
		"text-decoration", "stop-color", "stop-opacity", "pointer-events", "cursor", "clip-path", "visibility", "text-shadow", "shape-rendering"});
		
	public final static int x = 0;
	public final static int y = 1;
	public final static int width = 2;
	public final static int height = 3;
	public final static int x1 = 4;
	public final static int x2 = 5;
	public final static int r = 6;
	public final static int y1 = 7;
	public final static int y2 = 8;
	public final static int cx = 9;
	public final static int cy = 10;
	public final static int transform = 11;
	public final static int rx = 12;
	public final static int ry = 13;
	public final static int line_height = 14;
	public final static int dx = 15;
	public final static int dy = 16;
	public final static int offset = 17;
	public final static int fx = 18;
	public final static int fy = 19;
	public final static int font = 20;
	public final static int font_family = 21;
	public final static int font_size = 22;
	public final static int font_style = 23;
	public final static int font_weight = 24;
	public final static int font_variant = 25;
	public final static int display = 26;
	public final static int text_anchor = 27;
	/**
	 * Boundary for isLayoutStyle: the first 28 entries, from x through text-anchor, are treated as
	 * layout styles.
	 */
	private final static int LAYOUT_INDEX = 27; //styles with an index up to and including LAYOUT_INDEX are layout styles
	public final static int fill = 28;
	public final static int stroke = 29;
	public final static int opacity = 30;
	public final static int stroke_width = 31;
	public final static int stroke_opacity = 32;
	public final static int fill_opacity = 33;
	public final static int stroke_dasharray = 34;
	public final static int stroke_dashoffset = 35;
	public final static int stroke_linecap = 36;
	public final static int stroke_linejoin = 37;
	public final static int stroke_miterlimit = 38;
	public final static int text_decoration = 39;
	public final static int stop_color = 40;
	public final static int stop_opacity = 41;
	public final static int pointer_events = 42;
	public final static int cursor = 43;
	public final static int clip_path = 44;
	public final static int visibility = 45;
	public final static int text_shadow = 46;
	public final static int shape_rendering = 47;
	
	/**
	 * Compares the index against LAYOUT_INDEX only, so font_size (22) gives true and fill (28)
	 * gives false; the index is not range-checked, so negative values also return true.
	 */
	public static boolean isLayoutStyle(int property){
		return property <= LAYOUT_INDEX;
	}

	
}
