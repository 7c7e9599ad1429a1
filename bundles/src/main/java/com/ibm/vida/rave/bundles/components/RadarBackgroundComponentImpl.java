/*
 * Draws the radar-chart backdrop: a y axis, one polygon gridline per axis tick, one spoke per
 * spoke datum, and a label at the end of each spoke. The setters store configuration in fields.
 * Each call to execute() reads those fields, derives the radius, and joins ticks and spokes to
 * scene groups. Value functions built during execute() capture the spoke count and read the radius
 * through the instance, so the spoke data and bounds must be set before execute() runs.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.utilities.BundleLabelDropper;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorGroup;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

import java.util.List;

public class RadarBackgroundComponentImpl extends BackgroundComponentImpl {

	private RectStruct						_bounds					= null;
	private Object[]						_spokeData				= null;
	/**
	 * Recomputed on each execute() as min(width/2, height/2) * _radiusAdjust * _zoomScale; a
	 * 400x300 bounds with adjust 0.8 and zoom 1 gives 150 * 0.8 = 120.
	 */
	private double							_radius;
	private double							_zoomScale				= 1.0;
	/**
	 * A primitive with no initializer, so until radiusAdjust() is called it is 0 and the radius
	 * comes out as 0.
	 */
	private double							_radiusAdjust;

	// y axis properties
	private CoordinateScaleImpl				_yAxisScale;

	private boolean							_showYAxisLabels;
	private boolean							_showYAxisLine			= false;
	private boolean							_showYAxisTicks			= false;
	private boolean							_showYAxisTitle			= false;
	private String							_yAxisColor;
	private String							_yAxisTickColor;
	/**
	 * Kept as an Object and converted to a Double only when the axis is configured; null is passed
	 * through unchanged.
	 */
	private Object							_yAxisTickInterval		= null;
	private ValueFunction<Object, String>	_yAxisTickFormat		= null;
	private OMap<String, Object>				_yAxisLabelStyle		= null;

	// spoke properties
	private boolean							_showSpokeLabels;
	private OMap<String, Object>				_spokeLabelFontStyle	= null;

	/**
	 * Static, so every instance shares the 10-pixel length of the spoke tick lines.
	 */
	private static int						_tickSize				= 10;

	/**
	 * One dropper per component, reused by every execute() call.
	 */
	private final BundleLabelDropper				_dropOverlapForSpokeLabels	= new BundleLabelDropper();

	/**
	 * The style maps start empty so the three-string style overloads can put values into them
	 * without a prior map setter call.
	 */
	public RadarBackgroundComponentImpl() {
		_spokeLabelFontStyle = new OMap<String, Object>();
		_yAxisLabelStyle = new OMap<String, Object>();
	}

	/**
	 * Builds an SVG path that visits count + 1 points at angles 2πj/count, placing x at offsetX +
	 * tickValue·sin and y at offsetY + tickValue·cos. The last point repeats the first, and the
	 * path ends with Z. For count 4, tickValue 10 and zero offsets, the points are (0,10),
	 * (10,≈0), (≈0,-10), (-10,≈0) and (0,10). When entrance is true, every point is "0 ,  0",
	 * which gives a collapsed polygon that a transition can grow from.
	 */
	public static String buildGridPath(int count, double tickValue, double offsetX, double offsetY, boolean entrance) {
		StringBuilder result = new StringBuilder("M");
		for( int j = 0; j <= count; j++ ) {
			if( j > 0 ) {
				result.append("L");
			}
			if( entrance ) {
				result.append("0 ,  0");
			}
			else {
				result.append(tickValue * Math.sin(2 * j * Math.PI / count) + offsetX + ",");
				result.append(tickValue * Math.cos(2 * j * Math.PI / count) + offsetY);
			}
		}
		return result.append("Z").toString();
	}

	@Override
	protected void execute(final Selector root) {

		// if no data, nothing to do.
		if( _spokeData == null || _spokeData.length == 0 ) {
			// With no spokes there is nothing to draw, and this also keeps the later 2π / length
			// divisions away from zero.
			root.selectAll("*").remove();
			return;
		}

		// radius
		_radius = Math.min(_bounds.width / 2.0, _bounds.height / 2.0) * _radiusAdjust * _zoomScale;

		// Y axis
		AxisComponentImpl yAxis = new AxisComponentImpl();
		// The axis is drawn with a right orientation inside the same bounds. The radar layout
		// comes only from the gridlines and spokes below.
		yAxis.orient("right")
				.scale(_yAxisScale)
				.bounds(_bounds)
				.displayTickLabels(_showYAxisLabels)
				.displayAxisLine(_showYAxisLine)
				.displayTicks(_showYAxisTicks)
				.displayAxisTitle(_showYAxisTitle)
				.axisColor(_yAxisColor)
				.labelStyle(_yAxisLabelStyle)
				.tickInterval(_yAxisTickInterval != null ? Double.valueOf(ObjectConverter.toDouble(_yAxisTickInterval)) : null)
				.tickColor(_yAxisTickColor)
				.tickFormat(_yAxisTickFormat);

		// The axis is rendered before its tick values are read, so the gridlines use the same
		// values the axis chose.
		root.call(yAxis, new Object[0]);

		// get the tick values from the axis
		AbstractScale<?, ?> scale = _yAxisScale.scale();
		List<Object> ticks;
		// Tick values are taken from the first source that is present: the axis's explicit tick
		// values, then the scale's ticks-in-range, then the scale's ticks, and finally the raw
		// domain.
		if( yAxis.axis().tickValues() != null )
			ticks = yAxis.axis().tickValues();
		else
			// build them manually
			if( scale.getTicksInRange() != null ) {
				ticks = scale.getTicksInRange().ticksInRange(new Object[0]);
			}
			else {
				if( scale.getTicks() != null ) {
					ticks = scale.getTicks().getValue(new Object[0]);
				}
				else {
					ticks = scale.domain();
				}
			}

		// create a container we can put our gridlines in
		Selector gridline = root.selectAll(".gridline").data(ticks.toArray());

		// Copied into a final local so the anonymous class functions can compare each index with
		// the last tick.
		final int tickSize = ticks.size();
		Selector enter = gridline.enter().append("g").attr("class", "gridline");
		// The gridline at the last tick index is marked "axis" and every other gridline is marked
		// "grid".
		gridline.classed("axis", new ValueFunction<SceneNode, Boolean>() {
					@Override
					@SwiftMethodOverload(skipParameters = 1)
					public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
						return index == tickSize - 1;
					}
				})
				.classed("grid", new ValueFunction<SceneNode, Boolean>() {
					@Override
					@SwiftMethodOverload(skipParameters = 1)
					public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
						return index != tickSize - 1;
					}
				});

		// add elements
		enter.append("path").attr("class", "grid").attr("d", getGridlinePos(true));
		enter.append("text").attr("class", "tick").attr("x", 0).attr("y", 0);

		enter.append("line")
				.attr("class", "grid-tick-line")
				.attr("x1", 0)
				.attr("y1", 0)
				.attr("x2", 0)
				.attr("y2", 0);

		Rave.transition((Selection) gridline.select(".grid")).attr("d", getGridlinePos(false));

		gridline.exit().remove();

		// One group per spoke datum. The group at index 0 is classed "axis" and the rest are
		// classed "grid".
		Selector spoke = root.selectAll(".spoke").data(_spokeData);

		Selector spokeEnter = spoke.enter()
				.append("g")
				.attr("class", "spoke")
				.classed("axis", new ValueFunction<SceneNode, Boolean>() {
					@Override
					@SwiftMethodOverload(skipParameters = 1)
					public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
						return index == 0;
					}
				})
				.classed("grid", new ValueFunction<SceneNode, Boolean>() {
					@Override
					@SwiftMethodOverload(skipParameters = 1)
					public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
						return index != 0;
					}
				});

		spokeEnter.append("line")
				.attr("class", "spoke-line")
				.attr("x1", 0)
				.attr("y1", 0)
				.attr("x2", 0)
				.attr("y2", 0);

		spokeEnter.append("line")
				.attr("class", "spoke-tick-line")
				.attr("x1", 0)
				.attr("y1", 0)
				.attr("x2", 0)
				.attr("y2", 0);

		spokeEnter.append("text").attr("class", "spoke-label").attr("x", 0).attr("y", 0);

		// Each spoke runs from the origin to (-r·sin θ, -r·cos θ) with θ = index·2π/n. With 4
		// spokes and r 120, index 1 ends at (-120, ≈0).
		Rave.transition((Selection) spoke.select(".spoke-line")).attr("x2", getSpokePos("x2", false)).attr("y2", getSpokePos("y2", false));

		// The tick line continues outward from the spoke's end by _tickSize. For the index-1 spoke
		// above, it spans x from -120 to -130.
		Rave.transition((Selection) spoke.select(".spoke-tick-line"))
				.attr("x1", getSpokePos("x2", false))
				.attr("y1", getSpokePos("y2", false))
				.attr("x2", getSpokePos("x2", true))
				.attr("y2", getSpokePos("y2", true));

		// The label text is the spoke datum itself, through getLabel().
		final Selector spokeLabels = spoke.select(".spoke-label").text(getLabel());

		if( _showSpokeLabels ) {
			spokeLabels.style(_spokeLabelFontStyle);

			// The font checker is optional and is applied only when that capability is registered.
			FontChecker fontChecker = (FontChecker) Rave.capabilities.extension("fontchecker");
			if( fontChecker != null )
				spokeLabels.call((RunFunction) fontChecker, new Object[0]);

			final RadarBackgroundComponentImpl self = this;

			// adjust spoke labels to the space we think we have available
			spokeLabels.attr("width", new ValueFunction<SceneNode, Object>() {
				@Override
				public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
					// Angle of this label's spoke, using the same index·2π/n spacing as the
					// spokes.
					double theta = (2 * Math.PI * index) / self._spokeData.length;

					// Flipping the sign for θ ≥ π makes this |sin θ| away from rounding error, so
					// labels on both sides get the same horizontal allowance.
					double sinValue = Math.sin(theta) * (theta < Math.PI ? 1 : -1);
					double maxWidth = self._bounds.width / 2 - (self._radius * sinValue);
					// Leaves room for the label's 1.1·r offset and a 6-pixel margin, floored at 0.
					// For width 400, r 120 and θ = π/2: (200 - 120) / 1.1 - 6 ≈ 66.7px.
					maxWidth = Math.max(maxWidth / 1.1 - 6, 0);

					return maxWidth + "px";
				}
			});

			// call our reusable text wrapping capability
			TextFlow textflow = (TextFlow) Rave.capabilities.extension("textflow");
			// Labels are kept on one line and truncated to the width set above, rather than
			// wrapped or scaled.
			textflow.wrap(false).fit(false).truncate(true);
			spokeLabels.call((RunFunction) textflow, new Object[0]);

			// drop overlapping labels when a label is taller than the distance between neighbouring spokes
			final RaveRect labelBB = Rave.util.getBBox((SceneNode) ((SelectorGroup) spokeLabels.get(0)).get(0));
			// Only the first label's bounding box is measured, and its height stands for all
			// labels. A null box counts as height 0, so nothing is dropped.
			final double labelHeight = (labelBB != null) ? labelBB.height : 0;

			// The vertical gap between the top spoke and its neighbour is r - r·cos(2π /
			// spokeLabels.size()). For 6 labels and r 120 that is 120 - 60 = 60, so dropping is
			// requested when the label is taller than 60.
			double angle = 2 * Math.PI / spokeLabels.size();
			double ppt0 = self._radius * Math.cos(0);
			double ppt1 = self._radius * Math.cos(angle);
			final double spokeDistance = (ppt0 - ppt1);

			Rave.transition((Selection) spokeLabels)
					.attr("transform", getSpokeLabelPosAsTranslate())
					.style("text-anchor", getSpokeLabelAnchor())
					.call(_dropOverlapForSpokeLabels, new Object[] { labelHeight > spokeDistance });
		}
		else {
			// With labels turned off they are still positioned and anchored, then hidden instead
			// of removed.
			spokeLabels
					.attr("transform", getSpokeLabelPosAsTranslate())
					.attr("visibility", "hidden")
					.style("text-anchor", getSpokeLabelAnchor());
		}

		spoke.exit().remove();
	}

	// builds the polygon path of a gridline for its tick value
	private ValueFunction<? super SceneNode, ?> getGridlinePos(final boolean entrance) {
		// Each gridline's distance from the centre is the y scale's output for its tick datum. The
		// spoke count is captured when this function is created, not when it is evaluated.
		final RadarBackgroundComponentImpl self = this;
		final int count = _spokeData.length;

		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object d, int index, int groupIndex) {
				double tickValue = ObjectConverter.toDouble(self._yAxisScale.scale().getValue(null, d, index, groupIndex));
				return buildGridPath(count, tickValue, 0, 0, entrance);
			}
		};
	}

	private ValueFunction<? super SceneNode, ?> getSpokePos(final String type, final boolean ticks) {
		final RadarBackgroundComponentImpl self = this;

		// Angular step between spokes. The "x2" type selects the sin component, any other type
		// selects cos, and ticks extends the length by _tickSize.
		final double factor = 2 * Math.PI / self._spokeData.length;
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object d, int index, int groupIndex) {
				if( type.equals("x2") ) {
					if( ticks )
						return ObjectConverter.toDouble(-1 * (self._radius + _tickSize) * Math.sin(index * factor));
					else
						return ObjectConverter.toDouble(-1 * (self._radius) * Math.sin(index * factor));
				}
				else {
					if( ticks )
						return ObjectConverter.toDouble(-1 * (self._radius + _tickSize) * Math.cos(index * factor));
					else
						return ObjectConverter.toDouble(-1 * (self._radius) * Math.cos(index * factor));
				}
			}
		};
	}

	/**
	 * Places each label at 1.1 times the radius along its spoke direction, as a translate
	 * transform.
	 */
	private ValueFunction<? super SceneNode, ?> getSpokeLabelPosAsTranslate() {
		final RadarBackgroundComponentImpl self = this;
		final double factor = 2 * Math.PI / _spokeData.length;
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object d, int index, int groupIndex) {
				double x = -1 * 1.1 * (self._radius) * Math.sin(index * factor);
				double y = -1 * 1.1 * (self._radius) * Math.cos(index * factor);
				return "translate(" + x + "," + y + ")";
			}
		};
	}

	private ValueFunction<? super SceneNode, ?> getSpokeLabelAnchor() {
		final double factor = 2 * Math.PI / _spokeData.length;
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object d, int index, int groupIndex) {
				double angle = index * factor;
				// The test is exact floating-point equality, so "middle" applies only when
				// index·factor is exactly 0 or π. Smaller angles lie on the left (negative x) and
				// anchor at "end", and larger ones anchor at "start".
				if( angle == 0 || angle == Math.PI ) {
					return "middle";
				}
				else {
					return (angle < Math.PI) ? "end" : "start";
				}
			}
		};
	}

	private ValueFunction<? super SceneNode, ?> getLabel() {
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object d, int index, int groupIndex) {
				return d;
			}
		};
	}

	@Override
	public String type() {
		return "RadarBackgroundComponent";
	}

	// API

	public RadarBackgroundComponentImpl bounds(RectStruct bounds) {
		_bounds = bounds;
		return this;
	}

	/**
	 * The array of values to use as spoke labels displayed around the border.
	 * 
	 * @param data
	 * @return
	 */
	public RadarBackgroundComponentImpl spokeData(Object[] data) {
		_spokeData = data;
		return this;
	}

	/**
	 * A scale controlling how much the chart grows or shrinks when the
	 * underlying data changes.
	 * 1.0 is neutral.
	 * 
	 * @param value
	 * @return
	 */

	public RadarBackgroundComponentImpl zoomScale(double value) {
		_zoomScale = value;
		return this;
	}

	/**
	 * Controlls whether the spoke labels (categories) are shown.
	 * 
	 * @param value
	 * @return
	 */
	public RadarBackgroundComponentImpl showSpokeLabels(boolean value) {
		_showSpokeLabels = value;
		return this;
	}

	/**
	 * The style of the spoke labels
	 * 
	 * @param value
	 * @return
	 */
	public RadarBackgroundComponentImpl spokeLabelStyle(OMap<String, Object> value) {
		// Stores the given map itself, so the three-string overload will later write into this
		// caller's map.
		_spokeLabelFontStyle = value;
		return this;
	}

	/**
	 * Adds or overwrites only fill, font-size and font-family in the current map, keeping its
	 * other entries.
	 */
	public RadarBackgroundComponentImpl spokeLabelStyle(String fillColor, String fontSize, String fontFamily) {
		_spokeLabelFontStyle.put("fill", fillColor);
		_spokeLabelFontStyle.put("font-size", fontSize);
		_spokeLabelFontStyle.put("font-family", fontFamily);
		return this;
	}

	/**
	 * Multiplies the half-extent of the bounds when the radius is computed. See _radiusAdjust for
	 * its default.
	 */
	public RadarBackgroundComponentImpl radiusAdjust(double value) {
		_radiusAdjust = value;
		return this;
	}

	public RadarBackgroundComponentImpl yAxisLabelFormatter(ValueFunction<Object, String> value) {
		_yAxisTickFormat = value;
		return this;
	}

	/**
	 * The scale for the Y axis
	 * 
	 * @param value
	 * @return
	 */
	public RadarBackgroundComponentImpl yAxisScale(CoordinateScaleImpl value) {
		_yAxisScale = value;
		return this;
	}

	public RadarBackgroundComponentImpl yAxisTickColor(String value) {
		_yAxisTickColor = value;
		return this;
	}

	public RadarBackgroundComponentImpl yAxisColor(String value) {
		_yAxisColor = value;
		return this;
	}

	public RadarBackgroundComponentImpl yAxisTickInterval(Object value) {
		_yAxisTickInterval = value;
		return this;
	}

	public RadarBackgroundComponentImpl showYAxisLabels(boolean value) {
		_showYAxisLabels = value;
		return this;
	}

	public RadarBackgroundComponentImpl showYAxisLine(boolean value) {
		_showYAxisLine = value;
		return this;
	}

	public RadarBackgroundComponentImpl showYAxisTicks(boolean value) {
		_showYAxisTicks = value;
		return this;
	}

	public RadarBackgroundComponentImpl showYAxisTitle(boolean value) {
		_showYAxisTitle = value;
		return this;
	}

	/**
	 * The style of the y axis labels
	 * 
	 * @param value
	 * @return
	 */
	public RadarBackgroundComponentImpl yAxisLabelStyle(OMap<String, Object> value) {
		_yAxisLabelStyle = value;
		return this;
	}

	public RadarBackgroundComponentImpl yAxisLabelStyle(String fillColor, String fontSize, String fontFamily) {
		_yAxisLabelStyle.put("fill", fillColor);
		_yAxisLabelStyle.put("font-size", fontSize);
		_yAxisLabelStyle.put("font-family", fontFamily);
		return this;
	}

}
