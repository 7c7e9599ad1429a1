/*
 * Declares the fixed node attributes and their slot numbers; the base class stores these 18 names
 * in propValues and sends any other name to its map.
 */
package com.ibm.vida.rave.render.internal.properties;

public final class SceneNodeAttributes extends DynamicAttributesCollection<Object> {
	/**
	 * getIndex finds a slot by its position here, so each constant below must equal its name's
	 * position.
	 */
	protected final static String[] propertyNames = { "id", "style", "class", "transform",
			"clip-path", "x", "y", "width", "height", "x1", "x2", "r", "y1", "y2", "cx", "cy", "d",
			"points" };

	public final static int id = 0;
	public final static int style = 1;
	public final static int class_attr = 2;
	public final static int transform = 3;
	public final static int clip_path = 4;
	public final static int x = 5;
	public final static int y = 6;
	public final static int width = 7;
	public final static int height = 8;
	public final static int x1 = 9;
	public final static int x2 = 10;
	public final static int r = 11;
	public final static int y1 = 12;
	public final static int y2 = 13;
	public final static int cx = 14;
	public final static int cy = 15;
	public final static int d = 16;
	public final static int points = 17;

	/**
	 * The value array's length must match the 18 names.
	 */
	public SceneNodeAttributes() {
		propNames = propertyNames;
		propValues = new Object[18];
	}

}
