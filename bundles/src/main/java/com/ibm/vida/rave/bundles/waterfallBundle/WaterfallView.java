/*
 * Draws a waterfall bar chart. The "data" dataset's key, x and y slots become a
 * WaterfallDatumRepository of bars and connecting lines, which is shown on an ordinal independent
 * scale and a linear dependent scale and handed to WaterfallComponentImpl together with bar
 * colors, borders, label settings and animation timing. setup() must run before draw(), because it
 * creates the component and its accessors. draw() then uses the inherited updateType to decide how
 * much to rebuild: at 0 the repository and lines are rebuilt, at 1 or below the scales, layout and
 * timings are rebuilt, and at 2 or below zoom is reapplied. Copies of the scales are kept between
 * passes so the zoom domain can be restored.
 */
package com.ibm.vida.rave.bundles.waterfallBundle;

import com.ibm.vida.rave.bundles.components.BackgroundComponentImpl;
import com.ibm.vida.rave.bundles.components.ChartLayoutComponentImpl;
import com.ibm.vida.rave.bundles.components.ComponentConfiguration;
import com.ibm.vida.rave.bundles.components.ValueLabelConfiguration;
import com.ibm.vida.rave.bundles.components.WaterfallComponentImpl;
import com.ibm.vida.rave.bundles.data.waterfall.WaterfallCategoricalDomain;
import com.ibm.vida.rave.bundles.data.waterfall.WaterfallDatum;
import com.ibm.vida.rave.bundles.data.waterfall.WaterfallDatumRepository;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.OperationsUtil;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.LinearCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.OrdinalCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.OrdinalCoordinateScaleDatum;

import java.util.List;

/**
 * Waterfall chart view whose draw pass is split into private steps that share the fields below, so
 * the order in which draw() calls them matters.
 */
public class WaterfallView extends BundleView {

    public static final String TOTAL_KEY = "TOTAL_KEY";
    /**
     * Fallback colors used by draw() when a color property is not set; subtotal and total colors
     * have their own fallbacks, chosen by sign or direction.
     */
    private static final String DEFAULT_BAR_POSITIVE_COLOR = "#8cd211"; 
    private static final String DEFAULT_BAR_NEGATIVE_COLOR = "#ff5003";
    private static final String DEFAULT_BAR_TOTAL_COLOR = "#4178be";
    private static final String DEFAULT_BAR_SUBTOTAL_POSITIVE_COLOR = "#b1c9e4";
    private static final String DEFAULT_BAR_SUBTOTAL_NEGATIVE_COLOR = "#ba737a";
    /**
     * Last fallback caption for a total bar, after the sign-specific and generic total label
     * properties.
     */
    private static final String DEFAULT_TOTAL_LABEL = "Sum";
    public static final String BRIDGE_VALUE_PREVIOUS = "previous";
    public static final String BRIDGE_VALUE_DELTA = "delta";
    public static final String BRIDGE_VALUE_CURRENT = "current";
    private WaterfallComponentImpl _waterfallComponent;
    /**
     * Set by makeDependentScale: true when the value domain spans zero or the includeZero property
     * is on. It is passed to the component on each draw.
     */
    private boolean drawBarAtZero;
    /**
     * Bar color per role key (first, value, repeat value, subtotal, total), refilled by each
     * draw() and handed to the repository to color bars and lines.
     */
    private final OMap<String, String> _barColorMap;
    /**
     * Connecting line data, rebuilt from the repository only when updateType is 0 and reused by
     * later passes.
     */
    private ArrayEx<WaterfallDatum.WaterfallLineData> linesData;
    /**
     * Element area from the layout, stored by setupClippingBackground and reused as the zoom area
     * in executeZoom.
     */
    private RectStruct chartRect;
    private CoordinateScaleImpl _independentScale;
    private CoordinateScaleImpl _dependentScale;
    /**
     * Handle of the pending delayed axis redraw after a zoom ends; it is cleared before a new one
     * is scheduled, so only one is pending at a time.
     */
    private Object zoomendedTimer;
    /**
     * Copies of the x and y scales taken at the end of draw(); setupZoomDomain copies their
     * domains back onto xScale and yScale.
     */
    private AbstractScale<?, ?> zoomXScale;
    private AbstractScale<?, ?> zoomYScale;
    private WaterfallDatumRepository waterfallRepo;
    private DataSet dataSet;
    /**
     * Per-element animation functions built by computeAnimationDurations; elementDuration and
     * elementDelay are null when animation is off.
     */
    private ValueFunction<Object, Number> elementDuration;
    private ValueFunction<Object, Number> elementDelay;
    private ValueFunction<Object, Number> lineDelay;
    private int duration;
    /**
     * Aliases of the independent and dependent scales, swapped when the chart is transposed; zoom
     * configuration works on these.
     */
    private CoordinateScaleImpl xScale;
    private CoordinateScaleImpl yScale;
    private Object data;
    /**
     * Created once and shared with the component in setup(); draw() reconfigures it from the
     * context on every pass.
     */
    private final ValueLabelConfiguration _valueLabelConfiguration;

