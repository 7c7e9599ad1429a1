/*
 * Draws one rectangle per datum as a target marker. Along the independent axis each rect spans
 * from the scale's lower bound to its upper bound, and along the dependent axis it is a bar of
 * `_thickness` centered on the scaled value. The setters only store fields. `execute` reads those
 * fields, joins `_data` to ".element-shape" rects, removes exiting rects, appends entering ones at
 * a starting geometry and then moves every rect to its final geometry. `rectCoord` and `rectSize`
 * build the per-datum attribute functions for both the enter and the final state, and `_transpose`
 * swaps which screen axis carries the dependent value.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.component.TargetMarkerComponent;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.library.framework.CoordinateScale;

public class TargetMarkerComponentImpl extends KeyedBundleComponentImpl<TargetMarkerComponentImpl>implements
        TargetMarkerComponent {
    private Object[] _data;
    private SingleValueFunction<Object, Object> _keyAccessor;
    private SingleValueFunction<Object, Object> _independentAccessor;
    private CoordinateScale _independentScale;
    private SingleValueFunction<Object, Object> _dependentAccessor;
    private CoordinateScale _dependentScale;
    /**
     * The default accessor returns "" for every datum, which is the only domain entry of the
     * default color scale, so markers are filled black until the accessor or the scale is
     * replaced.
     */
    private SingleValueFunction<Object, Object> _colorAccessor = new SingleValueFunction<Object, Object>() {
        public Object getValue(Object data) {
            return "";
        }
    };
    private OrdinalScale _colorScale = Rave.scale.ordinal().domain(new ArrayEx<Object>("")).range(
            new ArrayEx<Object>("black"));
    private boolean _transpose;
    /**
     * When null, the update uses a single transition. "XY_CTS", "XY_STC" and "YX_CTS" are
     * recognised by `isXYAnimation` and `isCTSHandling` to split the move into two chained steps.
     */
    private String _specialTransition = null;
    private String _entryEffect = "none";
    private int _entryDelay = 0;
    private boolean _entryStagger = false;
    private int _entryDuration = 0;
    private double _thickness = 1d;
    /**
     * The default gives every element a delay of 0 in the update transition.
     */
    private ValueFunction<Object, Number> _delay = new ValueFunction<Object, Number>() {
        public Number getValue(Object context, Object data, int index, int groupIndex) {
            return 0;
        }
    };

    public TargetMarkerComponentImpl(String id) {
        super();
    }

    public String type() {
        return "TargetMarkerComponent";
    }

    protected void execute(Selector g) {
        preExecute();
        // All five inputs are needed by `rectCoord` and `rectSize`, so if any is missing the group
        // is emptied and nothing is drawn.
        if (_data == null || _independentAccessor == null || _independentScale == null || _dependentAccessor == null
                || _dependentScale == null) {
            g.selectAll("*").remove();
            return;
        }

        final TargetMarkerComponentImpl self = this;
        // Adapts the single-argument key accessor to the four-argument `ValueFunction` signature
        // the data join expects.
        ValueFunction<Object, Object> keyFunction = _keyAccessor == null ? null
                : new ValueFunction<Object, Object>() {
                    public Object getValue(Object context, Object datum, int index, int groupIndex) {
                        return self._keyAccessor.getValue(datum);
                    }
                };

        // A key from `getKey()` takes precedence over the key accessor wrapper; `keyFunction`
        // stays null when neither is set.
        Selector shapes = g.selectAll(".element-shape").data(_data, getKey() != null ? getKey() : keyFunction);
        // Exiting rects are removed at once, without animation.
        shapes.exit().remove();

        // ENTER
        Selector elementEnter = shapes.enter().append("rect").attr("class", "element-shape")
                .attr("x", rectCoord(true, true, true, false)).attr("width", rectSize(true, true, true))
                .attr("y", rectCoord(false, true, true, false)).attr("height", rectSize(false, true, true))
                .attr("fill", getFill());

        // UPDATE & and ENTER
        Selection<?> t = (Selection<?>)shapes;
        // A result of 0 means there is no entry animation, so entering and existing rects share
        // one update transition.
        if (entryAnimationDuration(elementEnter) == 0) {
            // The delay is applied only when `Rave.transition` returned a different object than
            // `shapes`, that is, an actual `Transition`.
            t = Rave.transition((Selection<?>)shapes);
            if (t != shapes && _delay != null) {
                ((Transition)t).delay(_delay);
            }
            // Without a special transition, position and size on both axes animate together.
            if (_specialTransition == null) {
                t.attr("x", rectCoord(true, false, false, false)).attr("width", rectSize(true, false, false))
                        .attr("y", rectCoord(false, false, false, false))
                        .attr("height", rectSize(false, false, false));
            } else if (isXYAnimation()) {
                // The XY variants animate y and height first, then x and width in a chained second
                // transition.
                t.attr("y", rectCoord(false, false, false, false)).attr("height", rectSize(false, false, false))
                        .transition().attr("x", rectCoord(true, false, false, false))
                        .attr("width", rectSize(true, false, false));
            } else {
                t.attr("x", rectCoord(true, false, false, false)).attr("width", rectSize(true, false, false))
                        .transition().attr("y", rectCoord(false, false, false, false))
                        .attr("height", rectSize(false, false, false));
            }
        } else {
            // This count is above zero here, because `entryAnimationDuration` returns nonzero only
            // when something enters, so the division below is by a positive number.
            int enterElementsCount = elementEnter.size();
            // With stagger, the total duration is split among the entering rects: 1000 ms over 4
            // rects gives 250 ms each.
            final int duration = _entryStagger ? _entryDuration / enterElementsCount : _entryDuration;
            final boolean stagger = _entryStagger;
            final int delay = _entryDelay;
            ValueFunction<SceneNode, Object> delayFn = new ValueFunction<SceneNode, Object>() {
                @Override
                @SwiftMethodOverload(skipParameters = 1)
                public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
                    if (stagger) {
                        // Staggered start times are `index * (duration + delay)`: with 250 ms
                        // duration and 50 ms delay, rect 2 starts at 600 ms.
                        return (Object)(index * (duration + delay));
                    } else {
                        return (Object)delay;
                    }
                }
            };

            // Here `t` is still the plain selection, so the dependent-axis attributes are set at
            // once and only the other axis animates in the transition. When transposed, that axis
            // is x.
            if (_transpose) {
                t = (Selection<?>)t.attr("y", rectCoord(false, false, false, false))
                        .attr("height", rectSize(false, false, false)).transition()
                        .duration(duration).delay(delayFn)
                        .attr("x", rectCoord(true, false, false, false))
                        .attr("width", rectSize(true, false, false));
            } else {
                t = (Selection<?>)t.attr("x", rectCoord(true, false, false, false))
                        .attr("width", rectSize(true, false, false)).transition()
                        .duration(duration).delay(delayFn)
                        .attr("y", rectCoord(false, false, false, false))
                        .attr("height", rectSize(false, false, false));
            }
        }

        // Fill goes on whatever `t` ends as (the selection, the update transition or the chained
        // entry transition), so color changes animate with the geometry.
        t.attr("fill", getFill());

        // `_renderCallback` comes from the base class and receives the final selection or
        // transition, tagged "markers".
        if (_renderCallback != null) {
            t.call(_renderCallback, "markers");
        }
    }

    /**
     * Looks up each datum's color value through `_colorAccessor`, then maps it through the ordinal
     * `_colorScale`. The context argument is cast to `SceneNode` for that call.
     */
    private ValueFunction<Object, Object> getFill() {
        final TargetMarkerComponentImpl self = this;
        return new ValueFunction<Object, Object>() {
            @Override
            public Object getValue(Object context, Object data, int index, int groupIndex) {
                Object color = self._colorAccessor.getValue(data);
                return self._colorScale.getValue((SceneNode)context, color, index, groupIndex);
            }
        };
    }

    /**
     * Returns 0 when nothing enters, when the effect is "none" or when the duration is 0;
     * `execute` treats 0 as "use the normal update path".
     */
    private double entryAnimationDuration(Selector enterElements) {
        if (enterElements.size() == 0 || "none".equals(_entryEffect) || _entryDuration == 0) {
            return 0;
        }
        return _entryDuration;
    }

    private ValueFunction<Object, Number> rectCoord(boolean xdim, boolean fromBase, boolean enter, boolean useMax) {
        // The dependent scale is used when `xdim` equals `_transpose`: untransposed, y (`xdim`
        // false) is dependent; transposed, x (`xdim` true) is.
        final boolean useDependent = xdim == _transpose;
        final CoordinateScale scale = useDependent ? _dependentScale : _independentScale;

        // For the enter state on a linear dependent scale, every rect starts at the baseline. That
        // is `lower(0)`, or on a logarithmic scale `lower` of the first domain value.
        if (fromBase && useDependent && _dependentScale.isLinear()) {
            Number value = _dependentScale.isLogarithmic() ? scale.lower(scale.scale().domain().get(0)) : scale.lower(0d);
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return value;
                }
            };
        }

        final SingleValueFunction<Object, Object> accessor = useDependent ? _dependentAccessor : _independentAccessor;

        // CTS entry starts each rect at the center of its scaled value on either axis. `rectSize`
        // pairs this with a 0.001 size.
        if (enter && isCTSHandling()) {
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return scale.center(accessor.getValue(data)).doubleValue();
                }
            };
        }

        // The bar is centered on the value: center 120 with thickness 4 gives 118, and `rectSize`
        // gives 4, so the bar spans 118 to 122.
        if (useDependent) {
            final Double size = _thickness;
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return ObjectConverter.toDouble(scale.center(accessor.getValue(data))) - 0.5d * size;
                }
            };
        }

        // On the independent axis the rect starts at the band's lower bound, or at its upper bound
        // when `useMax` is set. Every call in `execute` passes false.
        return new ValueFunction<Object, Number>() {
            public Number getValue(Object context, Object data, int index, int groupIndex) {
                return useMax ? ObjectConverter.toDouble(scale.upper(accessor.getValue(data)))
                        : ObjectConverter.toDouble(scale.lower(accessor.getValue(data)));
            }
        };
    }

    /**
     * Chooses the axis the same way as `rectCoord`, so the coordinate and the size always refer to
     * the same scale.
     */
    private ValueFunction<Object, Number> rectSize(boolean xdim, boolean fromBase, boolean enter) {
        boolean useDependent = xdim == _transpose;
        final CoordinateScale scale = useDependent ? _dependentScale : _independentScale;

        // Enter states that start at the baseline or at the center get a near-zero size of 0.001
        // and grow from there.
        if ((fromBase && useDependent && _dependentScale.isLinear()) || (enter && isCTSHandling())) {
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return 0.001d;
                }
            };
        }

        // On the dependent axis the extent is always the configured thickness, matching the
        // half-thickness offset in `rectCoord`.
        if (useDependent) {
            final Double size = _thickness;
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return size;
                }
            };
        }

        final SingleValueFunction<Object, Object> accessor = _independentAccessor;
        return new ValueFunction<Object, Number>() {
            public Number getValue(Object context, Object data, int index, int groupIndex) {
                // The band width is upper minus lower: lower 40 and upper 70 give 30. A difference
                // of 0.001 or less is floored at 0.001.
                return Math.max(
                        0.001d,
                        ObjectConverter.toDouble(scale.upper(accessor.getValue(data)))
                                - ObjectConverter.toDouble(scale.lower(accessor.getValue(data))));
            }
        };
    }

    /**
     * True for the variants that move y and height before x and width.
     */
    private final boolean isXYAnimation() {
        return "XY_CTS".equals(_specialTransition) || "XY_STC".equals(_specialTransition);
    }

    /**
     * True for the variants whose entering rects start from the value's center instead of the
     * baseline.
     */
    private final boolean isCTSHandling() {
        return "XY_CTS".equals(_specialTransition) || "YX_CTS".equals(_specialTransition);
    }

    /**
     * Each setter stores its value and returns `this` for chaining; nothing is used until
     * `execute` runs.
     */
    public TargetMarkerComponentImpl data(Object[] data) {
        _data = data;
        return this;
    }

    public TargetMarkerComponentImpl transpose(boolean transpose) {
        _transpose = transpose;
        return this;
    }

    public TargetMarkerComponentImpl keyAccessor(SingleValueFunction<Object, Object> keyAccessor) {
        _keyAccessor = keyAccessor;
        return this;
    }

    public TargetMarkerComponentImpl independentAccessor(SingleValueFunction<Object, Object> independentAccessor) {
        _independentAccessor = independentAccessor;
        return this;
    }

    public TargetMarkerComponentImpl independentScale(CoordinateScale independentScale) {
        _independentScale = independentScale;
        return this;
    }

    public TargetMarkerComponentImpl dependentAccessor(SingleValueFunction<Object, Object> dependentAccessor) {
        _dependentAccessor = dependentAccessor;
        return this;
    }

    public TargetMarkerComponentImpl dependentScale(CoordinateScale dependentScale) {
        _dependentScale = dependentScale;
        return this;
    }

    public TargetMarkerComponentImpl colorAccessor(SingleValueFunction<Object, Object> colorAccessor) {
        _colorAccessor = colorAccessor;
        return this;
    }

    public TargetMarkerComponent colorScale(OrdinalScale colorScale) {
        _colorScale = colorScale;
        return this;
    }

    public TargetMarkerComponentImpl specialTransition(String specialTransition) {
        this._specialTransition = specialTransition;
        return this;
    }

    public TargetMarkerComponentImpl delay(ValueFunction<Object, Number> delayFunction) {
        _delay = delayFunction;
        return this;
    }

    /**
     * Configure opening animation for all shapes. The effect may be "none" or "grow"; other values are ignored.
     * Negative delay and duration values are ignored.
     * 
     * @param entryEffect
     *            entry effect of element on shown
     * @param entryDelay
     *            delay before entry animation
     * @param entryStagger
     *            stagger between each animation
     * @param entryDuration
     *            entry animation duration
     * @return this
     */
    public TargetMarkerComponentImpl entryOptions(String entryEffect, int entryDelay, boolean entryStagger,
            int entryDuration) {
        if ("none".equals(entryEffect) || "grow".equals(entryEffect)) {
            _entryEffect = entryEffect;
        }
        if (entryDelay >= 0) {
            _entryDelay = entryDelay;
        }
        if (entryDuration >= 0) {
            _entryDuration = entryDuration;
        }
        // Unlike the effect, delay and duration, the stagger flag is always overwritten, so
        // passing false turns it off.
        _entryStagger = entryStagger;
        return this;
    }

    /**
     * The thickness is used both as the dependent-axis size and to offset the bar by half of it.
     */
    public TargetMarkerComponentImpl thickness(double thickness) {
        _thickness = thickness;
        return this;
    }
}
