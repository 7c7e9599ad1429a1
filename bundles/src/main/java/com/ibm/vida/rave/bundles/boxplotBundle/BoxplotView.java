/*
 * Draws a boxplot chart and wires its interactions. setup builds the boxplot component and binds
 * highlight, unhighlight, toggle-select and deselect-all actions to mouse and touch events. draw
 * works in stages gated by updateType, where lower values redo more work: at 0 it recomputes the
 * boxplot data, at 1 or lower it rebuilds scales, axes and layout, at every level it restyles and
 * renders the elements, and at 2 or lower it restores saved domains and reconfigures zoom. The
 * scales, saved domains and data in fields carry over between draws, and setup must run before
 * draw because draw uses the component that setup creates.
 */
package com.ibm.vida.rave.bundles.boxplotBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.BoxplotComponentImpl;
import com.ibm.vida.rave.bundles.components.ChartLayoutComponentImpl;
import com.ibm.vida.rave.bundles.components.ComponentConfiguration;
import com.ibm.vida.rave.bundles.data.BoxplotDataUtilities;
import com.ibm.vida.rave.bundles.data.BoxplotDatum;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

public class BoxplotView extends BundleView {

    /**
     * Per-box data rebuilt only when updateType is 0 and handed to the component, so later partial
     * updates reuse it.
     */
    private ArrayEx<BoxplotDatum> _boxplotData;
    private CoordinateScaleImpl _xScale;
    /**
     * Copy of the x domain taken after padding, zero inclusion and nice rounding; the zoom stage
     * writes it back when zoom covers x.
     */
    private List<Object> _xDomain;
    private CoordinateScaleImpl _yScale;
    /**
     * Copy of the y domain taken after min and max are applied; it is restored the same way when
     * zoom covers y.
     */
    private List<Object> _yDomain;
    private BoxplotComponentImpl _boxplotComponent;

    /**
     * Dataset and slot names plus the property keys read when styling the component in draw.
     */
    @InlineStringConstant
    private static final String DATASET_DATA = "data";
    @InlineStringConstant
    private static final String DATASLOT_X = "x";
    @InlineStringConstant
    private static final String DATASLOT_Y = "y";
    @InlineStringConstant
    private static final String DATASLOT_COLOR = "color";
    @InlineStringConstant
    private static final String DATASLOT_KEY = "key";

    @InlineStringConstant
    private static final String BOXPLOT_SIZE_PROPERTY = "boxplot.size";
    @InlineStringConstant
    private static final String BOXPLOT_APPLYSIZE_PROPERTY = "boxplot.applysize";
    @InlineStringConstant
    private static final String BOXPLOT_STYLE_FILL = "boxplot.style.fill";
    @InlineStringConstant
    private static final String BOXPLOT_STYLE_STROKE = "boxplot.style.stroke";
    @InlineStringConstant
    private static final String BOXPLOT_STYLE_STROKEWIDTH = "boxplot.style.stroke-width";
    @InlineStringConstant
    private static final String BOXPLOT_WHISKER_STYLE_STROKE = "boxplot.whisker.style.stroke";
    @InlineStringConstant
    private static final String BOXPLOT_WHISKER_STYLE_STROKEWIDTH = "boxplot.whisker.style.stroke-width";
    @InlineStringConstant
    private static final String BOXPLOT_MEDIAN_STYLE_STROKE = "boxplot.median.style.stroke";
    @InlineStringConstant
    private static final String BOXPLOT_MEDIAN_STYLE_STROKEWIDTH = "boxplot.median.style.stroke-width";
    @InlineStringConstant
    private static final String BOXPLOT_MEAN_STYLE_STROKE = "boxplot.mean.style.stroke";
    @InlineStringConstant
    private static final String BOXPLOT_MEAN_STYLE_STROKEWIDTH = "boxplot.mean.style.stroke-width";
    @InlineStringConstant
    private static final String BOXPLOT_OUTLIER_STYLE_FILL = "boxplot.outlier.style.fill";
    @InlineStringConstant
    private static final String BOXPLOT_OUTLIER_STYLE_STROKE = "boxplot.outlier.style.stroke";
    @InlineStringConstant
    private static final String BOXPLOT_OUTLIER_STYLE_STROKEWIDTH = "boxplot.outlier.style.stroke-width";
    @InlineStringConstant
    private static final String BOXPLOT_EXTREMUM_STYLE_FILL = "boxplot.extremum.style.fill";
    @InlineStringConstant
    private static final String BOXPLOT_EXTREMUM_STYLE_STROKE = "boxplot.extremum.style.stroke";
    @InlineStringConstant
    private static final String BOXPLOT_EXTREMUM_STYLE_STROKEWIDTH = "boxplot.extremum.style.stroke-width";