    /**
     * The background component stays null until setup() creates it.
     */
    protected WaterfallView(BundleContext bundleContext) {
        super(bundleContext);
        _backgroundComponent = null;
        _barColorMap = new OMap<String, String>();
        this._valueLabelConfiguration = new ValueLabelConfiguration();
    }

    @Override
    protected boolean isAxesManagerRequired() {
        return true;
    }

    @Override
    public void setup() {
        super.setup();

        this._backgroundComponent = new BackgroundComponentImpl();

        // The component id is the instance id with "interval" appended, so each chart instance
        // gets its own id.
        _waterfallComponent = new WaterfallComponentImpl(context.instanceId() + "interval");

        ((WaterfallComponentImpl) _waterfallComponent.categoryAccessor(new SingleValueFunction<Object, Object>() {
            // Bar accessors cast to WaterfallDatum, while the line accessors below cast to
            // WaterfallDatum.WaterfallLineData, so each accessor must only be applied to the
            // matching array passed to data() or lineData().
            public Object getValue(Object d) {
                return ((WaterfallDatum)d).category();
            }
        }).baseAccessor(new SingleValueFunction<Object, Object>() {
            public Object getValue(Object d) {
                return ((WaterfallDatum)d).base();
            }
        }).heightAccessor(new SingleValueFunction<Object, Object>() {
            public Object getValue(Object d) {
                return ((WaterfallDatum)d).height();
            }
        }).colorAccessor(new SingleValueFunction<Object, Object>() {
            public Object getValue(Object d) {
                return ((WaterfallDatum)d).getColor();
            }
        }).lineHeightAccessor(new SingleValueFunction<Object, Object>() {
            public Object getValue(Object d) {
                // This goes through getConnectingLineHeight, so a bar with no line data gives a
                // height of 0 instead of failing.
                return getConnectingLineHeight((WaterfallDatum)d);
            }
        }).lineId1Accessor(new SingleValueFunction<Object, Object>() {
            public Object getValue(Object d) {
                return ((WaterfallDatum.WaterfallLineData)d).id1;
            }
        }).lineId2Accessor(new SingleValueFunction<Object, Object>() {
            public Object getValue(Object d) {
                return ((WaterfallDatum.WaterfallLineData)d).id2;
            }
        }).lineYAccessor(new SingleValueFunction<Object, Object>() {
            public Object getValue(Object d) {
                return ((WaterfallDatum.WaterfallLineData)d).y;
            }
        }).lineBaseAccessor(new SingleValueFunction<Object, Object>() {
            public Object getValue(Object d) {
                return ((WaterfallDatum.WaterfallLineData)d).base;
            }
        }).lineColorAccessor(new SingleValueFunction<Object, Object>() {
            public Object getValue(Object d) {
                return ((WaterfallDatum.WaterfallLineData)d).color;
            }
        }).key(new SingleValueFunction<Object, Object>() {
            @Override
            public Object getValue(Object d) {
                return ((WaterfallDatum)d).key();
            }
        })).valueLabelConfiguration(_valueLabelConfiguration);

        OMap<String,Object> style = new OMap<String,Object>();
        style.put("stroke-width", "0px");
        // Default actions target the bar shapes inside the chart and receive this style map, which
        // sets a zero stroke width.
        BundleUtils.setupDefaultActions(context, ".chart rect.element-shape", style);
        // Select and deselect are replaced with the shared operations after the defaults are set,
        // so these two win.
        context.actions.action("select").setOperation(OperationsUtil.select());
        context.actions.action("deselect").setOperation(OperationsUtil.deselect());

    }

    /**
     * Gets the y of the line leaving the bar, or 0 when the bar has none, e.g. the last bar.
     */
    private static double getConnectingLineHeight(final WaterfallDatum d) {
        WaterfallDatum.WaterfallLineData lineData = d.getLineData();

        if (lineData == null)
            return 0D;
        return lineData.y;
    }
    
