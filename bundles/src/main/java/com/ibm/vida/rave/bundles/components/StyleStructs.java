package com.ibm.vida.rave.bundles.components;

/**
 * Some structures used to package groups of style props
 * 
 */
public class StyleStructs {

	/**
	 * All fields are style strings and stay null until assigned.
	 */
	public static class ShapeStyle {

		public String	_fill			= null;
		public String	_stroke			= null;
		public String	_strokeWidth	= null;

		public ShapeStyle() {
		}
	}

	public static class LineStyle {

		public String	_stroke			= null;
		public String	_strokeWidth	= null;
		public String	_dashArray		= null;

		public LineStyle() {
		}

	}
}
