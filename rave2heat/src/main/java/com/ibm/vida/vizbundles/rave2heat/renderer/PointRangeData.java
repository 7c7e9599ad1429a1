/*
 * Lays out the points of a heat-map cell as a grid of square tiles. calculatePointRangeData sizes
 * that grid from the cell's width and height and the largest point count of any cell. It picks
 * padding, column and row counts and tile side, and marks overflow when not all points fit. The
 * instance then gives each tile's position and visibility and a cell's "+n" overflow label.
 * Per-cell point counts come from cellCountMap, which HeatMapData fills through
 * populateCellCountMap.
 */
package com.ibm.vida.vizbundles.rave2heat.renderer;

import java.util.Map;

class PointRangeData {

	PointRangeData(final double _maxRange, final double _minRange, final boolean _overflow,
			final double _columnRangeBand, final double _rowRangeBand, final double _selectedTileDimension,
			final double _colPadding, final double _rowPadding, final double _cellPadding, final int _columnCount,
			final int _rowCount, final Map<String, Integer> _cellCountMap, final int _cellMax,
			final double _maxOverflow) {

		this.maxRange = _maxRange;
		this.minRange = _minRange;
		this.overflow = _overflow;
		this.columnRangeBand = _columnRangeBand;
		this.rowRangeBand = _rowRangeBand;
		this.maxDimension = _selectedTileDimension;
		this.colPadding = _colPadding;
		this.rowPadding = _rowPadding;
		this.cellPadding = _cellPadding;
		this.columnCount = _columnCount;
		this.rowCount = _rowCount;
		this.cellCountMap = _cellCountMap;
		this.cellMax = _cellMax;
		this.maxOverflow = _maxOverflow;
	}

	final double maxRange;
	final double minRange;
	final boolean overflow;
	final double columnRangeBand;
	final double rowRangeBand;
	double selectedTileDimension;
	final double colPadding;
	final double rowPadding;
	final double cellPadding;
	final int columnCount;
	final int rowCount;
	final Map<String, Integer> cellCountMap;
	final int cellMax;
	final double maxOverflow;
	/**
	 * Side length of one tile, taken from the constructor's selected tile dimension; x, y and the
	 * point-size offsets all scale by it.
	 */
	double maxDimension;

	static final MinSquareData minSquareData = new MinSquareData(/* minCellWidth */8,
			/* minCellHeight */8, /* labelHeight */ 10, /* labelWidth */12,
			/* doubleDigitLabelWidth */18, /* xpadding */ 1, /* ypadding */ 1);

	/**
	 * Cell padding applies only once the smaller cell side exceeds 4 minimum tiles, that is 32.
	 */
	private static final int numberOfTilesToStartPadding = 4;
	private static final int maxCellPadding = 8;
	private static final int cellPaddingRate = 10;
	/**
	 * Number of last tiles hidden in an overflowing cell to leave room for the "+n" label.
	 */
	private static final int extraTilesToHide = 2;

	static final double biggestLabelSize = 14;