    /**
     * Runs one draw pass and always returns null. A no-op update only re-runs render callbacks;
     * otherwise the steps run in order: data, layout, clipping, component setup, label spill-over,
     * drawing, zoom.
     */
    public AsyncDrawOperation draw() {
        
        // doesn't create any nodes
        if (isUpdateNothing()) {
            if (context.getRenderCallback() != null)
            {
                _chart.selectAll(".element-shape").call(context.getRenderCallback(), "elements");
                _axes.executeRenderCallbacks();
            }

            return null;
        }
        
        preDraw("g.vizlibrary-waterfall");       

        if (context.getPrerenderCallback() != null)
           _chart.call(context.getPrerenderCallback());

        // An invalid data model ends the pass before any data is read.
        if (!validateDataModel("g.element-group", "g.grid", "g.axis")) return null;

        this.dataSet = this.dataModel.dataset("data");
        this.data = dataSet.data();

        // With no data the chart group is removed instead of drawing an empty chart.
        if(this.data == null){
        	_chart.remove();
            return null;
        }

        boolean transpose = isTranspose();

        DataSlotEntry keyDataSlotEntry = dataSet.slot("key").entry();
        DataSlotEntry xDataSlotEntry = dataSet.slot("x").entry();
        DataSlotEntry yDataSlotEntry = dataSet.slot("y").entry();

        /* set bar color for first bar */
        _barColorMap.put("FIRST_POSITIVE", colorFromProp("firstBarPositive.color", null));
        // The first bar colors default to null, unlike the other roles, so they are only set when
        // the properties are given.
        _barColorMap.put("FIRST_NEGATIVE", colorFromProp("firstBarNegative.color", null));
        /* set bar color for value bar (no previous value) */
        _barColorMap.put("VALUE_POSITIVE", colorFromProp("valueBarPositive.color", DEFAULT_BAR_POSITIVE_COLOR));
        _barColorMap.put("VALUE_NEGATIVE", colorFromProp("valueBarNegative.color", DEFAULT_BAR_NEGATIVE_COLOR));
        /* set bar color for repeat value bar */
        _barColorMap.put("REP_VALUE_INCREASE", colorFromProp("valueBarIncrease.color", DEFAULT_BAR_POSITIVE_COLOR));
        _barColorMap.put("REP_VALUE_DECREASE", colorFromProp("valueBarDecrease.color", DEFAULT_BAR_NEGATIVE_COLOR));
        /* set bar color for sub-total with previous value */
        _barColorMap.put("SUBTOTAL_POSITIVE", colorFromProp("subTotalBarPositive.color", DEFAULT_BAR_SUBTOTAL_POSITIVE_COLOR));
        _barColorMap.put("SUBTOTAL_NEGATIVE", colorFromProp("subTotalBarNegative.color", DEFAULT_BAR_SUBTOTAL_NEGATIVE_COLOR));
        _barColorMap.put("SUBTOTAL_INCREASE", colorFromProp("subTotalBarIncrease.color", DEFAULT_BAR_SUBTOTAL_POSITIVE_COLOR));
        _barColorMap.put("SUBTOTAL_DECREASE", colorFromProp("subTotalBarDecrease.color", DEFAULT_BAR_SUBTOTAL_NEGATIVE_COLOR));
        /* set bar color for total bars */
        _barColorMap.put("TOTAL_POSITIVE", colorFromProp("totalBarPositive.color", DEFAULT_BAR_TOTAL_COLOR));
        _barColorMap.put("TOTAL_NEGATIVE", colorFromProp("totalBarNegative.color", DEFAULT_BAR_TOTAL_COLOR));

        // Reads border width and color from the named properties.
        setBorder("border.width", "border.color");

        // Re-read on every pass so that label property changes apply even when the data is not
        // rebuilt.
        this._valueLabelConfiguration.configureFromContext(this.context);
              
        // The bridge value property is passed to the component as a string.
        this._waterfallComponent.bridgeValue(ObjectConverter.asString(context.getPropertyValue("column.label.bridgeValue")));
        
        // Data must come before layout: handleUpdateResetLayout reads waterfallRepo and linesData,
        // so a repository from an earlier updateType 0 pass must exist.
        handleUpdateResetData(keyDataSlotEntry, xDataSlotEntry, yDataSlotEntry);
        handleUpdateResetLayout(xDataSlotEntry, yDataSlotEntry, transpose);

        // This runs after layout because it reads the element and legend rectangles the layout
        // just computed.
        setupClippingBackground();

        prepareWaterfallComponent(transpose, yDataSlotEntry);

        // Labels that reach past the plot area make the dependent scale shrink by that many
        // pixels. The x and y aliases are then refreshed, and the scale is given again to the
        // component and to axis slot 2 before drawing.
        double labelSpillOver = this._waterfallComponent.calculateValueLabelSpillOver(this._chart);
        if (labelSpillOver > 0) {
            /* some labels have spill-over */
            this._dependentScale.expandPixels(labelSpillOver, true);
            setupXYScales(transpose);

            this._waterfallComponent.dependentScale(this._dependentScale);
            _axes.scale(2, this._dependentScale);
        }

        // Drawing happens only after every scale change above, so bars and axes share the final
        // ranges.
        drawComponents();

        // Copies are taken after drawing, so they hold the laid-out domains. When transposed, the
        // dependent scale is horizontal and is stored as the x copy.
        if (transpose)
        {
            this.zoomXScale = this._dependentScale.scale().copy();
            this.zoomYScale = this._independentScale.scale().copy();
        }
        else
        {
            this.zoomXScale = this._independentScale.scale().copy();
            this.zoomYScale = this._dependentScale.scale().copy();
        }

        // Zoom is set up before resetUpdate clears the update state, which handleZoom reads.
        handleZoom();
        resetUpdate();

        if (context.getPostrenderCallback() != null)
           _chart.call(context.getPostrenderCallback());

        return null; 
    }

