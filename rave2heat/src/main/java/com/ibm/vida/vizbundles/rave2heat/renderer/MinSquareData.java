/*
 * Immutable set of minimum layout sizes: the smallest tile width and height, and overflow label
 * height and widths for one-digit and two-digit counts. It also holds the gap between tiles;
 * PointRangeData keeps one shared instance.
 */
package com.ibm.vida.vizbundles.rave2heat.renderer;

final class MinSquareData {

	MinSquareData(final double _minCellWidth, final double _minCellHeight, final double _labelHeight,
			final double _labelWidth, final double _doubleDigitLabelWidth, final double _xpadding,
			final double _ypadding) {

		this.minCellWidth = _minCellWidth;
		this.minCellHeight = _minCellHeight;
		this.labelHeight = _labelHeight;
		this.labelWidth = _labelWidth;
		this.doubleDigitLabelWidth = _doubleDigitLabelWidth;
		this.xpadding = _xpadding;
		this.ypadding = _ypadding;
	}

	final double minCellWidth;
	final double minCellHeight;
	final double labelHeight;
	final double labelWidth;
	final double doubleDigitLabelWidth;
	final double xpadding;
	final double ypadding;

}
