/*
 * Draws one SVG area path per data series, optionally stacked and transposed, inside the selection
 * given to execute. The fluent setters store data, accessors, scales and styling in fields.
 * execute reads them to build value functions that turn each point into scaled positions,
 * configures either a plain area generator or a split positive/negative generator, and joins the
 * data to path.element-shape elements keyed by group. Entering paths get static styles and an
 * initial d attribute, while fill, opacity, border and path are applied through a transition.
 * Setters must run before execute, and the effect setting lasts for one execute call only.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.AreaComponent;
import com.ibm.vida.rave.bundles.utilities.SplitPosNegAreaPathGenerator;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.AreaPathGenerator;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.palette.Palette;

public class AreaComponentImpl extends AbstractPathComponent<AreaComponentImpl>
        implements AreaComponent {
//======CONSTRUCTOR=====//

    public AreaComponentImpl(String id) {
        // No interpolation mode is chosen until interpolate is called, and the area starts fully
        // opaque.
        _interpolateMode = null;
        _previousInterpolateMode = null;
        _areaOpacity = 1.0;
    }

//======PUBLIC=====//

    @Override
    public String type() {
        return "AreaComponent";
    }

//======PROTECTED=====//

    @Override
    protected void execute(final Selector $) {
        preExecute();

        //Clear everything unless there is enough data to draw.
        if (_data == null ||
                _pointsAccessor == null ||
                _independentAccessor == null ||
                _independentScale == null ||
                _dependentAccessor == null ||
                _dependentScale == null) {
            // Removes every child so a previous rendering does not stay on screen while a required
            // input is missing.
            $.selectAll("*").remove();
            return;
        }

        // Maps a point's independent value to a pixel position through the scale's center, so band
        // scales place points at the middle of each band.
        ValueFunction<Object, Object> independent = new ValueFunction<Object, Object>() {
            public Object getValue(Object context, Object data, int index, int groupIndex) {
                return _independentScale.center(_independentAccessor.getValue(data));
            }
        };

        // A logarithmic scale has no position for zero, so a zero value is drawn at the first
        // domain value instead of being passed to center.
        ValueFunction<Object, Object> dependent = new ValueFunction<Object, Object>() {
            public Object getValue(Object context, Object data, int index, int groupIndex) {
                return _dependentScale.isLogarithmic() && 0 == ObjectConverter.toDouble(_dependentAccessor.getValue(data))
                        ? _dependentScale.center(_dependentScale.scale().domain().get(0))
                        : _dependentScale.center(_dependentAccessor.getValue(data));
            }
        };

        // Baseline under a positive stacked point, read through the Y0 accessor; on a log scale a
        // zero baseline falls back to the first domain value.
        final SingleValueFunction<Object, Object> baselinePosStacked = new SingleValueFunction<Object, Object>() {
            public Object getValue(Object data) {
                return _dependentScale.isLogarithmic() && 0 == ObjectConverter.toDouble(_dependentY0Accessor.getValue(data))
                        ? _dependentScale.center(_dependentScale.scale().domain().get(0))
                        : _dependentScale.center(_dependentY0Accessor.getValue(data));
            }
        };

        // Baseline under a negative stacked point, read through the negative Y0 accessor; on a log
        // scale a zero falls back to the second domain value, the opposite end from the positive
        // case.
        final SingleValueFunction<Object, Object> baselineNegStacked = new SingleValueFunction<Object, Object>() {
            public Object getValue(Object data) {
                return _dependentScale.isLogarithmic() && 0 == ObjectConverter.toDouble(_dependentNegY0Accessor.getValue(data))
                        ? _dependentScale.center(_dependentScale.scale().domain().get(1))
                        : _dependentScale.center(_dependentNegY0Accessor.getValue(data));
            }
        };

        // Chooses the baseline by the point's sign, so positive points stack on the positive
        // running total and negative points on the negative one.
        final ValueFunction<Object, Object> baselineStacked = new ValueFunction<Object, Object>() {
            public Object getValue(Object context, Object data, int index, int groupIndex) {
                if (_isNegativeAccessor.getValue(data)) {
                    return baselineNegStacked.getValue(data);
                } else {
                    return baselinePosStacked.getValue(data);
                }
            }
        };

        // Unstacked areas fill to the scaled 0 on linear scales; log scales cannot show 0, so
        // negative points fill to the second domain value and others to the first.
        final ValueFunction<Object, Object> baselineSimple = new ValueFunction<Object, Object>() {
            public Object getValue(Object context, Object data, int index, int groupIndex) {
                if (_dependentScale.isLogarithmic()) {
                    if (_isNegativeAccessor.getValue(data)) {
                        return _dependentScale.center(_dependentScale.scale().domain().get(1));
                    } else {
                        return _dependentScale.center(_dependentScale.scale().domain().get(0));
                    }
                } else {
                    return _dependentScale.center(0.0);
                }
            }
        };

        // Converts the defined accessor's result to a Boolean for the generator's defined test,
        // which decides which points take part in the path.
        final ValueFunction<Object, Boolean> definedAccessorY = new ValueFunction<Object, Boolean>() {
            public Boolean getValue(Object context, Object data, int index, int groupIndex) {
                return ObjectConverter.toBoolean(_definedAccessor.getValue(data));
            }
        };

        // Only stacked areas need the split generator; its separate positive and negative
        // baselines are set on x when transposed and on y otherwise.
        final SplitPosNegAreaPathGenerator spnArea = _isStacked ? SplitPosNegAreaPathGenerator.createInstance() : null;
        if (spnArea != null) {
            if (_transpose) {
                spnArea.posX0(baselinePosStacked).negX0(baselineNegStacked);
            } else {
                spnArea.posY0(baselinePosStacked).negY0(baselineNegStacked);
            }
            spnArea.isNegative(_isNegativeAccessor);
        }

        // Transposing swaps the roles: the dependent value and baseline move to x and the
        // independent value to y.
        final AreaPathGenerator area = _isStacked ? spnArea : Rave.svg.area.getValue();
        if (_transpose) {
            area.x1(dependent).y(independent).x0(_isStacked ? baselineStacked : baselineSimple);
        } else {
            area.x(independent).y1(dependent).y0(_isStacked ? baselineStacked : baselineSimple);
        }
        area.defined(definedAccessorY);
        area.interpolate(_interpolateMode);

        // Turns a series' point array into the path string for its d attribute, using the split
        // generator when stacked and the plain one otherwise.
        ValueFunction<Object, String> areaFunction = _isStacked ? new ValueFunction<Object, String>() {
            public String getValue(Object context, Object d, int index, int groupIndex) {
                return spnArea.createSplitPosNeg(context, (ArrayEx) _pointsAccessor.getValue(d));
            }
        } : new ValueFunction<Object, String>() {
            public String getValue(Object context, Object d, int index, int groupIndex) {
                return area.create(context, (ArrayEx) _pointsAccessor.getValue(d));
            }
        };

        // Series are keyed by group, so a path stays bound to the same group across repeated
        // executes.
        Selector areas = $.selectAll("path.element-shape").data(_data, new ValueFunction<Object, Object>() {
            public Object getValue(Object context, Object d, int index, int groupIndex) {
                return _groupAccessor.getValue(d);
            }
        });

        // Paths whose group is no longer in the data are removed.
        areas.exit().remove();

        Selector enter = areas.enter();
        // Without a border color the stroke uses the palette, matching the fill; without a border
        // width the stroke is 0px wide and does not show.
        enter = enter.insert("path", "path")
                .attr("class", "element-shape")
                .style("fill", (ValueFunction) _colorPalette)
                .style("stroke", _borderColor != null ? (Object) _borderColor : (Object) _colorPalette)
                .style("stroke-width",_borderWidth != null ? _borderWidth : "0px")
                .style("opacity", _areaOpacity);


        // With the fromBase effect, an unstacked entering path has both edges at the scaled 0, so
        // it has no height until the update transition gives it the shape from areaFunction.
        if ("fromBase".equals(_effect)) {
            final ValueFunction<Object, Object> dependentZero = new ValueFunction<Object, Object>() {
                public Object getValue(Object context, Object data, int index, int groupIndex) {
                    return _dependentScale.center(0.0);
                }
            };

            // Set up the same way as the stacked generator above, with the same baselines and sign
            // test.
            final SplitPosNegAreaPathGenerator spnAreaEnter = _isStacked ? SplitPosNegAreaPathGenerator.createInstance() : null;
            if (spnAreaEnter != null) {
                if (_transpose) {
                    spnAreaEnter.posX0(baselinePosStacked).negX0(baselineNegStacked);
                } else {
                    spnAreaEnter.posY0(baselinePosStacked).negY0(baselineNegStacked);
                }
                spnAreaEnter.isNegative(_isNegativeAccessor);
            }

            final AreaPathGenerator areaEnter = _isStacked ? spnAreaEnter : Rave.svg.area.getValue();
            if (_transpose) {
                areaEnter.x1(dependentZero).y(independent).x0(dependentZero);
            } else {
                areaEnter.x(independent).y1(dependentZero).y0(dependentZero);
            }
            areaEnter.defined(definedAccessorY);
            areaEnter.interpolate(_interpolateMode);

            enter.attr("d", _isStacked ? new ValueFunction<Object, String>() {
            public String getValue(Object context, Object d, int index, int groupIndex) {
                return spnArea.createSplitPosNeg(context, (ArrayEx) _pointsAccessor.getValue(d));
            }
        } : new ValueFunction<Object, String>() {
            public String getValue(Object context, Object d, int index, int groupIndex) {
                return areaEnter.create(context, (ArrayEx) _pointsAccessor.getValue(d));
            }
        });
        } else {
            // Without an effect, entering paths start at their final shape.
            enter.attr("d", areaFunction);
        }

        // Fill and opacity are set through a transition so changes animate rather than jump.
        Selection<?> areasUpdate = Rave.transition((Selection) areas).style("fill", (ValueFunction) _colorPalette).style("opacity", _areaOpacity);

        // Border and path updates are applied to the same transition, with the same areaFunction
        // that entering paths use.
        updateBorder(areasUpdate, _borderWidth, _borderColor);
        updatePath(areasUpdate, areaFunction);

        // The callback receives the transition selection under the label "elements".
        if (null != _renderCallback) {
            areasUpdate.call(_renderCallback, "elements");
        }

        // Clearing the effect makes it apply to this render only; later executes draw without it
        // unless effect is set again.
        _effect = null;
    }

//======ACCESSORS/MODIFIERS=====//

    private Object[] _data = null;

    public AreaComponentImpl data(Object[] data) {
        _data = data;
        return this;
    }

    /**
     * By default each series is an OMap whose "points" entry holds the point array.
     */
    private SingleValueFunction<Object, Object> _pointsAccessor = new SingleValueFunction<Object, Object>() {
        public Object getValue(Object data) {
            return ((OMap) data).get("points");
        }
    };

    public AreaComponentImpl pointsAccessor(SingleValueFunction<Object, Object> pointsAccessor) {
        _pointsAccessor = pointsAccessor;
        return this;
    }

    /**
     * By default the "group" entry of the series, which also serves as the join key in execute.
     */
    private SingleValueFunction<Object, Object> _groupAccessor = new SingleValueFunction<Object, Object>() {
        public Object getValue(Object data) {
            return ((OMap) data).get("group");
        }
    };

    public AreaComponentImpl groupAccessor(SingleValueFunction<Object, Object> groupAccessor) {
        _groupAccessor = groupAccessor;
        return this;
    }

    /**
     * By default a point is an ArrayEx whose index 0 holds the independent value.
     */
    private SingleValueFunction<Object, Object> _independentAccessor = new SingleValueFunction<Object, Object>() {
        public Object getValue(Object data) {
            return ((ArrayEx) data).get(0);
        }
    };

    public AreaComponentImpl independentAccessor(SingleValueFunction<Object, Object> independentAccessor) {
        _independentAccessor = independentAccessor;
        return this;
    }

    private CoordinateScaleImpl _independentScale = null;

    public AreaComponentImpl independentScale(CoordinateScaleImpl independentScale) {
        _independentScale = independentScale;
        return this;
    }

    /**
     * Stacked points carry their value at index 1, the positive running total at 2 and the
     * negative running total at 3, and the top edge adds the value to the total on its own side.
     * For example [x, -5, 10, -3] gives -5 + -3 = -8, and [x, 4, 10, -3] gives 4 + 10 = 14.
     * Unstacked points return index 1 unchanged.
     */
    private SingleValueFunction<Object, Object> _dependentAccessor = new SingleValueFunction<Object, Object>() {
        public Object getValue(Object data) {
            if (_isStacked) {
                Double value = ObjectConverter.toDouble(((ArrayEx) data).get(1));
                if (value < 0) {
                    return value + ObjectConverter.toDouble(((ArrayEx) data).get(3));
                } else {
                    return value + ObjectConverter.toDouble(((ArrayEx) data).get(2));
                }
            } else {
                return ((ArrayEx) data).get(1);
            }
        }
    };

    public AreaComponentImpl dependentAccessor(SingleValueFunction<Object, Object> dependentAccessor) {
        _dependentAccessor = dependentAccessor;
        return this;
    }

    /**
     * Reads the negative running total at index 3; on a log scale a zero is replaced by the second
     * domain value, since zero has no position there.
     */
    private SingleValueFunction<Object, Object> _dependentNegY0Accessor = new SingleValueFunction<Object, Object>() {
        public Object getValue(Object data) {
            return _dependentScale.isLogarithmic() && 0 == ObjectConverter.toDouble(((ArrayEx) data).get(3))
                    ? _dependentScale.scale().domain().get(1)
                    : ((ArrayEx) data).get(3);
        }
    };

    public AreaComponentImpl dependentNegY0Accessor(SingleValueFunction<Object, Object> dependentNegY0Accessor) {
        _dependentNegY0Accessor = dependentNegY0Accessor;
        return this;
    }

    /**
     * Reads the positive running total at index 2; on a log scale a zero is replaced by the first
     * domain value.
     */
    private SingleValueFunction<Object, Object> _dependentY0Accessor = new SingleValueFunction<Object, Object>() {
        public Object getValue(Object data) {
            return _dependentScale.isLogarithmic() && 0 == ObjectConverter.toDouble(((ArrayEx) data).get(2))
                    ? _dependentScale.scale().domain().get(0)
                    : ((ArrayEx) data).get(2);
        }
    };

    public AreaComponentImpl dependentY0Accessor(SingleValueFunction<Object, Object> dependentY0Accessor) {
        _dependentY0Accessor = dependentY0Accessor;
        return this;
    }

    private CoordinateScaleImpl _dependentScale = null;

    public AreaComponentImpl dependentScale(CoordinateScaleImpl dependentScale) {
        _dependentScale = dependentScale;
        return this;
    }

    /**
     * By default a point is defined only when both its independent value at index 0 and its
     * dependent value at index 1 are non-null.
     */
    private SingleValueFunction<Object, Object> _definedAccessor = new SingleValueFunction<Object, Object>() {
        public Object getValue(Object data) {
            return ((ArrayEx) data).get(1) != null && ((ArrayEx) data).get(0) != null;
        }
    };

    public AreaComponentImpl definedAccessor(SingleValueFunction<Object, Object> definedAccessor) {
        _definedAccessor = definedAccessor;
        return this;
    }

    /**
     * By default the sign of the value at index 1 decides the side, so 0 counts as positive.
     */
    private SingleValueFunction<Boolean, Object> _isNegativeAccessor = new SingleValueFunction<Boolean, Object>() {
        public Boolean getValue(Object data) {
            return ObjectConverter.toDouble(((ArrayEx) data).get(1)) < 0;
        }
    };

    public AreaComponentImpl isNegativeAccessor(SingleValueFunction<Boolean, Object> isNegative) {
        _isNegativeAccessor = isNegative;
        return this;
    }

    /**
     * Used as the fill function for every path and as the stroke when no border color is set.
     */
    private Palette _colorPalette = null;

    public AreaComponentImpl colorPalette(Palette colorPalette) {
        _colorPalette = colorPalette;
        return this;
    }

    /**
     * Null makes the border follow the palette color.
     */
    private String _borderColor = null;
    @Override
    public AreaComponent borderColor(String borderColor) {
        _borderColor = borderColor;
        return this;
    }

    /**
     * Null makes the border 0px wide.
     */
    private String _borderWidth = null;
    @Override
    public AreaComponent borderWidth(String borderWidth) {
        _borderWidth = borderWidth;
        return this;
    }

    @Override
    public AreaComponent chartOpacity(double opacity) {
        _areaOpacity = opacity;
        return this;
    }

    /**
     * When true, the dependent axis runs horizontally and the independent axis vertically.
     */
    private boolean _transpose = false;

    public AreaComponentImpl transpose(boolean transpose) {
        _transpose = transpose;
        return this;
    }

    /**
     * Only "fromBase" changes how entering paths start; execute resets the value after each run.
     */
    private String _effect = null;

    public AreaComponentImpl effect(String effect) {
        _effect = effect;
        return this;
    }

    /**
     * Selects the split positive/negative generator and the running-total reading of the dependent
     * accessor; false by default.
     */
    private boolean _isStacked;

    public AreaComponentImpl stack(boolean stacked) {
        _isStacked = stacked;
        return this;
    }

    /**
     * The mode is passed to the area generators on every execute, so a change takes effect at the
     * next render.
     */
    @Override
    public AreaComponent interpolate(String mode) {
        _interpolateMode = mode;
        return this;
    }

    /**
     * Applied to entering paths and, through the transition, to updated ones.
     */
    private double _areaOpacity;
}