    /**
     * Returns the property as a string, or the default when ObjectConverter.toBoolean treats that
     * string as false.
     */
    private String colorFromProp(String _propertyName, String _default) {
        Object property = context.getPropertyValue(_propertyName);
        String value = ObjectConverter.asString(property);
        return ObjectConverter.toBoolean(value) ? value : _default;
    }

    /**
     * Zoom is reapplied only for update types 0 to 2; higher types leave it as it is.
     */
    private void handleZoom() {
        if (updateType <= 2) {
            setupZoomDomain();
            executeZoom(this);
        }
    }

    /**
     * Builds a new repository and its connecting lines only on a full reset (updateType 0); other
     * passes keep the previous ones.
     */
    private void handleUpdateResetData(final DataSlotEntry keyDataSlotEntry,
                                       final DataSlotEntry xDataSlotEntry,
                                       final DataSlotEntry yDataSlotEntry) {

        if (updateType == 0) {
            this.waterfallRepo = createWaterfallRepo(keyDataSlotEntry, xDataSlotEntry, yDataSlotEntry);
            this.linesData = waterfallRepo.makeConnectingLinesData();
        }
    }

    /**
     * Colors and the total bar label are refreshed on every pass, so color and label property
     * changes apply without rebuilding the data. Scales, axes, layout, zoom and animation timing
     * are rebuilt only for updateType 1 or below, or when legend visibility changes.
     */
    private void handleUpdateResetLayout(DataSlotEntry xDataSlotEntry, DataSlotEntry yDataSlotEntry, boolean transpose) {

        boolean showLegend = isShowLegend();
        // isShowLegend always returns false here, so this is true whenever any legend is visible.
        boolean legendVisibilityChanged = this._legends.anyVisible() != showLegend;
        this.waterfallRepo.updateWaterfallColorData(this.linesData, _barColorMap);
        this.waterfallRepo.updateTotalBarLabel();

        if (updateType <= 1 || legendVisibilityChanged) {

            // Order matters: the scales are built before the axes take them, the layout runs
            // before the scale ranges are set, and zoom is reset last.
            this._independentScale = makeIndependentScale(this.waterfallRepo);
            this._dependentScale = makeDependentScale();
            updateScales(transpose);

            prepareAxesComponent(transpose, xDataSlotEntry, yDataSlotEntry);
            prepareLayoutComponent();
            prepareLayoutSizables(_layoutComponent, false, true, true, false, showLegend);

            layout();

            resetZoom();

            // Timings depend on the bar and line counts, so they are recomputed whenever the
            // layout is rebuilt.
            computeAnimationDurations(waterfallRepo.length(), linesData.size());
        }
    }

    /**
     * Draws the bars with a per-index transition when animation is on. The axes and legends are
     * drawn after the bars.
     */
    private void drawComponents() {

        Selection<?> elements = _chart.selectAll("g.elements");

        if (elementDuration != null) {
            // elementDuration gives each bar its own duration, chosen so that all bars finish
            // together.
            elements = (Selection<?>)elements.transition().duration(elementDuration);
        }

        elements.call(_waterfallComponent);

        this._axes.useDefaultX1Properties(true);
        this._axes.useDefaultY1Properties(true);
        this._axes.draw();

        _legends.draw();
    }

