package com.ibm.vida.vizbundles.rave2heat.renderer;

import com.ibm.vida.rave.core.color.Color;
import com.ibm.vida.vizbundles.common.decoration.KeyDriverType;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;

/**
 * Class to hold data points information
 *
 */
class HeatDataPointInfo {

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

	String key;

	public Double _mappedSize;
	public Color _mappedColor;
	public KeyDriverType keydriver;
	public Double _mappedPointSize;

	@Override
	public String toString() {
		return String.format("Point: '%s', Column: '%s', Row: '%s', Size: %f, Color: %f", this.point, this.column,
				this.row, this.size, this.color);
	}

}