	/**
	 * Example: a 100 by 60 cell with at most 10 points gives padding 6 and bands 88 by 48. A tile
	 * area of 422.4 gives side 20.55, so 4 columns and ceil(10/4) = 3 rows. Row height 48/3 = 16
	 * gives a tile of 15, maxRange 225, minRange 49, cellMax 12 and maxOverflow -2.
	 */
	static PointRangeData calculatePointRangeData(final double _xRangeBand, final double _yRangeBand,
			final Map<String, Integer> _cellCountMap, final Integer _maxChild) {

		final MinSquareData minSquare = PointRangeData.minSquareData;

		double colPadding = minSquare.xpadding;
		double rowPadding = minSquare.ypadding;
		double preferredMinTileDimension = minSquare.minCellWidth;
		final double maxTileDimension = Math.min(_yRangeBand, _xRangeBand);

		// Padding is a tenth of the smaller side, capped at 8: a side of 60 gives 6 and a side of
		// 200 gives 8.
		final double cellPadding = maxTileDimension > (PointRangeData.numberOfTilesToStartPadding
				* preferredMinTileDimension)
						? Math.min(maxTileDimension / PointRangeData.cellPaddingRate,
								PointRangeData.maxCellPadding)
						: 0;
		final double columnRangeBand = _xRangeBand - (2 * cellPadding);
		final double rowRangeBand = _yRangeBand - (2 * cellPadding);
		int columnCount, rowCount;
		boolean overflow = false;
		double selectedTileDimension;

		// Example: a 6 by 6 cell gets no padding, one 6-pixel tile and no gaps; it overflows when
		// any cell has more than one point.
		if (maxTileDimension <= preferredMinTileDimension) {
			// the chart is too small to fit the minimum tile size:
			// use the available dimension without padding and overflow the rest
			columnCount = Math.max(1, maxTileDimension == 0 ? 0 : (int) Math.floor(columnRangeBand / maxTileDimension));
			rowCount = Math.max(1, maxTileDimension == 0 ? 0 : (int) Math.floor(rowRangeBand / maxTileDimension));
			selectedTileDimension = maxTileDimension;
			colPadding = 0;
			rowPadding = 0;
			if (_maxChild > 1)
				overflow = true;

		} else {

			final double rangeBandAreaCells = columnRangeBand * rowRangeBand;
			// Shares the padded area evenly among the fullest cell's points; the square root is
			// the side that would fit them all.
			final double tileSpace = _maxChild != null ? rangeBandAreaCells / _maxChild : rangeBandAreaCells;

			final double nooverflowTileDimension = Math.sqrt(tileSpace);
			columnCount = (int) Math.floor(columnRangeBand / nooverflowTileDimension);
			rowCount = (int) Math.ceil(_maxChild / ((double) columnCount));

			// check if we're below min tile size, then use min tile size
			final double rowDimentionResult = rowRangeBand / rowCount;
			// If rows get shorter than 8, the grid uses 8-pixel slots with as many as fit. It
			// overflows when that grid holds fewer tiles than the fullest cell needs.
			if (rowDimentionResult < preferredMinTileDimension) {
				columnCount = Math.max(1, (int) Math.floor(columnRangeBand / preferredMinTileDimension));
				rowCount = Math.max(1, (int) Math.floor(rowRangeBand / preferredMinTileDimension));
				// use the minimum tile size as selected tile dimension
				selectedTileDimension = preferredMinTileDimension - colPadding;
				if ((rowCount * columnCount) < _maxChild) {
					overflow = true;
				}
			} else {
				selectedTileDimension = rowDimentionResult - colPadding;
			}

		} // end else

		if (selectedTileDimension < 0) {
			// don't allow negative dimensions, will happen at very small chart sizes
			selectedTileDimension = 0;
		}

		// Squared tile sides: maxRange is the full tile area. minRange is the minimum tile's area,
		// minus padding; it equals maxRange when tiles are below the minimum.
		final double maxRange = Math.pow(selectedTileDimension, 2);
		final double minRange = preferredMinTileDimension <= selectedTileDimension
				? Math.pow(preferredMinTileDimension - colPadding, 2) : maxRange;

		final int cellMax = rowCount * columnCount;
		// Negative or zero when the grid has room for the fullest cell.
		final double maxOverflow = _maxChild - cellMax;

		return new PointRangeData(maxRange, minRange, overflow, columnRangeBand, rowRangeBand, selectedTileDimension,
				colPadding, rowPadding, cellPadding, columnCount, rowCount, _cellCountMap, cellMax, maxOverflow);

	}

	/**
	 * Records the cell's point count under its column|row key, replacing any earlier count; null
	 * arguments leave the map unchanged.
	 */
	public static void populateCellCountMap(final CrossDataEntry _entry, final Map<String, Integer> _cellCountMap) {
		if (_cellCountMap == null || _entry == null || _entry.values == null)
			return;

		final String cellKey = _entry.cellKey();
		final int cellCount = _entry.values.length;

		_cellCountMap.put(cellKey, cellCount);
	}

