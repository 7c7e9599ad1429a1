/*
 * Draws grid lines by borrowing an Axis and rendering it with ticks stretched across the whole
 * plotting area. The setters configure scale, orientation, bounds, ticks and stroke style. run
 * takes a Selector as its first argument and then either renders the grid into it or clears it.
 * The Axis is created on the first render and kept. Its tick size, format and handler are saved
 * before the grid pass and put back afterwards, so the same Axis is reused on later runs.
 * renderedShapes reports whether the last run drew anything.
 */
package com.ibm.vida.rave.ext.axis;

import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.svg.AbstractTickHandler;
import com.ibm.vida.rave.core.svg.Axis;

import java.util.List;

/**
 * This class generates static grid line/tick elements and settings and a method
 * for generating the shapes.
 */
public class GridComponentUtil implements RunFunction<Object> {

	private Axis _axis = null;
	private String _orient = "bottom";

	private RectStruct _bounds = null;
	private boolean _displayGridlines = true;
	private boolean _renderedShapes = false;

	private String _stroke;
	private String _dashArray;
	private AbstractScale<?, ?> _scale;
	private Object[] _ticks = null;
	private List<Object> _tickValues = null;

	@Override
	public Object run(Object context, Object... args) {

		Selector selector = (Selector)args[0];

		// All three are required: the display flag, the scale and the bounds. If any is missing,
		// the else branch removes every child, so stale grid lines do not remain.
		if (_displayGridlines && _scale != null && _bounds != null) {
			if (_axis == null) {
				_axis = new Axis();
			}
			_renderedShapes = true;

			double size = 0.0;

			// Horizontal axes need lines as tall as the bounds, vertical ones as wide. For
			// example, bounds of 400 wide by 300 high with orient "left" give a size of 400.
			if ("bottom".equals(_orient) || "top".equals(_orient)) {
				size = _bounds.height;
			} else {
				size = _bounds.width;
			}

			// These settings are overridden for the grid pass, so they are captured here to be
			// restored after selector.call.
			AbstractTickHandler ticksHandler = (AbstractTickHandler) _axis.ticksHandler(); 
			double tickSize = _axis.tickSize();
			double outerTickSize = _axis.outerTickSize();
			Object tickFormat = _axis.tickFormat();

			// configure the axis with tickSize=-size, 0 so the ticks span the bounds
			Axis gridAxis = _axis.scale(_scale).
					ticks(_ticks).
					tickSize(-size, 0).
					tickFormat("").
					ticksHandler(null).
					orient(_orient);
			gridAxis.tickValues(_tickValues);

			selector.call(gridAxis);

			// restore state
			_axis.
				tickSize(tickSize,outerTickSize).
				tickFormat(tickFormat).
				ticksHandler(ticksHandler);

			// Tags the tick lines with a class so the style step below can reach them.
			selector.selectAll("g.tick line").classed("grid-tick", true);

			// Change tick line stroke and stroke-dash-array
			selector.selectAll(".grid-tick").
			style("stroke",  _stroke).
			style("stroke-dasharray", _dashArray);

			// The domain path is the axis baseline, which is not part of a grid.
			selector.selectAll("path.domain").remove();
		} else {
			selector.selectAll("*").remove();
			_renderedShapes = false;
		}

		return null;
	}

	public GridComponentUtil scale(AbstractScale<?, ?> scale) {
		this._scale = scale;
		return this;
	}

	/**
	 * Any value other than the four orientations is ignored, and the previous orientation is kept.
	 */
	public GridComponentUtil orient(String orient) {
		if ("left".equals(orient) || "right".equals(orient)
				|| "bottom".equals(orient) || "top".equals(orient)) {
			this._orient = orient;
		}
		return this;
	}
	
	public GridComponentUtil bounds(RectStruct bounds) {
		_bounds = bounds;
		return this;
	}

	public GridComponentUtil ticks(Object[] ticks) {
		_ticks = ticks;
		return this;
	}
	
	public GridComponentUtil tickValues(List<Object> ticks) {
		_tickValues = ticks;
		return this;
	}

	public GridComponentUtil() {
		_axis = null;
		_orient = "bottom";
		_bounds = null;
		_displayGridlines = true;
		_renderedShapes = false;
	}

	public GridComponentUtil displayGridlines(boolean displayGridlines) {
		_displayGridlines = displayGridlines;
		return this;
	}
	
	public GridComponentUtil gridlineStyle(String gridlineColor, String dashArray) {
		gridlineColor(gridlineColor);
		dashArray(dashArray);
		return this;
	}
	
	public GridComponentUtil gridlineColor(String gridlineColor) {
		// A null or empty colour is stored as null.
		_stroke = (gridlineColor != null && gridlineColor.length() > 0) ? gridlineColor : null;
		return this;
	}
	public GridComponentUtil dashArray(String dashArray) {
		// A null or empty dash array is stored as null.
		_dashArray = (dashArray != null && dashArray.length() > 0) ? dashArray : null;
		return this;
	}

	public String orient() {
		return _orient;
	}

	public boolean displayGridlines() {
		return _displayGridlines;
	}

	public String gridlineColor() {
		return _stroke;
	}

	public String dashArray() {
		return _dashArray;
	}

	public boolean renderedShapes() {
		return _renderedShapes;
	}
}
