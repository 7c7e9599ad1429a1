/*
 * Renders one SVG path per element of the data array, each path built from that element's list of
 * points. Accessors pull out the points, the independent and dependent value of each point, and
 * whether a point is defined; the two coordinate scales map those values through center(), and
 * transpose swaps which one feeds x and which feeds y. execute joins the data to
 * path.element-shape elements, keyed by the group accessor when set, creates paths for new
 * elements, removes paths for departed ones and hands the joined selection to updatePath under a
 * transition. The effect setting applies to a single execute and is cleared at its end.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.LineComponent;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.LinePathGenerator;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.palette.Palette;

public class LineComponentImpl extends AbstractPathComponent<LineComponentImpl> implements LineComponent {
	private Object[] _data = null;
	private SingleValueFunction<Object,Object> _pointsAccessor;
	private SingleValueFunction<Object,Object> _groupAccessor;
	private SingleValueFunction<Object,Object> _independentAccessor;
	private CoordinateScaleImpl _independentScale;
	private SingleValueFunction<Object,Object> _dependentAccessor;
	private CoordinateScaleImpl _dependentScale;
	private Palette _colorPalette;
	private boolean _transpose;
	private String _effect;
	private boolean _showMissingAsGap;
	private SingleValueFunction<Object,Object> _definedAccessor;
	
	public LineComponentImpl(String id) {
		_interpolateMode = null;
		// By default each data element is a map whose "points" entry holds the point list.
		_pointsAccessor = new SingleValueFunction<Object,Object>() {
			@Override
            public Object getValue(Object data) {
				return ((OMap)data).get("points");
			}
		};
		_groupAccessor = null;
		// By default a point is an array whose item 0 is the independent value and item 1 the
		// dependent value.
		_independentAccessor = new SingleValueFunction<Object,Object>() {
			@Override
            public Object getValue(Object data) {
				return ((ArrayEx<?>)data).get(0);
			}
		};
		_independentScale = null;
		_dependentAccessor = new SingleValueFunction<Object,Object>() {
			@Override
            public Object getValue(Object data) {
				return ((ArrayEx<?>)data).get(1);
			}
		};
		final LineComponentImpl self = this;
		// Reads the accessors through self at call time, so replacing either accessor later also
		// changes which points count as defined, unless definedAccessor itself is replaced.
		// Example: the point [3, null] is undefined.
		_definedAccessor = new SingleValueFunction<Object,Object>() {
			@Override
            public Object getValue(Object data) {
				return self._dependentAccessor.getValue(data) != null && self._independentAccessor.getValue(data) != null;
			}
		};
        _dependentScale = null;
		_colorPalette = null;
		_transpose = false;
		_effect = null;
		_showMissingAsGap = true;
	}
	
	@Override
    protected void execute(Selector g) {
		preExecute();
		// Without data, the points accessor, both value accessors and both scales nothing can be
		// drawn, so existing children are removed; the palette and group accessor are optional.
		if(_data == null || _pointsAccessor == null || _independentAccessor == null || _independentScale == null || _dependentAccessor == null || _dependentScale == null) {
			g.selectAll("*").remove();
			return;
		}

		final LineComponentImpl self = this;
		ValueFunction<Object,Object> independent = new ValueFunction<Object,Object>() {
			@Override
            public Object getValue(Object context, Object data, int index, int groupIndex) {
				return self._independentScale.center(self._independentAccessor.getValue(data));
			}
		};

		ValueFunction<Object,Object> dependent = new ValueFunction<Object,Object>() {
			@Override
            public Object getValue(Object context, Object data, int index, int groupIndex) {
				return self._dependentScale.center(self._dependentAccessor.getValue(data));
			}
		};

		ValueFunction<Object,Boolean> definedAccessorY = new ValueFunction<Object,Boolean>() {
			@Override
			public Boolean getValue(Object context, Object data, int index, int groupIndex) {
				// The defined result may be any object, so it is converted to a Boolean for the
				// path generator.
				return ObjectConverter.toBoolean(self._definedAccessor.getValue(data));
			}
		};

		// With transpose, the dependent value drives x and the independent value drives y.
		final LinePathGenerator line = Rave.svg.line.create().x(_transpose ? dependent : independent).y(_transpose ? independent : dependent).showMissingAsGap(_showMissingAsGap);
		ValueFunction<Object,String> lineFunction = new ValueFunction<Object,String>() {
			@Override
            public String getValue(Object context, Object d, int index, int groupIndex) {
				return line.getValue(context, (ArrayEx<?>)self._pointsAccessor.getValue(d), index, groupIndex);
			}
		};
		line.defined(definedAccessorY);
		line.interpolate(_interpolateMode);

		// With a group accessor, paths are matched to data elements by its key; otherwise the join
		// gets no key function.
		Selector lines = g.selectAll("path.element-shape").data(_data, _groupAccessor!= null ? new ValueFunction<Object,Object>() {
			@Override
            public Object getValue(Object context, Object data, int index, int groupIndex) {
				return self._groupAccessor.getValue(data);
			}
		} : null);
		lines.exit().remove();
		Selector enter = lines.enter();
		if(enter.size() > 0) {
			// The palette is applied as a value function for the stroke.
			enter = enter.append("path").attr("class", "element-shape").style("stroke", (ValueFunction)_colorPalette);
			// With the fromBase effect, new paths are first drawn along the line where the
			// dependent value is 0, and the real line function is applied by updatePath below;
			// this base line sets neither showMissingAsGap nor the interpolation mode.
			if ("fromBase".equals(_effect)) {
				ValueFunction<Object,Object> dependentZero = new ValueFunction<Object,Object>() {
					@Override
                    public Object getValue(Object context, Object data, int index, int groupIndex) {
						return self._dependentScale.center(0.0);
					}
				};

				LinePathGenerator zeroLine = Rave.svg.line.create().x(_transpose ? dependentZero : independent).y(_transpose ? independent : dependentZero);
				zeroLine.defined(definedAccessorY);
				
				enter.attr("d", new ValueFunction<Object,String>() {
						@Override
						public String getValue(Object context, Object d, int index, int groupIndex) {
							return zeroLine.getValue(context, (ArrayEx<?>)self._pointsAccessor.getValue(d), index, groupIndex);
						}
					}
				);
			} else {
				enter.attr("d", lineFunction);
			}
		}

		// Stroke and path are applied to the joined selection through a transition; the render
		// callback, when set, runs on that transition.
		Selection<?> linesUpdate = Rave.transition((Selection<?>)lines).style("stroke", (ValueFunction)_colorPalette);
		updatePath(linesUpdate, lineFunction);
		if(_renderCallback != null) {
			linesUpdate.call(_renderCallback);
		}
		// Clearing the effect means fromBase must be set again before each execute that should use
		// it.
		_effect = null;
	}
	
    @Override
    public String type() {
        return "LineComponent";
	}

	public LineComponentImpl data(Object[] data) {
		_data = data;
		return this;
	}

	public LineComponentImpl pointsAccessor(SingleValueFunction<Object,Object> pointsAccessor) {
		_pointsAccessor = pointsAccessor;
		return this;
	}

	public LineComponentImpl groupAccessor(SingleValueFunction<Object,Object> groupAccessor) {
		_groupAccessor = groupAccessor;
		return this;
	}

	public LineComponentImpl independentAccessor(SingleValueFunction<Object,Object> independentAccessor) {
		_independentAccessor = independentAccessor;
		return this;
	}

	public LineComponentImpl independentScale(CoordinateScaleImpl independentScale) {
		_independentScale = independentScale;
		return this;
	}

	public LineComponentImpl dependentAccessor(SingleValueFunction<Object,Object> dependentAccessor) {
		_dependentAccessor = dependentAccessor;
		return this;
	}
	
	public LineComponentImpl definedAccessor(SingleValueFunction<Object,Object> definedAccessor) {
		_definedAccessor = definedAccessor;
		return this;
	}

	public LineComponentImpl dependentScale(CoordinateScaleImpl dependentScale) {
		_dependentScale = dependentScale;
		return this;
	}

	public LineComponentImpl colorPalette(Palette colorPalette) {
		_colorPalette = colorPalette != null ? colorPalette : null;
		return this;
	}

	public LineComponentImpl transpose(boolean transpose) {
		_transpose = transpose;
		return this;
	}

	public LineComponentImpl effect(String effect) {
		_effect = effect;
		return this;
	}

	public LineComponentImpl showMissingAsGap(boolean state) {
		_showMissingAsGap = state;
		return this;
	}

	/**
	 * Stored in the inherited interpolation field and passed to the line generator on each
	 * execute; it starts as null.
	 */
	public LineComponent interpolate(String mode) {
		_interpolateMode = mode;
		return this;
	}
}