    private void setupClippingBackground() {

        // Stores the element area for later use by the zoom setup.
        chartRect = _layoutComponent.elementRect();

        _legends.rectangle(_layoutComponent.legendRect());

        // The clip rectangle is the element area widened by one pixel on some sides; which sides
        // get the extra pixel swaps with transpose. It is applied to the content group and its
        // clip definition is written into defs.
        _clip.clipRect(ChartLayoutComponentImpl.outsetRect(
                            chartRect, 0d, isTranspose() ? 0 : 1, isTranspose() ? 1 : 0, 1))
                 .applyTo(_chart.select(".content"))
                 .run((Selection<?>)context.node.select("defs"));

        // The element background rectangle is sized to the element area so it lines up with the
        // clip.
        _chart.select("rect.background.elements").attr("x", chartRect.x)
                                                    .attr("y", chartRect.y)
                                                    .attr("width", chartRect.width)
                                                    .attr("height", chartRect.height);

        setBackgroundProperties(chartRect, this.duration);
    }

    /**
     * self lets the nested callbacks reach this view. On each zoom the bars are redrawn without
     * the special transition and the axes are redrawn.
     */
    private void executeZoom(final WaterfallView self) {

        final Zoom zoom = (Zoom)context.actions.action("zoom").get("zoom");

        ComponentConfiguration.configureZoom(_chart, zoom,
                xScale, yScale,
                null, null, null,
                chartRect, _zoomP, _zoomS, getStringProperty("zoom"), new RunFunction<SceneNode>()
                    {
                        public Object run(SceneNode context, Object... args) {
                            self._waterfallComponent.specialTransition(false);
                            self._chart.selectAll("g.elements").call(self._waterfallComponent);
                            // Axes are redrawn with true during the zoom; the zoomend handler
                            // below redraws them with false.
                            self._axes.redraw(true);
                            
                            // After a zoom ends, if the axes hide anything during pan or zoom, a
                            // redraw with false is scheduled 300 ms later. A newer zoom end
                            // cancels the pending redraw first, so only the last one runs.
                            zoom.on("zoomend.hideLabels", new RunFunction<SceneNode>() {
                               public Object run(SceneNode context, Object... args) {

                                    if (self._axes.hideAnyPanZoom())
                                    {
                                        if (self.zoomendedTimer != null)
                                            EventQueue.clearTimeout(self.zoomendedTimer);

                                        self.zoomendedTimer = EventQueue.setTimeout(new com.ibm.vida.rave.core.util.Runnable() {
                                           public void run() {
                                               self.zoomendedTimer = null;
                                               self._axes.redraw(false);
                                           }
                                       }, 300);
                                    }

                                    return null;
                                }
                            });

                            return self._chart;
                        }
                    });
    }

    /**
     * Restores the domains copied in draw() onto the axes chosen by the zoom property: "all"
     * restores both, "x" or "y" restores one, and any other value restores neither.
     */
    private void setupZoomDomain() {

        final String ops = getStringProperty("zoom");

        if (xScale != null && (ops.equals("all") || ops.equals("x"))) {
            xScale.scale().domain(zoomXScale.domain());
        }
        if (yScale != null && (ops.equals("all") || ops.equals("y"))) {
            yScale.scale().domain(zoomYScale.domain());
        }
    }

    private boolean isTranspose() {
        return getBooleanProperty("transpose");
    }

    @Override
    protected boolean isShowLegend() {
        return false;
    }

    /**
     * Hands the scales, data, lines, styling and animation functions to the component. The x and y
     * aliases are refreshed first. The line width is clamped at 0, so a width of -2 becomes 0.
     */
    private void prepareWaterfallComponent(boolean transpose, DataSlotEntry valueSlotEntry) {
        setupXYScales(transpose);

        String borderWidth = context.convertCSSSizeToPixels(context.getPropertyValue("border.width"));
        double lineWidth = Math.max(0, getCSSSizeToPixelNumber("line.width").doubleValue());

        ((WaterfallComponentImpl)_waterfallComponent.data(waterfallRepo.renderData.toArray())
                                                    .lineData(linesData.toArray())
                                                    .independentScale(_independentScale)
                                                    .dependentScale(_dependentScale)
                                                    .transpose(transpose)
                                                    .linePattern(getStringProperty("line.pattern"))
                                                    .drawBarAtZero(drawBarAtZero)
                                                    .zerothLineColor(ObjectConverter.asString(context.getPropertyValue("zerothLine.color")))
                                                    .duration(duration)
                                                    .specialTransition(true)
                                                    .borderWidth(borderWidth)
                                                    .barDelay(elementDelay)
                                                    .lineDelay(lineDelay)
                                                    .borderColor(ObjectConverter.asString(context.getPropertyValue("border.color")))
                                                    .lineWidth(lineWidth)
                                                    .setRenderCallback(context.getRenderCallback()))
                               .labelFormatter(context.getCustomFormatterForElementLabels(valueSlotEntry))
                               .bounds(_layoutComponent.elementRect());
    }

