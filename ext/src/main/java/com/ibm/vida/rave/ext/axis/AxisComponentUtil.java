/*
 * Builds and refreshes an axis (domain line, tick lines, tick labels and an optional title) inside
 * a container selection, from settings stored by the fluent setters below. The entry point is run,
 * whose first argument must be the container. When a scale and bounds are set, run configures and
 * renders an Axis through createAxis. It then draws the title once to measure it, lays out the
 * tick labels with the TickLabelHandler and may drop overlapping labels, possibly on a timer.
 * Finally it redraws the title capped to the preferred size. getPreferredSize and the title
 * position read the title size and label layout that a run computed, so they are meaningful only
 * after run has been called.
 */
package com.ibm.vida.rave.ext.axis;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.AbstractTickHandler;
import com.ibm.vida.rave.core.svg.Axis;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.ext.animation.TextCrossfader;
import com.ibm.vida.rave.ext.axis.tickLabel.TickLabelDrop;
import com.ibm.vida.rave.ext.axis.tickLabel.TickLabelHandler;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;

import java.util.List;

/**
 * Utility class to assist with creating/rendering an axis component, i.e. tick lines, and tick labels. Assumes that
 * scale has been setup. Positions and configuration for a given axis are provided via setter calls, including a setter
 * to supply the bounding area of the axis component when all ticks and labels are rendered.
 */
public class AxisComponentUtil implements RunFunction<Object> {
    /**
     * Attribute name written on a label node when it is hidden.
     */
    @InlineStringConstant
    private static final String VISIBILITY = "visibility";
    @InlineStringConstant
    private static final String HIDDEN = "hidden";
    /**
     * Node property marking a label hidden because tick labels are switched off. It counts as one
     * entry in HIDDEN_COUNT.
     */
    @InlineStringConstant
    public static final String LABEL_HIDDEN_FLAG = "__tickLabelHidden__";
    /**
     * Node property marking a label hidden by the pan-zoom setting. It is counted in HIDDEN_COUNT
     * independently of LABEL_HIDDEN_FLAG.
     */
    @InlineStringConstant
    public static final String PANZOOM_HIDDEN_FLAG = "__panZoomHidden__";
    /**
     * Node property counting how many of the two flags currently hide a label. The visibility
     * attribute is removed only when this count drops from 1.
     */
    @InlineStringConstant
    public static final String HIDDEN_COUNT = "__hiddenCount__";
    /**
     * Applied to tick label and title selections so their font metrics are available before layout
     * and wrapping.
     */
    private final FontChecker _fontChecker;
    private TickLabelHandler _tickLabelHandler;
    private TickLabelDrop _tickLabelDrop;
    private boolean _hideOverlappingLabels;
    /**
     * These three run on the axis selection or on the tick selection to apply visibility and
     * colour settings after the Axis renders.
     */
    private final RunFunction<Selection<?>> _axisLineProperties;
    private final RunFunction<Selection<?>> _axisTickProperties;
    private final RunFunction<Selection<?>> _axisTickLabelProperties;

    /**
     * Per-label callback that hides or re-shows a label according to _displayTickLabels, using
     * LABEL_HIDDEN_FLAG and the shared count.
     */
    private final CallbackFunction<SceneNode> _displayHideLabels;

    /**
     * Per-label callback doing the same as _displayHideLabels for _showPanZoomTickLabels, with its
     * own flag.
     */
    private final CallbackFunction<SceneNode> _panZoomLabels;

    private Axis _axis;

    private AbstractScale<?, ?> _scale;

    private String _orient;

    private boolean _isNumericAxis;
    /**
     * Minimum pixel spacing per tick. It bounds the tick count of linear scales with an interval,
     * and it is the base label spacing for ordinal axes.
     */
    @InlineStringConstant
    public static final double MIN_TICK_SPACE = 20;
    /**
     * Fallback tick count, and the upper cap when the count is derived from a tick gap.
     */
    @InlineStringConstant
    public static final double PREFERRED_TICK_COUNT = 10.0;
    @InlineStringConstant
    public static final double TICK_PADDING = 10;
    private int _outerTickSize = 0;
    private int _innerTickSize = 6;
    /**
     * When positive and the scale is a LinearScale, explicit tick values are generated at this
     * step in the domain.
     */
    private Double _tickInterval = null;
    private double _tickCount;
    /**
     * When set, it overrides _tickCount for non-interval numeric axes: the tick count is extent
     * divided by gap, capped at PREFERRED_TICK_COUNT.
     */
    private Number _tickGap = null;

    public boolean _displayAxisLine;

    public String _lineColor;

    public boolean _displayTicks;

    public String _tickColor;

    public boolean _displayTickLabels;

    /**
     * Used in the title offset (padding / 4, integer division) and added to the preferred size;
     * also forwarded to the label handler by padding().
     */
    int _padding;

    private ValueFunction<Object, String> _tickFormat;

    public boolean _showPanZoomTickLabels;

    /**
     * Installed as the Axis ticks handler by createAxis. On each call it styles the tick lines,
     * then runs the label step on the same tick selection.
     */
    private class AxisTickHandler extends AbstractTickHandler {
        private final RunFunction<Selection<?>> _label;
        private final RunFunction<Selection<?>> _tick;

