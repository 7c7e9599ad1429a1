package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.RadarComponent;
import com.ibm.vida.rave.bundles.data.LineDataUtilities;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.LineRadial;
import com.ibm.vida.rave.library.palette.Palette;

/**
 * Draws each series as a closed radial path, plus a circle marker per point, around the centre of
 * the bounds.
 */
public class RadarComponentImpl extends KeyedBundleComponentImpl<RadarComponentImpl> implements RadarComponent {

	private ArrayEx<Object>									_pointData				= null;
	private ArrayEx<LineDataUtilities.LineDatum>	pathdata				= null;
	private SingleValueFunction<Object, Object>				_xAccessor;
	private SingleValueFunction<Object, Object>				_yAccessor;
	private AbstractScale									_valueScale;
	private AbstractScale									_categoryScale;

	private Palette											_pointColorPalette		= null;
	private Palette											_pathColorPalette		= null;

	private RectStruct										_bounds					= null;
	private double											_radius;
	private double											_zoomScale				= 1.0;

	private LineRadial.RadialLinePathGenerator				_pathGenerator;

	public RadarComponentImpl() {
		super();
	}

	@Override
	protected void execute(final Selector g) {
		if( pathdata == null || pathdata.size() == 0 ) {
			// no data no display
			g.selectAll("*").remove();
			return;
		}

		// Fixed 0.85 of the half-size. Example: 400x300 at zoom 1 gives 150 * 0.85 = 127.5.
		_radius = Math.min(_bounds.width / 2, _bounds.height / 2) * 0.85 * _zoomScale;

		// set a position that will let us use the radius to draw
		g.attr("transform", "translate(" + (_bounds.x + _bounds.width / 2.0) + "," + (_bounds.y + _bounds.height / 2.0) + ")");

		// getPath sets angle and radius on this shared generator on every call, so it must exist
		// before the path selections run.
		_pathGenerator = Rave.svg.line.radial();

		Selector path = g.selectAll(".element-path").data(pathdata.toArray());

		// Entering paths are drawn at radius 0; the transition below expands them.
		path.enter().append("path").attr("class", "element-path element-shape").attr("d", getPath(true));

		// The palette is passed as the value function for each path's stroke.
		path.style("stroke", (ValueFunction) _pathColorPalette);

		Rave.transition((Selection) path).attr("d", getPath(false));

		path.exit().remove();

		Selector points = g.selectAll(".element-point").data(_pointData);
		points.enter()
				.append("circle")
				.attr("class", "element-point element-shape")
				.attr("r", 4)
				.attr("cx", 0)
				.attr("cy", 0);
		points.style("fill", (ValueFunction) _pointColorPalette);

		Rave.transition((Selection) points).attr("cx", getPointPos("cx")).attr("cy", getPointPos("cy"));

		points.exit().remove();
	}

	private ValueFunction<? super SceneNode, ?> getPath(final boolean entrance) {
		final RadarComponentImpl self = this;
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				ArrayEx<ArrayEx<Object>> points = ((LineDataUtilities.LineDatum) data).points;
				self._pathGenerator.angle(self.getAngle());
				// entering paths start collapsed at the center
				if( entrance ) {
					self._pathGenerator.radius(0.0D);
				}
				else {
					self._pathGenerator.radius(self.getRadius());
				}
				// "Z" closes the shape, joining the last point back to the first.
				return self._pathGenerator.getValue(context, points, index, groupIndex) + "Z";
			}
		};
	}

	private ValueFunction<Object, Object> getRadius() {
		final RadarComponentImpl self = this;
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				// Element 1 of a point is its value. The scaled value is a fraction of the radius,
				// e.g. 0.5 at radius 100 gives 50.
				return ObjectConverter.toDouble(self._valueScale.getValue(context, ((ArrayEx<?>) data).get(1), index, groupIndex)) * self._radius;
			}
		};
	}

	private ValueFunction<Object, Object> getAngle() {
		final RadarComponentImpl self = this;
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				// Element 0 of a point is its category, mapped to an angle and negated for the
				// generator.
				return ObjectConverter.toDouble(self._categoryScale.getValue(context, ((ArrayEx<?>) data).get(0), index, groupIndex)) * -1.0;
			}
		};
	}

	private ValueFunction<? super SceneNode, ?> getPointPos(final String type) {
		final RadarComponentImpl self = this;
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object d, int index, int groupIndex) {
				// Marker at (-r·v2·sin v1, -r·v2·cos v1). Example: v1 0, v2 0.5, r 100 gives (0,
				// -50), straight up.
				double v1 = ObjectConverter.toDouble(self._categoryScale.getValue(context, self._xAccessor.getValue(d), index, groupIndex));
				double v2 = ObjectConverter.toDouble(self._valueScale.getValue(context, self._yAccessor.getValue(d), index, groupIndex));
				if( type.equals("cx") ) {
					double value = -1 * self._radius * v2 * Math.sin(v1);
					return value;
				}
				else {
					double value = -1 * self._radius * v2 * Math.cos(v1);
					return value;
				}
			}
		};
	}

	@Override
	public String type() {
		return "RadarComponent";
	}

	// API

	/**
	 * an array of data points that will be mapped to markers to show on top of the lines
	 * 
	 * @param data
	 * @return
	 */
	public RadarComponentImpl pointData(ArrayEx<Object> data) {
		_pointData = data;
		return this;
	}

	/**
	 * accessor for category (x value)
	 * 
	 * @param xAccessor
	 * @return
	 */
	public RadarComponentImpl xAccessor(SingleValueFunction<Object, Object> xAccessor) {
		_xAccessor = xAccessor;
		return this;
	}

	/**
	 * accessor for the value (y value)
	 * 
	 * @param xAccessor
	 * @return
	 */
	public RadarComponentImpl yAccessor(SingleValueFunction<Object, Object> xAccessor) {
		_yAccessor = xAccessor;
		return this;
	}

	/**
	 * The scale for the y value of a datapoint
	 * 
	 * @param scale
	 * @return
	 */
	public RadarComponentImpl valueScale(AbstractScale scale) {
		_valueScale = scale;
		return this;
	}

	/**
	 * The scale for the x value of a datapoint
	 * 
	 * @param scale
	 * @return
	 */
	public RadarComponentImpl categoryScale(AbstractScale scale) {
		_categoryScale = scale;
		return this;
	}

	/**
	 * scale controlling the color of the point
	 * 
	 * @param colorPalette
	 * @return
	 */
	public RadarComponentImpl pointColorPalette(Palette colorPalette) {
		_pointColorPalette = colorPalette;
		return this;
	}

	/**
	 * scale controlling the color of the path
	 * 
	 * @param colorPalette
	 * @return
	 */
	public RadarComponentImpl pathColorPalette(Palette colorPalette) {
		_pathColorPalette = colorPalette;
		return this;
	}

	/**
	 * Bundle bounds
	 * 
	 * @param bounds
	 * @return
	 */
	public RadarComponentImpl bounds(RectStruct bounds) {
		_bounds = bounds;
		return this;
	}

	/**
	 * Data for the paths
	 * 
	 * @param data
	 * @return
	 */
	public RadarComponentImpl pathData(ArrayEx<LineDataUtilities.LineDatum> data) {
		this.pathdata = data;
		return this;
	}

	/**
	 * A scale controlling how much the chart grows or shrinks when the underlying data changes.
	 * 1.0 is neutral.
	 * 
	 * @param value
	 * @return
	 */

	public RadarComponentImpl zoomScale(double value) {
		_zoomScale = value;
		return this;
	}

}