    /**
     * Example: when transposed, the value scale runs along x and the categories along y; otherwise
     * the categories run along x.
     */
    private void setupXYScales(boolean transpose) {
        if (transpose) {
            xScale = _dependentScale;
            yScale = _independentScale;
        }
        else {
            xScale = _independentScale;
            yScale = _dependentScale;
        }
    }

    /**
     * The category scale is not widened to zero. The value scale is widened to zero and gets a 2
     * pixel margin, then includeZero and nice are applied. Min and max are set last so explicit
     * bounds win over nice rounding.
     */
    private void updateScales(boolean transpose) {
        if (_independentScale != null) {
            _independentScale.expandZeroExtent(false);
            if (getBooleanProperty("axis.x.scale.nice")) {
                _independentScale.nice();
            }
        }
        if (_dependentScale != null) {
            this._dependentScale.expandZeroExtent(true);

            /* keep a margin of a couple of pixels on the dependent scale */
            this._dependentScale.expandPixels(2d, true);

            if (getBooleanProperty("axis.y.scale.includeZero")) {
                this._dependentScale.includeZero();
            }

            if (getBooleanProperty("axis.y.scale.nice")) {
                this._dependentScale.nice();
            }

            _dependentScale.setMinValue(getProperty("axis.y.scale.min"));
            _dependentScale.setMaxValue(getProperty("axis.y.scale.max"));
        }
    }


    /**
     * Axis index 0 carries the categories and index 2 the values, each with its data slot and tick
     * formatter. The category axis formatter is then wrapped so that total bars show a caption.
     */
    private void prepareAxesComponent(boolean transpose, DataSlotEntry xDataSlotEntry, DataSlotEntry yDataSlotEntry) {
        final ValueFunction<Object, String> format;

        this._axes.visible(true)
                  .pixAlign(true)
                  .duration(0)
                  .transpose(transpose)
                  .scale(0, _independentScale)
                  .scale(2, _dependentScale)
                  .setDataSlot(0, xDataSlotEntry)
                  .setDataSlot(2, yDataSlotEntry)
                  .useDefaultSelectors()
                  .useDefaultX1Properties(true)
                  .useDefaultY1Properties(true)
                  .setTickFormatter(0, xDataSlotEntry)
                  .setTickFormatter(2, yDataSlotEntry);

        /* show the total bar caption on the tick of the total bar */
        format = this._axes.axisComponent(0).tickFormat();
        // The wrapper looks up the datum for the tick. A total bar (barType 0) gets
        // getTotalBarCaption. Other ticks use the earlier formatter on the tick key, or fall back
        // to the category, or "" when no datum matches.
        final WaterfallView self = this;
        this._axes.axisComponent(0).tickFormat(new ValueFunction<Object, String>() {
            @Override
            public String getValue(Object c, Object data, int index, int groupIndex) {
                WaterfallDatum wd = self.waterfallRepo.getByKey(data);
                if (wd != null && wd.barType() == 0)
                {
                    return self.getTotalBarCaption(wd);
                }

                if (format != null)
                    return ObjectConverter.toString(format.getValue(WaterfallView.this.context, ((OrdinalCoordinateScaleDatum)data).key(), index, groupIndex));
                else
                    return wd == null ? "" : wd.category();
            }
        });
    }

    /**
     * Example: a total of -5 uses totalBarNegative.label; if that is unset, it uses
     * totalBar.label; if that is also unset, it uses "Sum".
     */
    private String getTotalBarCaption(WaterfallDatum totalBarDatum) {
        Object label = null;

        /* Prefer the positive or negative total bar label depending on the total value,
           then the generic total bar label, then the default label
         */

        if (ObjectConverter.toBoolean(totalBarDatum)) {
            if (totalBarDatum.renderValue() >= 0)
                label = context.getPropertyValue("totalBarPositive.label");
            else
                label = context.getPropertyValue("totalBarNegative.label");
        }
        if (!ObjectConverter.toBoolean(label))
            label = context.getPropertyValue("totalBar.label");

        if (!ObjectConverter.toBoolean(label))
            label = DEFAULT_TOTAL_LABEL;

        return ObjectConverter.asString(label);
    }