        AxisTickHandler(RunFunction<Selection<?>> label, RunFunction<Selection<?>> tick) {
            _label = label;
            _tick = tick;
        }

        @Override
        public Object run(Object context, Object... args) {
            // The handler contract here expects the tick selection as the first argument.
            handle((Selection<?>) args[0]);

            return null;
        }

        public void handle(Selection<?> ticks) {
            ticks.call(_tick);

            ticks.call(_label);
        }
    }

    /**
     * Applied as inline style to every tick label text on each run.
     */
    public OMap<String, Object> _labelStyle;

    public boolean _displayAxisTitle;

    /**
     * Title extent used by getPreferredSize and by the right-orient title offset. It comes from
     * the label handler when labels show, or from the title's bounding box otherwise.
     */
    private Dim _titleSize;

    public String _axisTitle;

    public OMap<String, Object> _titleStyle;

    /**
     * Area given to the axis; drawTitle reads its height for top and bottom axes and its width for
     * left and right.
     */
    private RectStruct _bounds;

    private TextFlow _textFlow;

    /**
     * True after a run that had both scale and bounds, false after a run that cleared the
     * container.
     */
    private boolean _renderedShapes;

    /**
     * True while a label-dropping timer should keep working; clearing it makes the pending timer
     * callback finish on its next tick.
     */
    protected boolean _pendingLabelTimer;
    /* class to draw title and text */

    private String _axisLabelClass = "axis-label";
    /**
     * Class names may contain dots. Selectors use them as "text." + name to match several classes,
     * and when written as a class attribute each dot becomes a space.
     */
    private String _axisTitleClass = "axis-title";

    /**
     * True initially and after invalidateLayout; run measures the title only while this is set,
     * then clears it.
     */
    private boolean _layoutNeeded;
    private final AxisTickHandler _tickHandler;

    public AxisComponentUtil() {

        // Alias used by the anonymous callbacks below to read the current settings at call time
        // rather than at construction.
        final AxisComponentUtil self = this;
        _axisLineProperties = new RunFunction<Selection<?>>() {

            @Override
            public Object run(Selection<?> ticks, Object... args) {
                // The axis domain line is the "path.domain" element.
                Selection<?> line = ticks.selectAll("path.domain");
                if (self._lineColor != null) {
                    line.style("stroke", self._lineColor);
                }

                if (self._displayAxisLine) {
                    // A null value unsets visibility so the line follows inherited visibility
                    // instead of being hidden.
                    line.attr("visibility", null);
                } else {
                    line.attr("visibility", "hidden");
                }
                return null;
            }
        };

        _axisTickProperties = new RunFunction<Selection<?>>() {

            @Override
            public Object run(Selection<?> ticks, Object... args) {
                Selection<?> tickLines = ticks.selectAll("line");

                if (self._displayTicks) {
                    tickLines.attr("visibility", null);
                } else {
                    tickLines.attr("visibility", "hidden");
                }

                if (self._tickColor != null) {
                    tickLines.style("stroke", self._tickColor);
                }

                return null;
            }
        };

        _axisTickLabelProperties = new RunFunction<Selection<?>>() {

            @Override
            public Object run(Selection<?> ticks, Object... args) {
                Selection<?> labels = ticks.selectAll("text");
                // Each label passes through both hide checks, so either setting alone can keep it
                // hidden.
                labels.each(self._displayHideLabels);
                labels.each(self._panZoomLabels);
                // The handler is cleared after labels are processed; createAxis installs it again
                // before each render.
                self._axis.ticksHandler(null);
                return null;
            }
        };

        _displayHideLabels = new CallbackFunction<SceneNode>() {
            @Override
            public void run(SceneNode context, Object obj, int group, int index) {
                // Example: pan-zoom already hid a label (count 1) and tick labels are then
                // switched off, so the count becomes 2. Switching tick labels back on lowers the
                // count to 1, and the node stays hidden.
                if (self._displayTickLabels) {
                    if (context.hasProperty(LABEL_HIDDEN_FLAG)) {
                        context.removeProperty(LABEL_HIDDEN_FLAG);
                        int count = ObjectConverter.toInt(context.getProperty(HIDDEN_COUNT));
                        // A count of 1 or less means this flag was the last reason to hide the
                        // node, so the attribute and the counter are removed together.
                        if (count <= 1) {
                            context.removeProperty(HIDDEN_COUNT);
                            context.removeAttribute(VISIBILITY);
                        } else {
                            context.setProperty(HIDDEN_COUNT, count - 1);
                        }
                    }
                } else {
                    // The flag check makes repeated calls idempotent: a label already hidden for
                    // this reason is not counted twice.
                    if (!context.hasProperty(LABEL_HIDDEN_FLAG)) {
                        context.setAttribute(VISIBILITY, HIDDEN);
                        context.setProperty(LABEL_HIDDEN_FLAG, "hidden");
                        int count = ObjectConverter.toInt(context.getProperty(HIDDEN_COUNT));
                        context.setProperty(HIDDEN_COUNT, count + 1);
                    }
                }
            }
        };

        _panZoomLabels = new CallbackFunction<SceneNode>() {

            @Override
            public void run(SceneNode context, Object obj, int group, int index) {
                if (self._showPanZoomTickLabels) {
                    if (context.hasProperty(PANZOOM_HIDDEN_FLAG)) {
                        context.removeProperty(PANZOOM_HIDDEN_FLAG);
                        int count = ObjectConverter.toInt(context.getProperty(HIDDEN_COUNT));
                        if (count <= 1) {
                            context.removeProperty(HIDDEN_COUNT);
                            context.removeAttribute(VISIBILITY);
                        } else {
                            context.setProperty(HIDDEN_COUNT, count - 1);
                        }
                    }
                } else {
                    if (!context.hasProperty(PANZOOM_HIDDEN_FLAG)) {
                        context.setAttribute(VISIBILITY, HIDDEN);
                        context.setProperty(PANZOOM_HIDDEN_FLAG, "hidden");
                        int count = ObjectConverter.toInt(context.getProperty(HIDDEN_COUNT));
                        context.setProperty(HIDDEN_COUNT, count + 1);
                    }
                }
            }
        };

        // Tick lines are styled before labels within each tick render.
        _tickHandler = new AxisTickHandler(_axisTickLabelProperties, _axisTickProperties);

        _axis = null;
        _scale = null;
        _orient = "bottom";
        _bounds = null;
        _displayAxisTitle = true;
        _axisTitle = null;
        _titleStyle = new OMap<String, Object>();

        _lineColor = null;
        _tickColor = null;
        _displayTicks = true;
        _displayTickLabels = true;
        _displayAxisLine = true;
        _displayAxisTitle = true;
        _labelStyle = new OMap<String, Object>();
        _hideOverlappingLabels = true;
        _tickFormat = null;
        _showPanZoomTickLabels = true;
        _padding = 16;
        _fontChecker = new FontChecker();
        _tickLabelHandler = new TickLabelHandler();
        _tickLabelDrop = new TickLabelDrop();
        _renderedShapes = false;
        _tickInterval = null;
        _textFlow = new TextFlow();
        _titleSize = new Dim(0, 0);
        _layoutNeeded = true;

    }