    protected BoxplotView(BundleContext context) {
        super(context);
    }

    @Override
    public void setup() {
        super.setup();

        // Scales start as null, so getCoordinateScale returns null until a draw with updateType 1
        // or lower sets them.
        this._boxplotData = new ArrayEx<BoxplotDatum>();
        this._xScale = null;
        this._yScale = null;

        this._boxplotComponent = new BoxplotComponentImpl(context);

        // Final local so the anonymous action operations below can capture the component.
        final BoxplotComponentImpl component = this._boxplotComponent;
        BundleUtils.setupZoomAction(context);

        ActionImpl action = context.actions.action("highlight");
        // Highlight runs on mouseenter over chart element shapes; each operation casts its first
        // argument to a Selector.
        action.setBindFn(BundleUtils.bindAction(context, ".chart .element-shape", action, "mouseenter.default"));
        action.setOperation(new ActionOperation() {

            @Override
            public void call(Object... args) {
                component.highlight((Selector) args[0]);
            }
        });

        action = context.actions.action("unhighlight");
        action.setBindFn(BundleUtils.bindAction(context, ".chart .element-shape", action, "mouseout.default"));
        action.setOperation(new ActionOperation() {

            @Override
            public void call(Object... args) {
                component.unhighlight((Selector) args[0]);
            }
        });

        action = context.actions.action("toggleSelect");
        // Selection toggles on both click and touchstart, so touch devices get the same behaviour
        // as mouse clicks.
        action.setBindFn(BundleUtils.bindAction(context, ".chart .element-shape", action, "click.default",
                "touchstart.default"));
        action.setOperation(new ActionOperation() {

            @Override
            public void call(Object... args) {
                component.toggleSelect((Selector) args[0]);
            }
        });

        action = context.actions.action("deselectAll");
        // Clicks or touches on the background, not on a shape, clear the whole selection.
        action.setBindFn(BundleUtils.bindAction(context, ".background", action, "click.default", "touchstart.default"));
        action.setOperation(new ActionOperation() {

            @Override
            public void call(Object... args) {
                component.deselectAll((Selector) args[0]);
            }
        });
    }

    @Override
    protected boolean isAxesManagerRequired() {
        return true;
    }