    /**
     * Pre-lays out axes and legends in an order that depends on legend position, runs the layout,
     * and then sets the scale ranges from the resulting bounds.
     */
    private void layout() {
        /* as of now, waterfall doesn't support legend visuals */
        final String legendPosition = getLegendPosition();
        final boolean isLegendLeftOrRight = "left".equals(legendPosition) || "right".equals(legendPosition);

        // With the legend on the left or right, legends are pre-laid out before the axes and both
        // get false; otherwise the axes go first and both get true.
        if (isLegendLeftOrRight)
        {
            _legends.preLayout(_layoutComponent, false);
            _axes.preLayout(_layoutComponent, false, 0.1, 0.05, 0, 0.1, 0.05, 0);
        } else
        {
            _axes.preLayout(_layoutComponent, true, 0.1, 0.05, 0, 0.1, 0.05, 0);
            _legends.preLayout(_layoutComponent, true);
        }

        this._layoutComponent.layout();
        _legends.position(getLegendPosition());


        // Set scale ranges based on dimensions of graph.
        _axes.useBoundsFromLayout(_layoutComponent)
             .setScaleRanges(0.2, 0.05, 0);

        // adjust the dependent scale tick interval if we're dealing with nice input and not custom tick interval

        if (this._dependentScale != null && getBooleanProperty("axis.y.scale.nice") && 
            this.context.getPropertyValue("axis.y.scale.tickInterval") == null){

            // The tick count is the pixel extent divided by the standard tick gap, rounded and
            // capped at 10; an extent of 12 gaps gives 10 ticks. This only happens when nice is on
            // and no tick interval is given.
            List<?> range = this._dependentScale.scale().range();
            double extent = Math.abs(ObjectConverter.toDouble(range.get(range.size() -1)) - ObjectConverter.toDouble(range.get(0)));
            // compute tickcount
            this._dependentScale.nice(Math.min(10L, Math.round(extent / AbstractView.LINEAR_TICK_GAP.doubleValue())));

            // Min and max are reapplied after nice so explicit bounds still win, and the changed
            // scale is given to axis slot 2 again.
            this._dependentScale.setMinValue(getProperty("axis.y.scale.min"));
            this._dependentScale.setMaxValue(getProperty("axis.y.scale.max"));
            
            _axes.scale(2, this._dependentScale);
        }
    }

    /**
     * Bars share 80% of the effect duration. Example: 1000 ms and 5 bars give 800 ms and a 160 ms
     * slice; bar 2 starts at 320 ms, runs 480 ms and ends at 800 ms like every bar.
     */
    private void computeAnimationDurations(int dataCount, int linesCount) {
        final String effect = getStringProperty("effect.name");
        duration = getIntProperty("effect.duration");

        // Animation is off when the duration is not positive, no effect is named, the effect is
        // "none", or there is no data.
        if (duration <= 0.0 || effect == null || "none".equals(effect) || dataCount < 1) {
            duration = 0;
            elementDuration = null;
            elementDelay = null;
            return;
        }

        final double chartDuration = duration * 0.8;

        final double elementSlice = chartDuration / dataCount;

        elementDuration = new ValueFunction<Object, Number>() {
            @Override
            public Double getValue(Object context, Object data, int index, int groupIndex) {
                return chartDuration - elementSlice * index;
            }
        };

        elementDelay = new ValueFunction<Object, Number>() {
            @Override
            public Double getValue(Object context, Object data, int index, int groupIndex) {
                return elementSlice * index;
            }
        };

        lineDelay = new ValueFunction<Object, Number>() {
            @Override
            public Double getValue(Object context, Object data, int index, int groupIndex) {
                return elementSlice * (index + 1);
            }
        };
    }

    /**
     * Maps roles to scales whether or not the chart is transposed: ROLE_X1 gives the category
     * scale, ROLE_Y1 the value scale, and any other role gives null.
     */
    public CoordinateScale getCoordinateScale(String role) {
        if ("ROLE_X1".equals(role)) {
            return this._independentScale;
        }

        if ("ROLE_Y1".equals(role)) {
            return this._dependentScale;
        }

        return null;
    }

    /**
     * Builds the repository from the slots, the "bottom" formatter for categories and the total
     * and subtotal properties. A negative bridge level becomes null.
     */
    private WaterfallDatumRepository createWaterfallRepo(
        final DataSlotEntry keyDataSlot,
        final DataSlotEntry xDataSlot,
        final DataSlotEntry yDataSlot) {

        int subTotalMode = _parseSubtotalMode(ObjectConverter.asString(context.getPropertyValue("subTotal.mode")));

        Integer bridgeLevel = ObjectConverter.toInt(context.getPropertyValue("subTotal.bridgelevel"));
        if (bridgeLevel < 0)
            bridgeLevel = null;

        return new WaterfallDatumRepository().keyDataSlot(keyDataSlot)
                                             .xDataSlot(xDataSlot)
                                             .yDataSlot(yDataSlot)
                                             .categoryFormatter((CustomFormatter)context.getCustomFormatters().get("bottom"))
                                             .showTotalBar(ObjectConverter.toBoolean(context.getPropertyValue("totalBar.show")))
                                             .totalBarLabelPositiveLabel(ObjectConverter.asString(context.getPropertyValue("totalBarPositive.label")))
                                             .totalBarLabelNegativeLabel(ObjectConverter.asString(context.getPropertyValue("totalBarNegative.label")))
                                             .subTotalMode(subTotalMode)
                                             .subTotalLevels(ObjectConverter.toInt(context.getPropertyValue("subTotal.levels")))
                                             .bridgeLevel(bridgeLevel)
                                             .inputData(data)
                                             .build();
    }