    /**
     * Returns multiples of step that lie within start and stop, thinned so that about maxTickCount
     * remain, or null when step is not positive or maxTickCount is zero. Example: 0 to 100, step
     * 10, max 4 gives totalTicks 11 and skipTickCount (int)(11/4) = 2, so every third multiple is
     * kept: 0, 30, 60, 90.
     */
    private ArrayEx<Object> ticks(double start, double stop, double step, int maxTickCount) {
        if (step <= 0 || maxTickCount == 0)
            return null;

        ArrayEx<Object> ticks = new ArrayEx<Object>();

        boolean reverse = false;
        // A zero-width domain yields a single tick at that value.
        if (start == stop && step > 0) {
            ticks.add(start);
            return ticks;
        }

        // Bounds are swapped so the counting works on an ascending range; the result is reversed
        // back at the end.
        if (reverse = (stop < start)) {
            double temp = start;
            start = stop;
            stop = temp;
        }

        double totalTicks = Math.ceil(Math.floor(stop / step) - Math.ceil(start / step) + 1);
        int skipTickCount = 0;
        // skipTickCount is how many multiples are skipped between kept ones; it stays 0 when all
        // ticks fit.
        if (totalTicks > maxTickCount) {
            skipTickCount = (int) (totalTicks / maxTickCount);
        }

        // A range straddling zero is walked from zero outward in both halves, so zero is always a
        // tick and the thinning is aligned to it.
        if (start < 0 && stop > 0) {
            tickIncrement(start, 0, step, skipTickCount, ticks, true);
            ticks.shift(); // the positive half emits the zero tick again
            tickIncrement(0, stop, step, skipTickCount, ticks, false);
        } else {
            // Ranges entirely at or below zero are walked downward from their upper end, the end
            // nearest zero.
            tickIncrement(start, stop, step, skipTickCount, ticks, stop <= 0);
        }
        if (reverse) {
            ticks.reverse();
        }

        return ticks;
    }

    /**
     * Turns the bounds into multiple indices (ceil of start/step, floor of stop/step) and appends
     * every (skipCount + 1)th multiple. It starts from the lower index, or from the upper one when
     * reverse is set.
     */
    private void tickIncrement(double start, double stop, double step, int skipCount, ArrayEx<Object> ticks,
            boolean reverse) {
        if (step <= 0)
            return;
        int i = 0;
        start = Math.ceil(start / step);
        stop = Math.floor(stop / step);

        double count = Math.ceil(stop - start + 1);

        if (reverse) {
            while (i < count) {
                ticks.add((stop - i) * step);
                i += skipCount + 1;
            }
        } else {
            while (i < count) {
                ticks.add(((start + i) * step));
                i += skipCount + 1;
            }
        }
    }