    public AsyncDrawOperation draw() {
        // When nothing needs updating, only the render callbacks are replayed on the existing
        // .boxplot-element nodes and the axes, and no redraw happens.
        if (isUpdateNothing()) {
            if (context.getRenderCallback() != null) {
                _chart.selectAll(".boxplot-element").call(context.getRenderCallback(), "elements");
                _axes.executeRenderCallbacks();
            }
            return null;
        }

        preDraw("g.vizlibrary-boxplot");

        if (context.getPrerenderCallback() != null) {
            _chart.call(context.getPrerenderCallback());
        }

        // Nothing is drawn unless the data model is valid
        if (!validateDataModel("g.element-group", "g.grid", "g.axis")) {
            return null;
        }

        // Captured so the zoom callback below can reach this view's fields.
        final BoxplotView self = this;

        String effect = getStringProperty("effect.name");
        int duration = getEffectDuration(effect);

        DataSet dataSet = dataModel.dataset(DATASET_DATA);

        ArrayEx<Object> data = ObjectConverter.listToArray((List) dataSet.data());
        DataSlotEntry xEntry = dataSet.slot(DATASLOT_X).entry();
        DataSlotEntry yEntry = dataSet.slot(DATASLOT_Y).entry();
        DataSlotEntry colorEntry = dataSet.slot(DATASLOT_COLOR).entry();
        DataSlotEntry keyEntry = dataSet.slot(DATASLOT_KEY).entry();

        // With no color field bound but a y field present, the color slot takes the y label.
        if (colorEntry ==
                null && yEntry !=
                null) {
            dataSet.slot(DATASLOT_COLOR).overrideLabel(yEntry.label());
        }

        // The data scale only groups values for makeData; it clusters on x and color whenever a
        // color field is bound, whatever data.handling says.
        if (updateType == 0) {
            CoordinateScaleImpl dataScale;
            if (colorEntry !=
                    null) {
                dataScale = ScaleManager.makeClusteredScale(data, new ArrayEx<DataSlotEntry>(xEntry, colorEntry));
            } else {
                dataScale = ScaleManager.makeCoordinateScale(data, xEntry);
            }

            // True only when color is bound and data.handling is exactly "Clustered"; any other
            // value, or no color field, gives false.
            boolean isClustered = (colorEntry !=
                    null && "Clustered".equals(getStringProperty("data.handling")));
            // Maps the data scale into the unit range 0 to 1 before makeData uses it.
            if (dataScale !=
                    null)
                dataScale.range(0.0, 1.0, null, null);

            _boxplotData = BoxplotDataUtilities.makeData((List<Object>) dataSet.data(), dataScale, isClustered,
                    accessorOf(xEntry), accessorOf(yEntry), accessorOf(colorEntry));

            _boxplotComponent.data(_boxplotData);
        }

        // The palette is rebound to the color slot on every draw, including partial updates.
        Palette colorPalette = getPalette();
        colorPalette.setData(dataSet, DATASLOT_COLOR);
        colorPalette.setNullColor(getStringProperty("color.null"));

        boolean showLegend = this.isShowLegend();
        String legendPosition = getLegendPosition();

        // The legend animates unless the effect is "none", using the same duration as the axes and
        // elements.
        _legends.visible(showLegend).position(legendPosition).transition(!"none".equals(effect), duration)
                .setPreExecute(context.getPreExecute())
                .selector(0, context.node.selectAll("g.legend")).palette(0, colorPalette)
                .title(0, context.getDataSlotLabel("legend.title", colorEntry))
                .titleFill(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill")))
                .titleFontSize(0,
                        ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize")))
                .titleFontFamily(0,
                        ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily")))
                .setDataSlot(0, colorEntry);

        if (updateType <= 1) {

            // Update the scales
            boolean isClustered = (colorEntry !=
                    null && "Clustered".equals(getStringProperty("data.handling")));
            // Unlike the data scale above, the display x scale clusters on color only when
            // isClustered is true.
            if (isClustered) {
                this._xScale = ScaleManager.makeClusteredScale(data,
                        new ArrayEx<DataSlotEntry>(xEntry, colorEntry));
            } else {
                this._xScale = ScaleManager.makeCoordinateScale(data, xEntry);
            }

            boolean isLogarithmic = this.getBooleanProperty("axis.y.scale.log");
            _yScale = isLogarithmic ? ScaleManager.makeLogCoordinateScale(data, yEntry)
                    : ScaleManager.makeCoordinateScale(data, yEntry);

            if (this._xScale !=
                    null) {
                this._xScale.expandZeroExtent(false);
                // Pads x by half a box width so the outermost boxes stay inside the plot;
                // getBoxplotSize reads the _xScale assigned just above.
                this._xScale.expandPixels(getBoxplotSize() / 2.0, false);
                if (this.getBooleanProperty("axis.x.scale.includeZero")) {
                    this._xScale.includeZero();
                }
                if (this.getBooleanProperty("axis.x.scale.nice")) {
                    this._xScale.nice();
                }
                // Saved before layout sets pixel ranges, so the zoom stage can later return to
                // this domain.
                _xDomain = this._xScale.scale().copy().domain();
            }

            if (_yScale !=
                    null) {
                _yScale.expandZeroExtent(false);
                _yScale.expandPixels(7, true);
                if (this.getBooleanProperty("axis.y.scale.includeZero")) {
                    this._yScale.includeZero();
                }
                if (this.getBooleanProperty("axis.y.scale.nice")) {
                    this._yScale.nice();
                }
                // Explicit min and max are applied after nice, so user bounds win over rounded
                // ones.
                _yScale.setMinValue(this.getProperty("axis.y.scale.min"));
                _yScale.setMaxValue(this.getProperty("axis.y.scale.max"));
                _yDomain = this._yScale.scale().copy().domain();
            }

            // Axis index 0 carries the x scale and index 2 the y scale; the same indices are used
            // for slots and tick formatters.
            this._axes.visible(true).pixAlign(true).duration(duration).transpose(false)
                    .scale(0, _xScale).scale(2, _yScale).setDataSlot(0, xEntry)
                    .setDataSlot(2, yEntry).useDefaultSelectors().useDefaultX1Properties(true)
                    .useDefaultY1Properties(true).setTickFormatter(0, xEntry)
                    .setTickFormatter(2, yEntry);

            // Configure and Layout the chart components
            prepareLayoutComponent();
            prepareLayoutSizables(this._layoutComponent, false, true, true, false, showLegend);

            // Determine values for the axis and legend
            boolean isLegendLeftOrRight = ("left".equals(legendPosition) || "right".equals(legendPosition));
            // With the legend at left or right, the legend is pre-laid out before the axes;
            // otherwise the axes go first. The boolean passed to both matches this choice.
            if (isLegendLeftOrRight) {
                _legends.preLayout(_layoutComponent, false);
                _axes.preLayout(_layoutComponent, false, 0.1, 0, 0, 0.1, 0.05, 0);
            } else {
                _axes.preLayout(_layoutComponent, true, 0.1, 0, 0, 0.1, 0.05, 0);
                _legends.preLayout(_layoutComponent, true);
            }

            // Layout must run after both preLayout calls and before the axes read bounds from it,
            // since elementRect and legendRect come from this layout.
            _layoutComponent.layout();
            _axes.useBoundsFromLayout(_layoutComponent).setScaleRanges(0.1, 0, 0);

            if (_yScale !=
                    null && this.getBooleanProperty("axis.y.scale.nice")) {
                // check if interval is set, otherwise compute number of ticks
                if (context.getPropertyValue("axis.y.scale.tickInterval") == null) {
                    // Pick a number of ticks based on the axis length
                    List<?> range = _yScale.scale().range();
                    // Tick count is min(10, round(axis pixel length / LINEAR_TICK_GAP)); for
                    // example, a 300-pixel axis with a gap of 50 gives 6 ticks, and an 800-pixel
                    // one gives 16, capped to 10.
                    double extent = Math.abs(ObjectConverter.toDouble(range.get(range.size() - 1))
                            - ObjectConverter.toDouble(range.get(0)));
                    this._yScale.nice(Long.valueOf(
                            Math.min(10L, Math.round(extent / AbstractView.LINEAR_TICK_GAP.doubleValue()))));
                    // Min and max are applied again because the second nice call may have rounded
                    // them away; the domain is then saved again and the scale passed to the axes
                    // again.
                    this._yScale.setMinValue(this.getProperty("axis.y.scale.min"));
                    this._yScale.setMaxValue(this.getProperty("axis.y.scale.max"));
                    this._yDomain = this._yScale.scale().copy().domain();
                    _axes.scale(2, this._yScale);
                }
            }

            _legends.rectangle(this._layoutComponent.legendRect());

            // Zoom is reset because the scales it was built on were just replaced.
            resetZoom();
        }

        setBackgroundProperties(this._layoutComponent.elementRect(), duration);

        // Clips .content to the element rectangle outset by 0, 7, 0 and 1, and places the clip
        // definition under defs.
        this._clip.clipRect(ChartLayoutComponentImpl.outsetRect(this._layoutComponent.elementRect(), 0, 7, 0, 1))
                .applyTo(context.node.select(".content")).run((Selection) context.node.select("defs"));

        // These axis settings are applied again on every draw, so they hold even when the scale
        // and layout stage was skipped.
        this._axes.visible(true).duration(duration).useDefaultSelectors().useDefaultX1Properties(true)
                .useDefaultY1Properties(true).setTickFormatter(0, xEntry)
                .setTickFormatter(2, yEntry);

        this._axes.draw();
        this._legends.draw();

        ((BoxplotComponentImpl) ((BoxplotComponentImpl) this._boxplotComponent.xScale(_xScale).yScale(_yScale)
                .key(originalDatumAccessor(accessorOf(keyEntry))))
                .yAccessor(originalDatumAccessor(accessorOf(yEntry))).colorPalette(colorPalette)
                .colorAccessor(accessorOf(colorEntry)).effect(effect).duration(duration)
                .setRenderCallback(context.getRenderCallback())).boxplotSize(this.getBoxplotSize())
                .boxStyle(getStringPropertyEmptyAsNull(BOXPLOT_STYLE_FILL),
                        getStringPropertyEmptyAsNull(BOXPLOT_STYLE_STROKE),
                        context.convertCSSSizeToPixels(getStringProperty(BOXPLOT_STYLE_STROKEWIDTH)))
                .whiskerStyle(getStringPropertyEmptyAsNull(BOXPLOT_WHISKER_STYLE_STROKE),
                        context.convertCSSSizeToPixels(getStringProperty(BOXPLOT_WHISKER_STYLE_STROKEWIDTH)))
                .meanStyle(getStringPropertyEmptyAsNull(BOXPLOT_MEAN_STYLE_STROKE),
                        context.convertCSSSizeToPixels(getStringProperty(BOXPLOT_MEAN_STYLE_STROKEWIDTH)))
                .medianStyle(getStringPropertyEmptyAsNull(BOXPLOT_MEDIAN_STYLE_STROKE),
                        context.convertCSSSizeToPixels(getStringProperty(BOXPLOT_MEDIAN_STYLE_STROKEWIDTH)))
                .outlierStyle(getStringPropertyEmptyAsNull(BOXPLOT_OUTLIER_STYLE_FILL),
                        getStringPropertyEmptyAsNull(BOXPLOT_OUTLIER_STYLE_STROKE),
                        context.convertCSSSizeToPixels(getStringProperty(BOXPLOT_OUTLIER_STYLE_STROKEWIDTH)))
                .extremeStyle(getStringPropertyEmptyAsNull(BOXPLOT_EXTREMUM_STYLE_FILL),
                        getStringPropertyEmptyAsNull(BOXPLOT_EXTREMUM_STYLE_STROKE),
                        context.convertCSSSizeToPixels(getStringProperty(BOXPLOT_EXTREMUM_STYLE_STROKEWIDTH)));

        // The chain above hands the component the scales, key and y accessors wrapped by
        // originalDatumAccessor, the palette, the effect and the style properties, with stroke
        // widths converted from CSS sizes to pixels. The component then renders into g.elements.
        context.node.selectAll("g.elements").call(_boxplotComponent);

        if (updateType <= 2) {
            String zoomOp = getStringProperty("zoom");

            // Writes back the saved unzoomed domains for each axis that the zoom property covers,
            // so zoom starts from the full domain.
            if (_xScale !=
                    null && ("all".equals(zoomOp) || "x".equals(zoomOp))) {
                _xScale.scale().domain(_xDomain);
            }

            if (_yScale !=
                    null && ("all".equals(zoomOp) || "y".equals(zoomOp))) {
                _yScale.scale().domain(_yDomain);
            }

            // The zoom behaviour comes from the zoom action created by setupZoomAction in setup.
            Zoom zoom = (Zoom) context.actions.action("zoom").get("zoom");
            ComponentConfiguration.configureZoom((Selection) this._chart, zoom, _xScale, _yScale, null, null, null,
                    this._layoutComponent.elementRect(), _zoomP, _zoomS, zoomOp, new RunFunction<SceneNode>() {

                        @Override
                        public Object run(SceneNode node, Object... args) {
                            // On each zoom step the box size is recomputed, because it can depend
                            // on the x scale width, and then the elements and axes are redrawn.
                            self._boxplotComponent.boxplotSize(self.getBoxplotSize());
                            self.context.node.selectAll("g.elements").call(self._boxplotComponent);
                            self._axes.redraw(false);
                            return self._chart;
                        }
                    });
        }

        resetUpdate();

        if (context.getPostrenderCallback() != null) {
            this._chart.call(context.getPostrenderCallback());
        }
        return null;
    }

    /**
     * Only "ROLE_X1" and "ROLE_Y1" map to scales; any other role, or any role before the first
     * full draw, returns null.
     */
    public CoordinateScale getCoordinateScale(String role) {

        if ("ROLE_X1".equals(role)) {
            return _xScale;
        }

        if ("ROLE_Y1".equals(role)) {
            return _yScale;
        }

        return null;

    }

    /**
     * For a non-continuous x scale with boxplot.applysize off, the size is the band width minus 8,
     * so a 60-pixel band gives 52. Otherwise boxplot.size is converted to pixels against the
     * element rectangle's width, with 10 passed as the third argument and also returned if the
     * conversion yields null.
     */
    private double getBoxplotSize() {
        if (this._xScale !=
                null && !this._xScale.isContinuous() && !this.getBooleanProperty(BOXPLOT_APPLYSIZE_PROPERTY)) {
            return this._xScale.width() - 8;
        } else {
            Double v = CSSConverter.convertCSSSizeToPixelNumber(getStringProperty(BOXPLOT_SIZE_PROPERTY),
                    _layoutComponent.elementRect().width, (double) 10);
            return v !=
                    null ? v.doubleValue() : 10;
        }
    }

    @Override
    protected String[] getGroupStructure() {
        // Each "(" opens the children of the entry before it and ")" closes them, so g.chart holds
        // g.content and g.axes. The selectors that draw uses, such as defs, .content, g.elements
        // and g.legend, must exist in this structure.
        return new String[] { "defs", "g.vizlibrary vizlibrary-boxplot", "(", "rect.background chart", "g.chart", "(",
                "g.content", "(", "rect.background elements", "g.gridlines", "(", "g.grid left", "g.grid bottom", ")",
                "g.elements", ")", "g.axes", "(", "g.axes-layout", "g.axisTransform left", "g.axisTransform bottom",
                ")", ")", "g.legends", "(", "g.legends-layout", "g.legend", ")", ")" };
    }
}
