/*
 * Holds one data point's point label, column and row keys, size and color values, and its source
 * data point. The source point is handed back as the bundle datum's original data, alone or as a
 * one-element list. The constructor fixes those values; key and the _mapped fields stay open to
 * later assignment. PointRangeData reads _mappedPointSize to shift a tile inside its slot.
 */
package com.ibm.vida.vizbundles.rave2heat.renderer;

import com.ibm.vida.rave.core.color.Color;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;
import com.ibm.vida.vizbundles.common.decoration.KeyDriverType;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;

import java.util.Collections;
import java.util.List;

/**
 * Class to hold data points information; as a BundleDatum it gives the image map its data point.
 *
 */
class HeatDataPointInfo implements BundleDatum {

	HeatDataPointInfo(final String _point, final String _column, final String _row, final Double _size,
			final Double _color, final IRSDataPoint _data) {

		this.point = _point;
		this.column = _column;
		this.row = _row;
		this.size = _size;
		this.color = _color;
		this.data = _data;
	}

	final String point;
	final String column;
	final String row;
	final Double size;
	final Double color;
	final IRSDataPoint data;

	/**
	 * Copied from the data point's own key after construction.
	 */
	String key;

	public Double _mappedSize;
	public Color _mappedColor;
	public KeyDriverType keydriver;
	/**
	 * Null means no offset: PointRangeData then places the tile at the slot's corner.
	 */
	public Double _mappedPointSize;

	@Override
	public Object originalData() {
		return data;
	}

	@Override
	public List<Object> originalDataList() {
		return Collections.singletonList(data);
	}

	@Override
	public String toString() {
		return String.format("Point: '%s', Column: '%s', Row: '%s', Size: %f, Color: %f", this.point, this.column,
				this.row, this.size, this.color);
	}

}