    @Override
    public Object run(Object context, Object... args) {
        // Callers must pass the container selector as the first argument.
        Selector container = (Selector) args[0];

        // Without a scale or bounds nothing can be laid out, so the whole container content is
        // removed and the Axis is dropped; createAxis creates a new one next time.
        if (_scale == null || _bounds == null) {
            container.selectAll("*").remove();
            _axis = null;

            _renderedShapes = false;
            return null;
        }
        _renderedShapes = true;

        createAxis(container);

        // if title's preferred size has changed, re-layout the title
        if (_layoutNeeded) {
            // The first title pass ignores the preferred size. It ensures the title node exists,
            // so the label layout or the bounding box below can measure it.
            drawTitle(container, false);
        }

        container.selectAll("g.tick").selectAll("text").style(_labelStyle);

        if (this._displayTickLabels) {
            handleAxisText(container);

            // With labels visible, the title size is taken from the label handler's layout.
            _titleSize = _tickLabelHandler.layoutTitleSize();
        } else {
            if (_layoutNeeded) {
                // without tick labels, the title size is the measured title alone (zero if there is none)
                _titleSize.setHeight(0);
                _titleSize.setWidth(0);

                SceneNode titleNode = container.selectAll("text." + _axisTitleClass).node();
                if (titleNode != null) {
                    RaveRect bbox = Rave.util.getBBox(titleNode);

                    this._titleSize.setHeight(bbox.height);
                    this._titleSize.setWidth(bbox.width);
                }
            }

        }

        // The second pass may cap the title offset to the preferred size, crossfade changed text
        // and truncate it.
        drawTitle(container, true);

        this._layoutNeeded = false;
        return null;
    }

    /**
     * Helper function, create axis using specified scale, orientation, and tick size
     * 
     * @param container
     */
    public void createAxis(Selector container) {
        // Binding a single datum keeps exactly one "g.axis" group; enter appends it only when
        // missing, so the orient class is set only at creation.
        Selector axisSelector = container.selectAll("g.axis").data(new Object[] { 0 });

        axisSelector.enter().append("g").classed("axis", true).classed(_orient, true);

        if (_axis == null) {
            this._axis = new Axis();
        }

        // The handler is reinstalled on every call because the label step clears it after each
        // render.
        this._axis.ticksHandler(_tickHandler);

        this._axis.orient(_orient);

        this._axis.tickFormat(_tickFormat);

        this._axis.tickPadding(TICK_PADDING);

        this._axis.scale(_scale);

        this._axis.tickSize(this._innerTickSize, this._outerTickSize);

        // Earlier explicit tick values are cleared first; the numeric or ordinal step below may
        // set new ones.
        this._axis.tickValues(null);

        // Label overlap dropping is tied to the axis type: enabled for numeric axes, disabled for
        // ordinal ones.
        if (this._isNumericAxis) {

            handleNumericAxisTicks();
            _hideOverlappingLabels = true;

        } else { // ordinal axis values: strings
            handleOrdinalAxisTicks();
            _hideOverlappingLabels = false;
        }

        // Renders ticks and the domain line; the installed tick handler applies tick and label
        // properties here.
        axisSelector.call(this._axis);

        Rave.transition(axisSelector);

        // handle CSS selectors
        axisSelector.selectAll("path.domain").classed("axis-line", true);
        axisSelector.selectAll("g.tick line").classed("axis-tick", true);
        if (_fontChecker != null) {
            // Tick labels get the label class, and the font checker runs on them, after the Axis
            // created them.
            axisSelector.selectAll("g.tick text").classed(_axisLabelClass.replace(".", " "), true)
                    .call(_fontChecker);
        } else {
            axisSelector.selectAll("g.tick text").classed(_axisLabelClass.replace(".", " "), true);
        }

        axisSelector.call(_axisLineProperties);

        // The label handler receives the current Axis each time so its layout works on the
        // just-rendered ticks.
        _tickLabelHandler.axis(this._axis);
    }