	public boolean labelsFit() {
		// A label of more than one digit needs the wider 18-pixel slot.
		final double labelLength = this.maxOverflow > 9 ? PointRangeData.minSquareData.doubleDigitLabelWidth
				: PointRangeData.minSquareData.labelWidth;

		final boolean verticalFit = this.rowRangeBand > PointRangeData.minSquareData.labelHeight;
		final boolean horizontalFit = this.columnRangeBand > labelLength;

		return this.overflow && horizontalFit && verticalFit;
	}

	String overflowLabel(final CrossDataEntry _d) {
		if (this.overflow) {
			final Integer count = this._overflowCount(_d);
			return count != null ? "+" + count : "";
		}
		return "";
	}

	int _overflowCount(final CrossDataEntry _d) {

		Integer cellCount = this._cellCount(_d);

		if (cellCount == null)
			cellCount = 0;

		// Example: 15 points and cellMax 12 give 3. When the label can replace tiles it reports 5,
		// since _tileFits then hides tiles 10 and 11.
		final int overflow = cellCount - this.cellMax;

		if (overflow > 0) {
			return this._canHideForLabel() ? overflow + PointRangeData.extraTilesToHide : overflow;

		}
		return 0;
	}

	boolean _canHideForLabel() {
		return this.labelsFit() && this.overflow && this.cellMax > PointRangeData.extraTilesToHide;
	}

	private Integer _cellCount(final CrossDataEntry _d) {
		return this.cellCountMap.get(_d.cellKey());
	}

	double textx(final CrossDataEntry _d) {
		// Places overflow text to the right of the last column.
		return (double) this.x(_d, this.columnCount - 1) + this.maxDimension + this.colPadding;
	}

	double texty(final CrossDataEntry _d) {
		return (double) this.y(_d, this.cellMax - 1);
	}

	String textDisplay(final CrossDataEntry _d) {
		return this._overflowCount(_d) > 0 ? "display" : "none";
	}

	Object x(final Object _data, final int _index) {
		final int column = _index % this.columnCount;
		// Example: tile 15, gap 1, padding 6 and 4 columns put index 5 in column 1, at 15 + 1 + 6
		// = 22 plus any point-size offset.
		return (this.maxDimension * column) + (this.colPadding * column)
				+ this._pointSizeXOffset((HeatDataPointInfo) _data) + this.cellPadding;
	}

	Object y(final Object _data, final int _index) {
		final int row = (int) Math.floor(_index / this.columnCount);
		return (this.maxDimension * row) + (this.rowPadding * row) + this.cellPadding
				+ this._pointSizeYOffset((HeatDataPointInfo) _data);
	}

	private double _pointSizeXOffset(final HeatDataPointInfo _d) {
		if (_d._mappedPointSize == null) {
			return 0;
		}
		// Half the spare width, so a smaller tile sits centered horizontally.
		return Math.max(0, this.maxDimension - _d._mappedPointSize) / 2;
	}

	private double _pointSizeYOffset(final HeatDataPointInfo _d) {
		if (_d._mappedPointSize == null) {
			return 0;
		}
		// The whole spare height, so a smaller tile sits at the bottom of its slot.
		return Math.max(0, this.maxDimension - _d._mappedPointSize);
	}

	String display(final Object _data, final int _i) {
		return this._tileFits(_data, _i) ? "block" : "none";
	}

	private boolean _tileFits(final Object _data, final int _i) {
		// Hides the last two slots of an overflowing cell whose label fits, then shows a tile only
		// if its 1-based row is within rowCount.
		if (this._canHideForLabel() && _i >= this.cellMax - PointRangeData.extraTilesToHide
				&& this._overflowCount((CrossDataEntry) _data) > 0)
			return false;

		final double row = Math.floor(_i / this.columnCount) + 1;
		if (row <= this.rowCount)
			return true;
		return false;
	}
}