    /**
     * Maps the subtotal mode names to codes: bridge 0, bridgeperlevel 1, perlevel 3. Any other
     * value, including "none", gives 2.
     */
    private int _parseSubtotalMode(String propertyValue) {
        switch(propertyValue) {
            case "bridge":
                return 0;
            case "perlevel":
                return 3;
            case "bridgeperlevel":
                return 1;
            default: /* none */
                return 2;
        }
    }

    /**
     * The domain order comes from the repository's category domain when it is not empty; each key
     * is then paired with the datum found for it, which may be null. Otherwise the render data
     * order and keys are used. The datum paired with each key is what the tick formatter receives.
     */
    private CoordinateScaleImpl makeIndependentScale(WaterfallDatumRepository repo) {
        final ArrayEx<OrdinalCoordinateScaleDatum> originalDomain = new ArrayEx<OrdinalCoordinateScaleDatum>();
        List<Object> domain = new ArrayEx<Object>();

        WaterfallCategoricalDomain repoCatDomain = repo.getCategoryDomain();
        List<Object> providedDomain = repoCatDomain == null ? null : repoCatDomain.scalarDomain();
        int providedDomainSize = providedDomain == null ? 0 : providedDomain.size();
        boolean domainProvided = providedDomain != null && providedDomainSize > 0;

        if (domainProvided)
        {
            for (int index = 0; index < providedDomainSize; ++index)
                domain.add(providedDomain.get(index));
        }

        if (domainProvided) {

            for (int i = 0; i < providedDomainSize; i++) {
                final String key = ObjectConverter.toString(providedDomain.get(i));

                WaterfallDatum wd = repo.getByKey(key);

                OrdinalCoordinateScaleDatum d = new OrdinalCoordinateScaleDatum(key);
                d.push(wd);

                originalDomain.add(d);
            }
        }
        else {
            for (int i = 0; i < repo.renderData.size(); i++) {
                WaterfallDatum datum = (WaterfallDatum) repo.renderData.get(i);

                final String key = ObjectConverter.toString(datum.key());

                if (!domainProvided)
                    domain.add(key);        
                    
                OrdinalCoordinateScaleDatum d = new OrdinalCoordinateScaleDatum(key);
                d.push(datum);

                originalDomain.add(d);
            }
        }

        return OrdinalCoordinateScale.create(domain, originalDomain);
    }

    /**
     * Uses the y slot domain, or one computed from the data when the slot has none. Example: [-20,
     * 50] spans zero, so drawBarAtZero is true; [10, 50] makes it true only when includeZero is
     * on.
     */
    private CoordinateScaleImpl makeDependentScale() {
        List<Object> domain = dataSet.slot("y").entry().domain();

        if (domain == null)
            domain = waterfallRepo.calculateValueDomainFromData();

        drawBarAtZero = ObjectConverter.toDouble(domain.get(0)) <= 0 && ObjectConverter.toDouble(domain.get(1)) >= 0 || getBooleanProperty("axis.y.scale.includeZero");

        return LinearCoordinateScale.create(domain);
    }

    /**
     * Node layout for the chart. The selectors used above depend on it: "defs" for the clip,
     * ".content" for clipping, "rect.background.elements" and "g.elements" for the bars.
     */
    @Override
    protected String[] getGroupStructure() {
        return new String[] {
                "defs",
                "g.vizlibrary vizlibrary-waterfall",
                "(",
                "rect.background chart",
                "g.chart",
                "(",
                "g.content",
                "(",
                "rect.background elements",
                "g.gridlines",
                "(",
                "g.grid left", "g.grid bottom",
                ")",
                "g.elements",
                ")",
                "g.axes",
                "(",
                "g.axes-layout",
                "g.axisTransform left",
                "g.axisTransform bottom",
                ")",
                "g.axis-callout",
                ")",
                "g.legends",
                "(",
                "g.legends-layout",
                "g.legend",
                ")",
                ")"};
    }
}