    /*
     * Chooses the ticks of an ordinal axis so that labels keep a minimum spacing
     */
    private void handleOrdinalAxisTicks() {

        // Pixel space reserved per label. For horizontal axes it grows to 20 / 0.7071, about 28.28
        // px.
        double labelHeight = MIN_TICK_SPACE;

        boolean isHorizontal = (_orient.equals("bottom") || _orient.equals("top"));

        if (isHorizontal) {

            labelHeight /= 0.7071;
        }

        /*
         * Param: range -> available rendered area. {0,height} [vertical] or {0, width} [horizontal]
         */
        List<?> rangeExtent = this._scale.rangeExtent.getValue();
        // rangeExtent may be descending, so it is normalised into ascending rangeStart and
        // rangeEnd.
        double rangeStart = ObjectConverter.toDouble(rangeExtent.get(0));
        double rangeEnd = ObjectConverter.toDouble(rangeExtent.get(rangeExtent.size() - 1));

        double lower = Math.min(rangeStart, rangeEnd);
        rangeEnd = Math.max(rangeStart, rangeEnd);
        rangeStart = lower;

        // Example: a horizontal extent of 300 px gives 300 / 28.28, about 10.6 labels at most.
        double maxTickCount = (rangeEnd - rangeStart) / labelHeight;
        /*
         * explicit tick values are only chosen when the scale has neither a range band nor a range step
         */
        if (rangeEnd - rangeStart != 0
                && _scale.rangeBand.getValue().doubleValue() == 0 &&
                _scale.rangeStep.getValue().doubleValue() == 0) {
            List<Object> domain = _scale.domain();
            // All domain values are shown when they fit.
            if (domain.size() <= maxTickCount) {
                _axis.tickValues(domain);
            } else {
                ArrayEx<Object> tickArray = new ArrayEx<Object>();

                // Greedy thinning keeps a value whose pixel lies inside the range and more than
                // labelHeight past the last kept one. Example with labelHeight 20 and positions
                // 10, 25, 45, 60: 10 and 45 are kept, and 25 and 60 are skipped.
                double lastTickPx = -labelHeight;
                for (int i = 0; i < domain.size(); i++) {
                    double curretTickPos = ObjectConverter.toDouble(((AbstractScale) _scale).getValue(null,
                            domain.get(i), 0, 0));

                    if (curretTickPos >= rangeStart && curretTickPos <= rangeEnd
                            && curretTickPos - lastTickPx > labelHeight) {
                        tickArray.push(domain.get(i));
                        lastTickPx = curretTickPos;
                    }
                }
                _axis.tickValues(tickArray);
            }
        } else {
            // When the scale has a band or step, or a zero extent, only a count is given and the
            // Axis picks the values.
            _axis.ticks(maxTickCount);
        }
    }

    private void handleNumericAxisTicks() {
        // extent is the absolute pixel span of the range, whatever its direction.
        List<?> range = _scale.range();
        double extent = Math
                .abs(ObjectConverter.toDouble(range.get(range.size() - 1)) - ObjectConverter.toDouble(range.get(0)));

        if (this._scale instanceof LinearScale && _tickInterval != null && _tickInterval > 0) {
            // Example: a 400 px extent allows 20 ticks. With domain 0 to 1000 at interval 10 there
            // are 101 multiples, so skip is 5 and every sixth is kept: 0, 60, …, 960, 17 ticks.
            int tickCount = (int) ((extent) / MIN_TICK_SPACE);

            ArrayEx<Object> tickArray = ticks(ObjectConverter.toDouble(this._scale.domain().get(0)),
                    ObjectConverter.toDouble(this._scale.domain().get(1)), _tickInterval, tickCount);

            this._axis.tickValues(tickArray);

            // A null result (for instance an extent under 20 px, which gives tickCount 0) falls
            // back to the preferred count.
            if (tickArray == null) {
                this._axis.ticks(PREFERRED_TICK_COUNT);
            } else {
                this._axis.ticks(tickArray.size());
            }
        } else {
            if (_tickGap != null) {
                // Example: extent 300 with gap 50 gives 6 ticks; with gap 20 it gives 15, capped
                // to 10.
                long preferredTickCount = Math.min((long) PREFERRED_TICK_COUNT,
                        Math.round(extent / _tickGap.doubleValue()));

                this._axis.ticks(preferredTickCount);
            } else {
                // A non-positive explicit count is ignored in favour of PREFERRED_TICK_COUNT.
                if (_tickCount > 0) {
                    this._axis.ticks(_tickCount);
                } else {
                    this._axis.ticks(PREFERRED_TICK_COUNT);
                }

            }
        }
    }

    /**
     * Places or updates the title beside the axis. With _usePreferredSize false it measures at the
     * full bounds depth. With true it caps the offset to getPreferredSize, crossfades changed text
     * and truncates text wider than the axis span.
     */
    private void drawTitle(Selector container, boolean _usePreferredSize) {

        // A hidden, null, blank or unbounded title removes any existing title element for this
        // orientation.
        if (!_displayAxisTitle || _axisTitle == null || _axisTitle.trim().length() == 0 || _bounds == null) {
            /* clear axis title */
            container.selectAll("text." + _axisTitleClass + "." + _orient).remove();
            return;
        }

        double x = 0;
        double y = 0;
        String dy = "";
        String transform = null;
        double axisWidth = 0;

        // axisWidth is the bounds depth perpendicular to the axis: height for top and bottom,
        // width for left and right.
        if ("top".equals(this._orient) || "bottom".equals(this._orient)) {
            axisWidth = this._bounds.height;
        } else {
            axisWidth = this._bounds.width;
        }

        if (_usePreferredSize) {
            axisWidth = Math.min(this.getPreferredSize(), axisWidth);
        }

        List axisRange = null;

        if (!this._isNumericAxis) {
            axisRange = this._scale.rangeExtent.getValue();
        } else {
            axisRange = this._scale.range();
        }

        // range[0] + range[1] halved is the range midpoint, where the middle-anchored title is
        // centred.
        double extent = ObjectConverter.toDouble(axisRange.get(0)) + ObjectConverter.toDouble(axisRange.get(1));

        // Example for bottom: preferred size 45 and padding 16 give y = 45 - 16/4 = 41, and dy
        // -0.25em lifts the baseline. Left and right use rotate(-90), so x is negated to reach the
        // vertical midpoint.
        if ("top".equals(this._orient)) {
            x = extent / 2;
            y = -axisWidth + this._padding / 4;
            dy = "0.75em";
        } else if ("bottom".equals(this._orient)) {
            x = extent / 2;
            y = axisWidth - this._padding / 4;
            dy = "-0.25em";
        } else if ("left".equals(this._orient)) {
            x = -extent / 2;
            y = -axisWidth + this._padding / 4;
            dy = "0.75em";
            transform = "rotate(-90)";
        } else {
            x = -extent / 2;
            y = axisWidth - this._titleSize.getHeight();
            dy = "0.75em";
            transform = "rotate(-90)";
        }

        Selector label = container.selectAll("text." + _axisTitleClass + "." + this._orient);

        // set default properties if creating axis title element
        if (label.size() == 0) {
            label.data(new Object[] { 0 })
                    .enter()
                    .append("text")
                    .attr("class", _axisTitleClass.replace(".", " ") + " " + _orient)
                    .style("text-anchor", "middle")
                    .attr("x", x)
                    .attr("y", y)
                    .attr("transform", transform)
                    .attr("dy", dy)
                    .style(_titleStyle).text(_axisTitle);
            if (_fontChecker != null) {
                container.selectAll("text." + _axisTitleClass + "." + _orient).call(_fontChecker);
            }
        }

        Selection<?> titleSelection = container.selectAll("text." + _axisTitleClass + "." + _orient).style(_titleStyle);

        // Without current text the title is set directly. Changed text in the second pass is
        // crossfaded from the old string.
        if (label.text() == null) {
            label.text(_axisTitle);
        } else if (_usePreferredSize && !label.text().equals(_axisTitle)) {
            // replace with crossfaded text
            Selector tmp = container.append("text").attr("class",
                    _axisTitleClass.replace(".", " ") + " " + _orient);
            Object fillOpacity = tmp.style("fill-opacity");
            tmp.remove();

            titleSelection = TextCrossfader.textCrossFade(Rave.transition(label), label.text(), _axisTitle, fillOpacity,
                    .25);
        }

        titleSelection.style("text-anchor", "middle").attr("x", x).attr("y", y).attr("transform", transform)
                .attr("dy", dy);

        // width is the pixel span of the axis range; a measured title wider than that is truncated
        // with "...".
        Double width = Math.abs(ObjectConverter.toDouble(axisRange.get(0))
                - ObjectConverter.toDouble(axisRange.get(1)));

        if (_usePreferredSize) {
            if (this._titleSize.getWidth() > width) {
                // text truncation needed
                final Double height = axisWidth;
                this._textFlow.wrap(false).truncate(true).textTruncateIndicator("...")
                        .extent(width.intValue(), height.intValue());

                final Selector text = container.selectAll("text." + _axisTitleClass + "." + _orient);

                final AxisComponentUtil self = this;

                // if transitioning, call _textFlow after, otherwise call it now
                if (Rave.getTransitions(text.node(), null).size() > 0) {
                    Rave.transition(text).each("end", new RunFunction<SceneNode>() {
                        @Override
                        public Object run(SceneNode context, Object... args) {
                            Rave.select(context).call(self._textFlow);

                            return null;
                        }
                    });
                } else {
                    text.call(this._textFlow);
                }
            }
        }
    }

    /*
     * Display Tick Labels
     */
    private void handleAxisText(Selector container) {

        Selector axisSelector = container.selectAll("g.axis");

        // Any running label-dropping timer is told to stop before a new layout begins.
        this.stopLabelDroppingUpdate();

        Selector labels = axisSelector.selectAll("g.tick").selectAll("text");

        double duration = 0;
        double delay = 0;

        // The container's transition timing, if any, decides how long label dropping keeps
        // re-running.
        Selection selection = Rave.transition(container);

        if (selection.isTransition()) {
            Transition transition = (Transition) selection;

            duration = transition.duration();
            delay = transition.delay();
        }

        /*
         * get font metrics, so that wrapping etc will work
         */
        FontChecker fontChecker = new FontChecker();

        if (fontChecker != null) {
            labels.call(fontChecker);
        }

        // The label handler lays out the tick labels; its spill-over and sizes are read
        // afterwards.
        container.call(this._tickLabelHandler);

        if (this._hideOverlappingLabels) {
            List<?> range = this._scale.range();
            double extent = ObjectConverter.toDouble(range.get(1)) - ObjectConverter.toDouble(range.get(0));
            int tickCount = axisSelector.selectAll("g.tick").size();

            // Labels are dropped when twice the spill-over exceeds the pixel space per tick.
            // Example: extent 300 with 10 ticks leaves 30 px, so a spill-over of 20 (40 > 30)
            // triggers dropping.
            if (this._tickLabelHandler.layoutSpillOver() * 2 > Math.abs((extent / tickCount))) {
                this.updateLabelDropping(container, duration, delay);
            } else {
                this._tickLabelDrop.reset(container);
            }
        }

    }

    private void stopLabelDroppingUpdate() {
        this._pendingLabelTimer = false;
    }

    /**
     * Without a transition, labels are dropped once immediately. Otherwise a timer re-applies
     * dropping on each tick while labels move, until elapsed time reaches delay + duration or
     * _pendingLabelTimer is cleared.
     */
    private void updateLabelDropping(final Selector axis, double duration, double delay) {
        final AxisComponentUtil self = this;
        final double start = delay + duration;

        this._tickLabelDrop.remove(false);

        TimerEvent labelCollideCallback = new TimerEvent() {
            public boolean run(double elapsed) {
                if (!self._pendingLabelTimer) {
                    return true;
                }

                axis.call(self._tickLabelDrop);

                if (elapsed >= start) {
                    self._pendingLabelTimer = false;

                    return true;
                }

                return false;
            }
        };

        if (duration > 0) {
            this._pendingLabelTimer = true;

            Rave.timer.addEvent(labelCollideCallback, start);
        } else {
            axis.call(this._tickLabelDrop);
        }
    }

    public AxisComponentUtil scale(AbstractScale scale) {
        this._scale = null != scale ? scale : null;
        return this;
    }

    /**
     * Set orient of axis: left, bottom, right or top. Other values are ignored.
     * 
     * @param orient
     */
    public AxisComponentUtil orient(String orient) {
        if ("left".equals(orient)
                || "bottom".equals(orient)
                || "right".equals(orient)
                || "top".equals(orient))
            this._orient = orient;
        return this;
    }

    public AxisComponentUtil bounds(RectStruct bounds) {
        this._bounds = bounds;
        // The label handler keeps its own copy of the bounds reference for its layout.
        _tickLabelHandler.bounds(bounds);
        return this;
    }

    public AxisComponentUtil tickFormat(ValueFunction<Object, String> tickFormat) {
        this._tickFormat = tickFormat;
        return this;
    }

    public AxisComponentUtil outerTickSize(int outerTickSize) {
        this._outerTickSize = outerTickSize;
        return this;
    }

    public AxisComponentUtil innerTickSize(int innerTickSize) {
        this._innerTickSize = innerTickSize;
        return this;
    }

    public AxisComponentUtil tickInterval(Double tickInterval) {
        this._tickInterval = tickInterval;
        return this;
    }

    /**
     * 
     * @param displayAxisTitle
     *            if true, then title text will be drawn
     * @return
     */
    public AxisComponentUtil displayAxisTitle(boolean displayAxisTitle) {
        this._displayAxisTitle = displayAxisTitle;
        return this;
    }

    /**
     * 
     * @param displayAxisLine
     *            if true, then axis domain line will be drawn
     * @return
     */
    public AxisComponentUtil displayAxisLine(boolean displayAxisLine) {
        this._displayAxisLine = displayAxisLine;
        return this;
    }

    /**
     * 
     * @param displayTicks
     *            if true, then tick line will be drawn
     * @return
     */
    public AxisComponentUtil displayTicks(boolean displayTicks) {
        this._displayTicks = displayTicks;
        return this;
    }

    /**
     * 
     * @param displayTickLabels
     *            if true, then tick labels will be drawn
     * @return
     */
    public AxisComponentUtil displayTickLabels(boolean displayTickLabels) {
        // The handler is told too, so its layout sizes match; getPreferredSize counts no label
        // size when labels are off.
        this._tickLabelHandler.displayLabels(displayTickLabels);
        this._displayTickLabels = displayTickLabels;
        return this;
    }

    /*
     * zoom tick labels
     */
    public AxisComponentUtil showPanZoomTickLabels(boolean showPanZoomTickLabels) {
        this._showPanZoomTickLabels = showPanZoomTickLabels;
        return this;
    }

    /**
     * 
     * @param axisTitle
     *            text to show up as axis's title. e.g. 'Sales'
     * @return
     */
    public AxisComponentUtil axisTitle(String axisTitle) {
        this._axisTitle = axisTitle;
        return this;
    }

    /**
     * single color will be use for both tick line and domain line.
     * 
     * @param axisColor
     *            valid color format is '#FF0000' or 'red' or 'rgb(255,0,0)'
     * @return
     */
    public AxisComponentUtil axisColor(String axisColor) {
        this._lineColor = axisColor;
        this._tickColor = axisColor;
        return this;
    }

    /**
     * 
     * @param lineColor
     *            valid color format is '#FF0000' or 'red' or 'rgb(255,0,0)'
     * @return
     */
    public AxisComponentUtil lineColor(String lineColor) {
        this._lineColor = lineColor;
        return this;
    }

    /**
     * explicitly specify number of ticks. Non-positive integer value will be ignored.
     * 
     * @param tickCount
     * @return
     */
    public AxisComponentUtil ticks(double tickCount) {
        // Read only when no tick gap is set and the axis is numeric without a positive interval on
        // a linear scale.
        this._tickCount = tickCount;
        return this;
    }

    /**
     * specify gap size between two tick.
     * 
     * @param tickGap
     *            in pixel. e.g. tickGap(20) will let renderer to calculate the tick count automatically
     * @return
     */
    public AxisComponentUtil tickGap(Number tickGap) {
        this._tickGap = tickGap;
        // A gap takes precedence over any count; ticks() does not clear the gap, so the gap stays
        // in effect once set.
        this._tickCount = 0;
        return this;
    }

    /**
     * 
     * @param tickColor
     *            valid color format is '#FF0000' or 'red' or 'rgb(255,0,0)'
     * @return
     */
    public AxisComponentUtil tickColor(String tickColor) {
        this._tickColor = tickColor;
        return this;
    }

    /**
     * 
     * @param labelColor
     *            valid color format is '#FF0000' or 'red' or 'rgb(255,0,0)'
     * @return
     */
    public AxisComponentUtil labelColor(String labelColor) {
        // Entries go into the current style map, which is applied to tick labels on the next run.
        this._labelStyle.put("fill", labelColor);
        return this;
    }

    public AxisComponentUtil labelStyle(String fill, String fontSize, String fontFamily) {
        _labelStyle.put("fill", fill);
        _labelStyle.put("font-size", fontSize);
        _labelStyle.put("font-family", fontFamily);

        return this;
    }

    public AxisComponentUtil titleColor(String titleColor) {
        this._titleStyle.put("fill", titleColor);
        return this;
    }

    public AxisComponentUtil titleStyle(String fill, String fontSize, String fontFamily) {
        _titleStyle.put("fill", fill);
        _titleStyle.put("font-size", fontSize);
        _titleStyle.put("font-family", fontFamily);
        return this;
    }

    public AxisComponentUtil padding(int padding) {
        this._padding = padding;
        this._tickLabelHandler.padding(padding);
        return this;
    }

    public AxisComponentUtil allowStagger(boolean allow) {
        this._tickLabelHandler.allowStagger(allow);
        return this;
    }

    public AxisComponentUtil allowRotate45(boolean allow) {
        this._tickLabelHandler.allowRotate45(allow);
        return this;
    }

    public AxisComponentUtil allowRotate90(boolean allow) {
        this._tickLabelHandler.allowRotate90(allow);
        return this;
    }

    public AxisComponentUtil isNumericAxis(boolean _isNumeric) {
        this._tickLabelHandler.isNumericAxis(_isNumeric);
        this._isNumericAxis = _isNumeric;
        return this;
    }

    public AxisComponentUtil labelStyle(OMap<String, Object> labelStyle) {
        // The given map is stored as is, so later labelColor or labelStyle calls write into it.
        this._labelStyle = labelStyle;
        return this;
    }

    public AxisComponentUtil titleStyle(OMap<String, Object> fontStyle) {
        this._titleStyle = fontStyle;
        return this;
    }

    public AxisComponentUtil axisLabelClass(String _className) {
        this._axisLabelClass = _className;
        return this;
    }

    public AxisComponentUtil axisTitleClass(String _className) {
        this._axisTitleClass = _className;
        // The label handler's title selector is kept in step with the title class.
        this._tickLabelHandler.axisTitleSelector("text." + this._axisTitleClass);
        return this;
    }

    public AxisComponentUtil mode(String layoutMode) {
        this._tickLabelHandler.mode(layoutMode);
        return this;
    }

    public AxisComponentUtil rotateAngle(Number angle) {
        this._tickLabelHandler.rotateAngle(angle);
        return this;
    }

    /**
     * Lets the tick label layout change its orientation automatically.
     * 
     * @param state
     * @return
     */
    public AxisComponentUtil allowAutomaticAxisLayoutToChangeOrientation(boolean state) {
        this._tickLabelHandler.canChangeLayout(state);
        return this;
    }

    public AxisComponentUtil textTruncateIndicator(String indicator) {
        this._tickLabelHandler.textTruncateIndicator(indicator);
        return this;
    }

    public Axis axis() {
        return this._axis;
    }

    public double layoutSpillOver() {
        return _tickLabelHandler.layoutSpillOver();
    }

    /*
     * return preferredSize of axis = label size + title height + tick and padding size
     */
    public double getPreferredSize() {

        double layoutPaddingSize = 0;

        double layoutLabelSize = 0;

        double titleSize = _titleSize.getHeight();

        if (this._axis != null) {
            // The tick size counts if either labels or ticks are shown.
            layoutPaddingSize = (!this._displayTickLabels && !this._displayTicks) ? 0 : this._axis.tickSize();

            layoutLabelSize = this._displayTickLabels ? this._tickLabelHandler.layoutLabelSize() : 0;

            if (layoutLabelSize != 0) {

                layoutPaddingSize += this._padding;
                layoutPaddingSize += 2;
            } else if (titleSize != 0) {
                layoutPaddingSize += this._padding;
            }
        }

        return layoutLabelSize + titleSize + layoutPaddingSize;
    }

    public boolean displayTickLabels() {
        return this._displayTickLabels;
    }

    /**
     * Marks the layout stale in the label handler and here, so the next run re-measures the title.
     */
    public void invalidateLayout() {
        this._tickLabelHandler.invalidateLayout();
        this._layoutNeeded = true;
    }

    /*
     * if axis is rendered
     */
    public boolean renderedShapes() {
        return _renderedShapes;
    }

    public String orient() {
        return this._orient;
    }

}
