/*
 * Draws a combined chart with columns and a line (optionally with point markers) over one shared
 * independent axis, with up to two dependent axes and a legend for each series. setup builds the
 * line and point components, and each draw call then reads the data sets, rebuilds the interval
 * and line data when the update type requires it, and lays out the scales, axes and legends. It
 * then configures and renders the column, line and point components. Zoom handling and a delayed
 * label-collision pass run after rendering. The scale fields, the data lists and the label-timer
 * counters carry state from one draw to the next, and the zoom and timer callbacks read them
 * later.
 */
package com.ibm.vida.rave.bundles.compositeBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.components.AlignAxisTicksComponent;
import com.ibm.vida.rave.bundles.components.ChartLayoutComponentImpl;
import com.ibm.vida.rave.bundles.components.ComponentConfiguration;
import com.ibm.vida.rave.bundles.components.IntervalComponentImpl;
import com.ibm.vida.rave.bundles.components.IntervalDataUtilities;
import com.ibm.vida.rave.bundles.components.LabelCollisionComponentImpl;
import com.ibm.vida.rave.bundles.components.LineComponentImpl;
import com.ibm.vida.rave.bundles.components.PointComponentImpl;
import com.ibm.vida.rave.bundles.data.LineDataUtilities;
import com.ibm.vida.rave.bundles.data.PointDataUtilities;
import com.ibm.vida.rave.bundles.views.AbstractColumnView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.ClusteredCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.LinearCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.LogCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.OrdinalCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.OrdinalCoordinateScaleDatum;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.framework.internal.TimeCoordinateScale;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * Column bars come from the inherited interval component and sit in the content1 layer, under the
 * axes; lines and points sit in content2, above them. The column and line series each get their
 * own palette, dependent scale and legend.
 */
public final class CompositeView extends AbstractColumnView {

    /**
     * Draws one path per LineDatum, reading each datum's points list. It is created in setup and
     * reconfigured on every draw.
     */
    private LineComponentImpl _lineComponent;

    /**
     * Draws the markers and their labels from PointDatum x/y values. It is also called from the
     * zoom callback, where its default size is recomputed before each redraw.
     */
    private PointComponentImpl _pointComponent;
    //true if transpose option is set
    private boolean _transpose;

    //The ordered list of intervals to draw the column bars
    private ArrayEx<IntervalDataUtilities.IntervalData> _intervalData;

    //The list of arrays of points for each line being drawn
    private ArrayEx<LineDataUtilities.LineDatum> _lineData;

    //The list of points to draw as markers for each line to be drawn
    private List<PointDataUtilities.PointDatum> _pointData;

    //The list of points to draw as NPNPoints
    private List<PointDataUtilities.PointDatum> _pointNPNData;

    //Utility for creating drawing and reporting on x axis position
    CoordinateScaleImpl _independentScale;

    //Utility for creating drawing and reporting on first y axis position (left)
    CoordinateScaleImpl _intervalDependentScale;

    //Utility for creating drawing and reporting on second y axis position (right)
    CoordinateScaleImpl _lineDependentScale;

    //timer used to redraw axes and labels after zooming ends
    private Object zoomendedTimer;

    /**
     * Palette accessor for the column series: it reads the colour already stored on each
     * IntervalData, so the palette never touches the raw rows.
     */
    SingleValueFunction<Object,Object> _columnColorAccessor;
    
    // valued to store independent scale domain for reset
    private AbstractScale<?, ?> indepScale;
    // valued to store intervalDependent scale domain for reset
    private AbstractScale<?, ?> intervalScale;
    // valued to store lineDependent scale domain for reset
    private AbstractScale<?, ?> lineScale;

    /**
     * Base pixel padding added to the marker-derived line padding in updateScales. Because it is
     * zero, the padding comes only from the marker size.
     */
    private static final double SCALE_PADDING = 0;

    /**
     * Shared between the delayed label timer and the zoom callbacks, which call it on the chart.
     * stopLabelCollisions sets its resolution to "none", and the timer callback sets it back to
     * "Drop Labels".
     */
    protected LabelCollisionComponentImpl _labelCollisionComponent;

    /**
     * True from the moment a label-collision timer is scheduled until a callback runs the
     * collisions to completion. While it is true, stopLabelCollisions counts one more timer to
     * skip.
     */
    private boolean _pendingLabelTimer;

    //Counts the pending label collision timers to skip, since more than one timer
    //can be scheduled. Each skipped timer decrements it; at 0 the label collisions run.
    private int _cancelLabelTimers;

    /**
     * Index of the column legend in the legend manager. Together with LEGEND_LINE_INDEX it
     * accounts for the two legends reported by getLegendCount.
     */
    private static final int LEGEND_COLUMN_INDEX = 0;

    private static final int LEGEND_LINE_INDEX = 1;
    
    @InlineStringConstant
    private static final String DATASET_COLUMNDATA = "column";

    @InlineStringConstant
    private static final String DATASET_LINEDATA = "line";

    @InlineStringConstant
    private static final String DATASLOT_GROUP = "color";

    @InlineStringConstant
    private static final String DATASLOT_KEY = "key";

    @InlineStringConstant
    private static final String ELEMENT_SHAPE_CLASSES = "element-shape";

    // property for display point with the line   
    @InlineStringConstant
    private static final String LINE_WITH_POINTS_SYMBOL = "lineWithPoints.symbol";

    @InlineStringConstant
    private static final String LINE_OR_POINTS_DISPLAY = "lineWithPoints.display";

    @InlineStringConstant
    private static final String LINE_DISPLAY = "line";
    
    //display's only points
    @InlineStringConstant
    private static final String POINTS_DISPLAY = "points";

    @InlineStringConstant
    private static final String LINE_WITH_POINTS_DISPLAY = "line_points";
        
    @InlineStringConstant
    private static final String COLUMN_BORDER_WIDTH = "column.border.width";

    @InlineStringConstant
    private static final String COLUMN_BORDER_COLOR = "column.border.color";

    // property for display labels with the column
    private static final String COLUMN_LABEL_DISPLAY = "column.label.display";

    @InlineStringConstant
    private static final String LINE_WITH_POINTS_SIZE_MIN = "lineWithPoints.size.min";

    @InlineStringConstant
    private static final String LINE_WITH_POINTS_SIZE_MAX = "lineWithPoints.size.max";

    @InlineStringConstant
    private static final String COLOR_PALLETTE_COLUMN = "color.palette.column";

    @InlineStringConstant
    private static final String COLOR_PALLETTE_LINE = "color.palette.line";

    @InlineStringConstant
    public static final String USE_SINGLE_AXIS = "useSingleAxis";

    @InlineStringConstant
    private static final String AXIS_LINE_COLUMN_SWAP = "swapLineColumn";

    @InlineStringConstant
    public static final String GRID_ALIGN_DEPENDENT_AXES = "alignAxes";
    
    //lineWithPoints.interpolate is for interpolation type of the line 
    @InlineStringConstant
    private static final String LINE_INTERPOLATE_PROPERTY = "lineWithPoints.interpolate";

    //showMissingAsGap decides whether missing values leave a gap in the line
    @InlineStringConstant
    private static final String LINE_MISSING_AS_GAP_PROPERTY = "lineWithPoints.showMissingAsGap";

    @InlineStringConstant
    private static final String LEGEND_LINE_DISPLAY = "legend.line.display";

    @InlineStringConstant
    private static final String LEGEND_LINE_TITLE = "legend.line.title";

    @InlineStringConstant
    private static final String LEGEND_LINE_TITLESTYLE_FONT = "legend.line.titlestyle.font";

    @InlineStringConstant
    private static final String LEGEND_LINE_ENTRYSTYLE_FONT = "legend.line.entrystyle.font";

    @InlineStringConstant
    private static final String LEGEND_LINE_TITLESTYLE_FILL = "legend.line.titlestyle.fill";

    @InlineStringConstant
    private static final String LEGEND_LINE_TITLESTYLE_FONTSIZE = "legend.line.titlestyle.fontsize";

    @InlineStringConstant
    private static final String LEGEND_LINE_TITLESTYLE_FONTFAMILY = "legend.line.titlestyle.fontfamily";

    @InlineStringConstant
    private static final String LEGEND_COLUMN_DISPLAY = "legend.column.display";

    @InlineStringConstant
    private static final String LEGEND_COLUMN_TITLE = "legend.column.title";

    @InlineStringConstant
    private static final String LEGEND_COLUMN_TITLESTYLE_FONT = "legend.column.titlestyle.font";

    @InlineStringConstant
    private static final String LEGEND_COLUMN_ENTRYSTYLE_FONT = "legend.column.entrystyle.font";

    @InlineStringConstant
    private static final String LEGEND_COLUMN_TITLESTYLE_FILL = "legend.column.titlestyle.fill";

    @InlineStringConstant
    private static final String LEGEND_COLUMN_TITLESTYLE_FONTSIZE = "legend.column.titlestyle.fontsize";

    @InlineStringConstant
    private static final String LEGEND_COLUMN_TITLESTYLE_FONTFAMILY = "legend.column.titlestyle.fontfamily";

    @InlineStringConstant
    private static final String LINE_WITH_POINTS_LABEL_DISPLAY = "lineWithPoints.label.display";

    // contrast
    @InlineStringConstant
    private static final String LINE_WITH_POINTS_LABEL_CONTRAST_COLOR = "lineWithPoints.label.contrastColor";

    // shadow
    @InlineStringConstant
    private static final String LINE_WITH_POINTS_LABEL_SHADOW = "lineWithPoints.label.shadow";

    // font
    @InlineStringConstant
    private static final String LINE_WITH_POINTS_LABEL_FONT = "lineWithPoints.label.font";

    // type
    @InlineStringConstant
    private static final String LINE_WITH_POINTS_LABEL_TYPE = "lineWithPoints.label.type";

    /**
     * Descriptor id of a data model in which both series come from a single "composite" data set,
     * with separate "yLine" and "colorLine" slots for the line.
     */
    private static final Object DATAMODEL_SIMPLE = "simple";

    private static final String DATASET_COMPOSITE = "composite";

    /**
     * Starts with the "column" data set id. draw switches it to "composite" when the data model is
     * the simple one.
     */
    protected CompositeView(BundleContext context) {
        super(context);
        datasetId = DATASET_COLUMNDATA;
        // Casts to IntervalData, so this accessor only works on the interval list produced by
        // makeData, not on raw rows.
        _columnColorAccessor = new SingleValueFunction<Object,Object>() {
            public Object getValue(final Object obj) {

                IntervalDataUtilities.IntervalData data = (IntervalDataUtilities.IntervalData) obj;
                return data.color;
            }
        };
    }

    /**
     * Two legends: column at index 0 and line at index 1.
     */
    protected int getLegendCount() {
        return 2;
    }

    protected boolean isAxesManagerRequired() {
        return true;
    }

    /**
     * Must run before draw, because draw configures _lineComponent, _pointComponent and
     * _labelCollisionComponent without creating them.
     */
    public void setup() {
        super.setup();
        // Resets the label-timer bookkeeping, so that a repeated setup does not skip a timer that
        // belonged to an earlier setup.
        _pendingLabelTimer = false;
        _cancelLabelTimers = 0;

        _labelCollisionComponent = new LabelCollisionComponentImpl();

        // Binds the default actions to every element-shape under the chart, which covers column,
        // line and point shapes alike.
        BundleUtils.setupDefaultActions(context, ".chart ." + ELEMENT_SHAPE_CLASSES, null);
        //Component for creating the line plot
        _lineComponent = new LineComponentImpl(context.instanceId() + "line");

        // Each line path takes its vertices from LineDatum.points, and its group (used for colour)
        // from the shared line group accessor.
        _lineComponent.pointsAccessor(new SingleValueFunction<Object, Object>() {
            public Object getValue(final Object obj) {
                return ((LineDataUtilities.LineDatum)obj).points;
            }
        }).groupAccessor(LineDataUtilities.GROUP_ACCESSOR);

        // The instance id suffix keeps the ids of the point and line components apart within one
        // chart instance.
        _pointComponent = new PointComponentImpl(context.instanceId() + "point");
        _pointComponent.independentAccessor(PointDataUtilities.X_ACCESSOR).dependentAccessor(PointDataUtilities.Y_ACCESSOR);
    }

    // This method renders the composite view by layout legend and axes,
    //  and invoke necessory function to draw chart, axis,rect elements of 
    //  both Column/Line bundle based on dataSlotEntries. 
    public AsyncDrawOperation draw() {
        // When nothing changed, only the render callbacks run again on the existing column and
        // point shapes and the axes, and nothing is redrawn.
        if (isUpdateNothing()) {
            if (context.getRenderCallback() != null) {
                _chart.selectAll("g.element-column").selectAll(".element-shape").call(context.getRenderCallback(), "elements");
                _chart.selectAll("g.element-point").selectAll(".element-shape").call(context.getRenderCallback(), "elements");
                _axes.executeRenderCallbacks();
            }
            return null;
        }
        // Prepares the root group for this chart type before anything is validated or read.
        preDraw("g.vizlibrary-composite");

        dataModel = context.dataModel();

        // With the simple data model, both series live in one "composite" data set. Otherwise the
        // columns use "column" and the line uses "line".
        if (dataModel.getDescriptor().id().equals(DATAMODEL_SIMPLE)) {
            datasetId = DATASET_COMPOSITE;
        } else {
            datasetId = DATASET_COLUMNDATA;
        }

        // Stops drawing when the data model does not validate; the selectors name the groups the
        // validator may clear.
        if (!validateDataModel("g.element-group", "g.grid", "g.axis")) {
            return null;
        }

        if (context.getPrerenderCallback() != null) {
            _chart.call(context.getPrerenderCallback());
        }

        // Must run on every draw, because the border style captured for unhighlight and deselect
        // comes from the current column border properties.
        setActionsWithBorder(); //bind the highlight, unhighlight and deselect actions

        //Stop a timer from running the label collision on a replot
        stopLabelCollisions();

        // In the simple model both variables refer to the same data set, and only the slot names
        // used for the line differ.
        DataSet columnDataSet, lineDataSet;

        if (dataModel.getDescriptor().id().equals(DATAMODEL_SIMPLE)) {
            columnDataSet = dataModel.dataset(DATASET_COMPOSITE); //"composite"
            lineDataSet = dataModel.dataset(DATASET_COMPOSITE);
        } else {
            columnDataSet = dataModel.dataset(datasetId); //"column"
            lineDataSet = dataModel.dataset(DATASET_LINEDATA); //"line"
        }

        // When the column and line x slots differ in type, everything drawn so far is removed and
        // the legends are hidden. Drawing then continues with the new data.
        if (!compatibleDomains(columnDataSet, lineDataSet)) {
            //Data set shapes are not compatible wipe it all out
            _chart.selectAll("g.element-group").selectAll("*").remove();
            _chart.selectAll("g.element-label-group").selectAll("*").remove();
            _chart.selectAll("g.grid").selectAll("*").remove();
            _chart.selectAll("g.axis").selectAll("*").remove();
            _legends.visible(false).draw();
        }

        //Default effect currently
        String effect = getStringProperty("effect.name");
        // The duration derived from the effect name drives legend transitions, layout, the
        // staggered delay and the label timer.
        int duration = getEffectDuration(effect);

        _transpose = getBooleanProperty("transpose"); //true or false
        //obtaining dataslot entries
        ArrayEx<Object> columnData = ObjectConverter.listToArray((List) columnDataSet.data());
        ArrayEx<Object> lineModelData = ObjectConverter.listToArray((List) lineDataSet.data());
        // The two legend visibility flags are read separately, so either legend can be shown
        // without the other.
        boolean useLineLegend = getBooleanProperty(LEGEND_LINE_DISPLAY); //true or false
        boolean useColumnLegend = getBooleanProperty(LEGEND_COLUMN_DISPLAY);
        String legendPosition = getLegendPosition(); //based on legend position and legend display.

        //column dataslot entries
        DataSlotEntry columnXDataSlotEntry = columnDataSet.slot("x").entry();
        DataSlotEntry columnYDataSlotEntry = columnDataSet.slot("y").entry();
        DataSlotEntry columnColorDataSlotEntry = columnDataSet.slot(DATASLOT_GROUP).entry();

        // With no colour slot, the colour slot label falls back to the y label, so the legend
        // still has a title.
        if (columnColorDataSlotEntry == null && columnYDataSlotEntry != null) {
            columnDataSet.slot(DATASLOT_GROUP).overrideLabel(columnYDataSlotEntry.label());
        }

        //line dataslot entries
        DataSlotEntry lineXDataSlotEntry = lineDataSet.slot("x").entry();
        // The simple model names the line slots "yLine" and "colorLine" so they do not clash with
        // the column "y" and "color" slots in the same data set.
        String lineYSlotName = "y";
        String lineColorSlotName = DATASLOT_GROUP;
        if (dataModel.getDescriptor().id().equals(DATAMODEL_SIMPLE)) {
            lineYSlotName = lineYSlotName + "Line";
            lineColorSlotName = lineColorSlotName + "Line";
        }
        DataSlotEntry lineYDataSlotEntry = lineDataSet.slot(lineYSlotName).entry();
        DataSlotEntry lineColorDataSlotEntry = lineDataSet.slot(lineColorSlotName).entry();
        DataSlotEntry lineKeyDataSlotEntry = lineDataSet.slot(DATASLOT_KEY).entry();

        // Same title fallback for the line legend, applied to whichever colour slot name is in
        // use.
        if (lineColorDataSlotEntry == null && lineYDataSlotEntry != null) {
            lineDataSet.slot(lineColorSlotName).overrideLabel(lineYDataSlotEntry.label());
        }

        // Interval and line data are rebuilt only for a full update (0). Other update types reuse
        // the lists from the previous draw.
        if (updateType == 0) { //updatetype==0 this condition is for single render to avoid generating data again			
            _intervalData = makeData(dataModel, columnData);
            _lineData = LineDataUtilities.buildLines(lineModelData, accessorOf(lineXDataSlotEntry), domainCheckerOf(lineModelData, lineXDataSlotEntry), accessorOf(lineYDataSlotEntry), accessorOf(lineColorDataSlotEntry));

            // A full data rebuild also clears any selection, since the old shapes may no longer
            // match the new data.
            if (context.actions.action("deselectAll").autoBind()) {
                context.actions.action("deselectAll").call(context.node.selectAll(".element-shape"));
            }
        }

        //Utility for storing the place each color is used
        Palette columnColorPalette = getPalette(COLOR_PALLETTE_COLUMN);
        // The column palette is filled from the colour slot but reads colours through
        // _columnColorAccessor, that is, from the interval objects.
        columnColorPalette.setData(columnDataSet, DATASLOT_GROUP);
        columnColorPalette.setAccessor(_columnColorAccessor);
        columnColorPalette.setNullColor(getStringProperty("color.null"));

        // The swap flag exchanges which dependent scale sits on the primary and secondary axis. It
        // is used for axis layout, zoom mapping and axis assignment.
        boolean swap = getBooleanProperty(AXIS_LINE_COLUMN_SWAP);
        Palette lineColorPalette = getPalette(COLOR_PALLETTE_LINE);
        lineColorPalette.setData(lineDataSet, lineColorSlotName);
        lineColorPalette.setAccessor(LineDataUtilities.GROUP_ACCESSOR);

        // "line_points" sets both drawPoints and drawLine; "points" sets only drawPoints; "line"
        // sets only drawLine; any other value sets neither.
        String drawLineOrPoints = getStringProperty(LINE_OR_POINTS_DISPLAY); //gives selected line_points from line,points,line_points
        boolean drawPoints = LINE_WITH_POINTS_DISPLAY.equals(drawLineOrPoints) || POINTS_DISPLAY.equals(drawLineOrPoints); //true for linepoint and just points
        boolean drawLine = LINE_WITH_POINTS_DISPLAY.equals(drawLineOrPoints) || LINE_DISPLAY.equals(drawLineOrPoints); //true for linepoint and just line

        // Legends are configured before layout so that _legends.anyVisible() is current when
        // doLayout sizes the legend area.
        configureLegends(effect, duration, useLineLegend, useColumnLegend, legendPosition, columnColorDataSlotEntry, lineColorDataSlotEntry, columnColorPalette, lineColorPalette, drawPoints);

        // Scales, axes and legend rectangles are recomputed only for update types 0 and 1. Higher
        // types reuse the existing scales and layout.
        if (updateType <= 1) {
            doLayout(columnDataSet, lineDataSet, duration, lineModelData, columnXDataSlotEntry, columnYDataSlotEntry, lineXDataSlotEntry, lineYDataSlotEntry, swap);
        }

        ((IntervalComponentImpl) ((IntervalComponentImpl) _intervalComponent //
        .dependent1Accessor(getDependent1Accessor(_intervalDependentScale)).data(_intervalData.toArray()).key(originalDatumAccessor(accessorOf(columnDataSet.slot(DATASLOT_KEY).entry()))).independentScale(_independentScale).dependentScale(_intervalDependentScale).transpose(_transpose)
                //
                .colorPalette(columnColorPalette).delay(delayFunction(duration, _independentScale)).setPreExecute(context.getPreExecute()))
                //
                .setRenderCallback(context.getRenderCallback())) //
                .borderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("column.borderWidth"))) //
                .borderColor(ObjectConverter.asString(context.getPropertyValue("column.borderColor"))) //
                .bounds(_layoutComponent.elementRect());
        // Column labels are configured after the interval component holds its data and scales,
        // because the label spill-over below is measured from this configuration.
        configureDataLabels(columnDataSet, columnColorDataSlotEntry);

        //Resort by the indepScale, if requested
        if (updateType == 0 && _independentScale != null && getBooleanProperty("sortX")) {
            LineDataUtilities.sortLines(_lineData, _independentScale);
        }

        // The marker list and the filtered NPN list are derived only from freshly built or freshly
        // sorted lines.
        if (updateType == 0) {
            //Generate the data points for the markers and NPNPoints (Filtered Point list)
            _pointData = LineDataUtilities.getLineWithPoints(_lineData);
            _pointNPNData = LineDataUtilities.getNPNPoints(_lineData);
        }

        // Clearing the line data when lines are hidden lets the component remove paths left over
        // from an earlier draw.
        if (drawLine) {
            _lineComponent.data(_lineData.toArray());
        } else {
            _lineComponent.data(null);
        }
        // Also decides, further down, whether NPN points are drawn when neither markers nor labels
        // are shown.
        boolean showMissingAsGap = getBooleanProperty(LINE_MISSING_AS_GAP_PROPERTY);

        ((LineComponentImpl) ((LineComponentImpl) _lineComponent //
        .key(originalDatumAccessor(accessorOf(lineKeyDataSlotEntry))).independentScale(_independentScale).dependentScale(_lineDependentScale).transpose(_transpose)
                //
                .colorPalette(lineColorPalette).effect(effect).showMissingAsGap(showMissingAsGap) //Gap in the line when data is missing
                .setPreExecute(context.getPreExecute())) //
                .setRenderCallback(context.getRenderCallback())) //
                .interpolate(getStringProperty(LINE_INTERPOLATE_PROPERTY)); //Interpolation type of the line

        //The default is to not show points.  Note if we filter the points out, then we won't 
        //Be able to show a marker for all of the line points, however for disconnected lines
        //we still need to split the lines so use the NPN points (Filtered list) 
        if (drawPoints || isShowLineWithPointLabels()) {
            //Show the points considered in the line calculation obtained based on above condition, it considers all the points whether the point is connected or not
            _pointComponent.data(_pointData.toArray());
        } else {
            // Without markers or labels, the NPN points are still drawn when gaps are shown (with
            // no symbol, since drawPoints is false). Otherwise the point layer is cleared.
            _pointComponent.data(showMissingAsGap ? _pointNPNData.toArray() : null);
        }

        //Configure LineWithPoints Labels
        configureLineDataLabels(lineDataSet);

        //Point color comes from Line colors
        Palette pointsColorPalette = getPalette(COLOR_PALLETTE_LINE);
        pointsColorPalette.setData(lineDataSet, lineColorSlotName);
        pointsColorPalette.setAccessor(originalDatumAccessor(accessorOf(lineColorDataSlotEntry)));

        ((PointComponentImpl) ((PointComponentImpl) _pointComponent //
        .key(originalDatumAccessor(accessorOf(lineKeyDataSlotEntry))).bounds(_layoutComponent.elementRect()).independentScale(_independentScale).dependentScale(_lineDependentScale)
                //
                .colorPalette(pointsColorPalette).labelContrast(getBooleanProperty(LINE_WITH_POINTS_LABEL_CONTRAST_COLOR)).labelShadow(getBooleanProperty(LINE_WITH_POINTS_LABEL_SHADOW))
                //
                .transpose(_transpose).effect(effect).setPreExecute(context.getPreExecute())) //
                .setRenderCallback(context.getRenderCallback())) //
                .defaultSize(getOptimizedMarkerSize()) //
                .symbol(drawPoints ? getStringProperty(LINE_WITH_POINTS_SYMBOL) : null) //
                .itemOverlap(false);

        // Labels can extend past the plot edge, so auto-computed dependent domains are stretched
        // by the measured overflow in pixels.
        if (isShowColumnLabels() || isShowLineWithPointLabels()) {
            double columnLabelSpillOver = 0;
            double pointLabelSpillOver = 0;

            //Only auto computed domains are extended
            if (!columnYDataSlotEntry.explicit()) {
                columnLabelSpillOver = _intervalComponent.calculateLabelSpillOver(_chart.select("g.element-column .element-label-group"));
            }
            if (!lineYDataSlotEntry.explicit()) {
                pointLabelSpillOver = _pointComponent.calculateLabelSpillOver(_chart.select("g.elements2 .element-label-group"));
            }
            // Alignment requires that neither y slot is explicit. In that case, as with a single
            // axis, both scales get the same expansion so their ticks stay in step.
            boolean useAxisAlignment = getBooleanProperty(GRID_ALIGN_DEPENDENT_AXES) && !columnYDataSlotEntry.explicit() && !lineYDataSlotEntry.explicit(); //both axes must NOT be explicit
            boolean useSingleAxis = getBooleanProperty(USE_SINGLE_AXIS);
            // Independent axes expand separately. For example, a column overflow of 12 and a point
            // overflow of 0 expand only the column scale, by 12 pixels.
            if (!useAxisAlignment && !useSingleAxis) {
                if (columnLabelSpillOver > 0) {
                    _intervalDependentScale.expandPixels(columnLabelSpillOver, true);
                }
                if (pointLabelSpillOver > 0) {
                    _lineDependentScale.expandPixels(pointLabelSpillOver, true);
                }
            } else {
                // Shared expansion uses the larger overflow: with 12 for columns and 8 for points,
                // both scales grow by 12 pixels.
                double labelSpillOver = Math.max(columnLabelSpillOver, pointLabelSpillOver);
                _intervalDependentScale.expandPixels(labelSpillOver, true);
                _lineDependentScale.expandPixels(labelSpillOver, true);
            }
        }

        // Plot-area rectangle from the layout, used for both clips, the background rect, the zoom
        // region and the label collision bounds.
        RectStruct elementRect = _layoutComponent.elementRect();

        // Columns are clipped exactly to the plot area.
        _clip.clipRect(elementRect) //
        .applyTo(_chart.select(".content1")).run((Selection) context.node.select("defs"));

        //The clip of the second layer is padded by the marker size so that
        //markers on the edge of the chart are not cut off
        double markerPadding = Math.ceil(Math.max(0, 2 + Math.sqrt(getOptimizedMarkerSize())));
        // Points are clipped to the plot area outset along the dependent direction only. With a
        // marker size of 16, the padding is ceil(2 + 4) = 6 pixels.
        _clip.clipRect(ChartLayoutComponentImpl.outsetRect(elementRect, //
                0, //
                _transpose ? 0 : markerPadding, //
                _transpose ? markerPadding : 0, //
                1)) //
        .applyTo(_chart.select(".content2")).run((Selection) context.node.select("defs"));

        // Sizes the plot background rectangle to the element area; clicks on .background trigger
        // deselectAll.
        _chart.select("rect.background.elements") //
        .attr("x", elementRect.x) //
        .attr("y", elementRect.y) //
        .attr("width", elementRect.width) //
        .attr("height", elementRect.height);

        // Legends get the rectangle reserved for them by the layout component.
        _legends.rectangle(_layoutComponent.legendRect());

        setBackgroundProperties(elementRect, duration);

        // Elements are drawn before the axes and legends, and after every scale expansion above,
        // so the shapes use the final scales.
        drawLinesAndPoints(duration);

        drawAxes(duration, columnXDataSlotEntry, columnYDataSlotEntry, lineYDataSlotEntry);

        _legends.draw();

        // Zoom is configured after drawing, so that the zoom redraw callback calls components that
        // already hold their data.
        handleZoom(elementRect, swap);

        // The label-collision delay matches the element transitions, including the staggered delay
        // when one applies.
        runLabelCollisions(_chart, elementRect, duration, delayFunction(duration, _independentScale));

        // Clears the pending update type, so the next draw starts from no update.
        resetUpdate();

        // keep the bundle shape classes around for formatting
        _chart.selectAll(".element-shape").classed("bundle-shape", true);
        // The bundle-shape class is added to element shapes and legend shapes alike, so both can
        // be styled together.
        _chart.selectAll(".legendShape").classed("bundle-shape", true);

        // The post-render callback sees the chart only after legends, axes, zoom and label
        // scheduling are all done.
        if (context.getPostrenderCallback() != null) {
            _chart.call(context.getPostrenderCallback());
        }

        return null;
    }
    
    /*  handle zooming by resetting the domain, show labels when zoom on the chart , hides them when start panning and 
        draw labels when zoom or panning is stopped.
    */
    private void handleZoom(RectStruct elementRect, boolean swap) {
        // The zoom property selects which axes are reset and zoomable: "all", "x", "y" or "y2".
        final String ops = getStringProperty("zoom");
        //Reset domain
        if (_independentScale != null && (ops.equals("all") || ops.equals("x"))) { //Reset indepdent if zooming on x
            // Each zoomable scale gets back the domain saved at layout time (indepScale,
            // intervalScale or lineScale), so a redraw starts from the full domain.
            _independentScale.scale().domain(indepScale.domain());
        }
        if (_intervalDependentScale != null && (ops.equals("all") || ops.equals("y"))) { //Reset independentDep if zooming on y
            _intervalDependentScale.scale().domain(intervalScale.domain());
        }
        if (_lineDependentScale != null && (ops.equals("all") || ops.equals("y2"))) { //Reset dependent (line) if zooming on y2
            _lineDependentScale.scale().domain(lineScale.domain());
        }
        //Handle transpose SWAP here
        CoordinateScaleImpl xScale = _transpose ? (swap ? _lineDependentScale : _intervalDependentScale) : _independentScale;
        CoordinateScaleImpl x2Scale = _transpose ? (swap ? _intervalDependentScale : _lineDependentScale) : null; // second axis only happens with transpose
        CoordinateScaleImpl yScale = _transpose ? _independentScale : (swap ? _lineDependentScale : _intervalDependentScale);
        CoordinateScaleImpl y2Scale = _transpose ? null : (swap ? _intervalDependentScale : _lineDependentScale); // second axis only happens without transpose
        // The anonymous callbacks need this view's fields, whose names would otherwise clash with
        // the callback parameter named context.
        final CompositeView self = this;
        // The Zoom object from the "zoom" action is shared: configureZoom installs it, and the
        // zoomend listener is attached to the same instance.
        Zoom zoom = (Zoom) context.actions.action("zoom").get("zoom");
        
        // The callback runs on each zoom step: it redraws columns, lines and points (with the
        // marker size recomputed for the new zoom scale), then the axes and the label collisions.
        ComponentConfiguration.configureZoom((Selection) _chart, zoom, xScale, yScale, x2Scale, y2Scale, null, elementRect, _zoomP, _zoomS, convertZoomOps(swap), new RunFunction<SceneNode>() {
            @Override
            public Object run(SceneNode context, Object... args) {
                self._chart.selectAll("g.element-column").call(self._intervalComponent);
                self._chart.selectAll("g.element-line").call(self._lineComponent);
                if (self._pointComponent != null) {
                    self._pointComponent.defaultSize(self.getOptimizedMarkerSize());
                    self._chart.selectAll("g.element-point").call(self._pointComponent);
                }
                self._axes.redraw(true);
                self._chart.call(self._labelCollisionComponent);
                return self._chart;
            }
        });

        // After the zoom ends, a debounced timer redraws the axes in their final state and re-runs
        // the label collisions.
        zoom.on("zoomend.hideLabels", new RunFunction<SceneNode>() {
            @Override
            public Object run(SceneNode context, Object... args) {
                // Runs only when the axes hide something during pan or zoom. A pending timer is
                // cleared first, so several zoom ends within 300 ms produce one redraw.
                if (self._axes.hideAnyPanZoom()) {
                    if (self.zoomendedTimer != null) {
                        EventQueue.clearTimeout(self.zoomendedTimer);
                    }
                    // Clearing zoomendedTimer at the start of the callback marks it as no longer
                    // pending for the next zoomend.
                    self.zoomendedTimer = EventQueue.setTimeout(new com.ibm.vida.rave.core.util.Runnable() {
                        public void run() {
                            self.zoomendedTimer = null;
                            self._axes.redraw(false);
                            self._chart.call(self._labelCollisionComponent);
                        }
                    }, 300);
                }
                return null;
            }
        });

    }

    /**
     * Marker area grows with the room each category has on the independent axis and is clamped
     * between the min and max size properties.
     */
    private double getOptimizedMarkerSize() {
        double minMarkerSize = getCSSSizeToPixelNumber(LINE_WITH_POINTS_SIZE_MIN);
        double maxMarkerSize = getCSSSizeToPixelNumber(LINE_WITH_POINTS_SIZE_MAX);

        // Reads the independent scale without a null check, so callers assume makeIndependentScale
        // returned a scale.
        @SuppressWarnings("unchecked")
        AbstractScale<?,Object> xScale = (AbstractScale<?,Object>) _independentScale.scale();
        // A range with fewer than two values has no width, so the smaller of the two size bounds
        // is returned.
        List<Object> range = xScale.range();
        if (range.size() > 1) {
            range = xScale.getRangeExtent().getValue();
            // The scale width is the distance from the first to the last value of the range
            // extent.
            double scaleWidth = ObjectConverter.toDouble(range.get(range.size() - 1)) - ObjectConverter.toDouble(range.get(0));

            Zoom zoom = (Zoom) context.actions.action("zoom").get("zoom");
            double zoomFactor = zoom.scale();
            // Example: width 600, zoom 1 and a domain of 10 values give an item width of 60, so
            // the marker size is (60/2)^2 = 900, then clamped to [min, max].
            double itemWidth = (scaleWidth * zoomFactor) / xScale.domain().size(); //xScale.domain() is list size
            return Math.min(Math.max(Math.pow(itemWidth / 2d, 2d), minMarkerSize), maxMarkerSize);

        }
        // Taking min(min, max) keeps the fallback within both bounds even when the min property
        // exceeds the max.
        return Math.min(minMarkerSize, maxMarkerSize);

    }

    //To check label is enabled or not
    private boolean isShowLineWithPointLabels() {
        return getBooleanProperty(LINE_WITH_POINTS_LABEL_DISPLAY);
    }

    //To check column labels are enabled or not
    private boolean isShowColumnLabels() {
        return getBooleanProperty(COLUMN_LABEL_DISPLAY);
    }

    /**
     * Repeats the tick formatter and scale settings from doLayout, so formatting and the secondary
     * axis stay current on draws that skip layout.
     */
    private void drawAxes(int duration, DataSlotEntry columnXDataSlotEntry, DataSlotEntry columnYDataSlotEntry, DataSlotEntry lineYDataSlotEntry) {

        // With "Stacked100" data handling, the column axis ticks are shown as whole percentages.
        boolean stacked100 = "Stacked100".equals(getStringProperty("data.handling"));

        boolean useSingleAxis = getBooleanProperty(USE_SINGLE_AXIS);

        // Index 0 is the independent axis, 2 the column axis and 3 the line axis. Passing null for
        // 3 under a single axis leaves only one dependent axis.
        _axes.visible(true) //
        .duration(duration) //
        .useDefaultSelectors() //
        .useDefaultX1Properties(true) //
        .useDefaultY1Properties(true) //
        .useDefaultY2Properties(true) //
        .setTickFormatterList(0, new ArrayEx<DataSlotEntry>(columnXDataSlotEntry, columnYDataSlotEntry), "none", null) //
        .setTickFormatterList(2, new ArrayEx<DataSlotEntry>(columnYDataSlotEntry), stacked100 ? "percent" : "none", stacked100 ? percentFormat(0) : null) //
        .setTickFormatter(3, lineYDataSlotEntry) //
        .scale(2, _intervalDependentScale) //
        .scale(3, useSingleAxis ? null : _lineDependentScale); //

        _axes.draw();
    }

    /**
     * Builds the three scales, assigns them to the axes, runs the layout, then fits the scale
     * ranges to the layout bounds. The domains saved for zoom reset are copied at the end.
     */
    private void doLayout(DataSet columnDataSet, DataSet lineDataSet, int duration, ArrayEx<Object> lineModelData, DataSlotEntry columnXDataSlotEntry, DataSlotEntry columnYDataSlotEntry, DataSlotEntry lineXDataSlotEntry, DataSlotEntry lineYDataSlotEntry, boolean swap) {

        // Returns null when either x slot is empty. Everything after this, up to
        // getOptimizedMarkerSize, checks the independent scale for null.
        _independentScale = makeIndependentScale(columnDataSet, lineDataSet);
        _intervalDependentScale = makeIntervalDependentScale(columnDataSet.slot("y").entry(), _intervalData);

        // A single axis makes the column and line scales one object covering both domains.
        boolean useSingleAxis = getBooleanProperty(USE_SINGLE_AXIS);

        // The line scale is logarithmic when the y2 log property is set, or, under a single axis,
        // when the y log property is set.
        if ((useSingleAxis && getBooleanProperty("axis.y.scale.log")) || getBooleanProperty("axis.y2.scale.log")) {
            _lineDependentScale = ScaleManager.makeLogCoordinateScale(lineModelData, lineYDataSlotEntry);
        } else {
            _lineDependentScale = ScaleManager.makeCoordinateScale(lineModelData, lineYDataSlotEntry);
        }

        // Passed to the column tick formatter so stacked-100 columns read as percentages.
        boolean stacked100 = "Stacked100".equals(getStringProperty("data.handling"));

        // Merges the two domains. Column [-10, 30] and line [0, 50] give [-10, 50], and one new
        // scale of that domain replaces both.
        if (useSingleAxis) {
            List<?> lineDomain = _lineDependentScale.scale().domain();
            List<?> columnDomain = _intervalDependentScale.scale().domain();
            double domainMin = Math.min(ObjectConverter.toDouble(lineDomain.get(0)), ObjectConverter.toDouble(columnDomain.get(0)));
            double domainMax = Math.max(ObjectConverter.toDouble(lineDomain.get(1)), ObjectConverter.toDouble(columnDomain.get(1)));

            if (getBooleanProperty("axis.y.scale.log")) {
                _intervalDependentScale = LogCoordinateScale.create(new ArrayEx<Object>(domainMin, domainMax));
            } else {
                _intervalDependentScale = LinearCoordinateScale.create(new ArrayEx<Object>(domainMin, domainMax));
            }
            // The same object, so the later nice, expand and min/max calls on either field act on
            // the shared scale.
            _lineDependentScale = _intervalDependentScale;
        }

        // Padding, zero inclusion, nice and explicit min/max are applied before the axes are
        // assigned the scales.
        updateScales(columnYDataSlotEntry, lineYDataSlotEntry, swap);

        // swapY is set when exactly one of swap and transpose is true, so transposing reverses the
        // swap on the y side.
        _axes.visible(true) //
        .pixAlign(true) //
        .duration(duration) //
        .transpose(_transpose) //
        .swapY(swap ^ _transpose) //
        .scale(0, _independentScale) //
        .scale(2, _intervalDependentScale) //
        .scale(3, useSingleAxis ? null : _lineDependentScale) //
        .setDataSlot(0, new ArrayEx<DataSlotEntry>(columnXDataSlotEntry, lineXDataSlotEntry)) //
        .setDataSlot(2, columnYDataSlotEntry) //
        .setDataSlot(3, lineYDataSlotEntry) //
        .useDefaultSelectors() //
        .useDefaultX1Properties(true) //
        .useDefaultY1Properties(true) //
        .useDefaultY2Properties(true)

        .setTickFormatterList(2, new ArrayEx<DataSlotEntry>(columnYDataSlotEntry), stacked100 ? "percent" : "none", stacked100 ? percentFormat(0) : null) //
        .setTickFormatter(3, lineYDataSlotEntry) //
        .setTickFormatterList(0, new ArrayEx<DataSlotEntry>(columnXDataSlotEntry, columnYDataSlotEntry), "none", null); //

        // Layout must be prepared before the sizables are registered and pre-laid-out.
        prepareLayoutComponent();

        // The secondary axis takes space only when a separate line axis exists, and the legend
        // only when any legend is visible.
        prepareLayoutSizables(_layoutComponent, false, true, true, !useSingleAxis, (_legends.anyVisible()));

        // The order of pre-layout depends on the legend side: for left or right legends, the
        // legends are pre-laid-out before the axes, and otherwise after them.
        String legendPosition = _layoutComponent.legendPosition();
        boolean isLegendLeftOrRight = "left".equals(legendPosition) || "right".equals(legendPosition);
        if (isLegendLeftOrRight) {
            _legends.preLayout(_layoutComponent, false);
            _axes.preLayout(_layoutComponent, false, 0.1, 0.05, 0, 0.1, 0, 0);
        } else {
            _axes.preLayout(_layoutComponent, true, 0.1, 0.05, 0, 0.1, 0, 0);
            _legends.preLayout(_layoutComponent, true);
        }

        // Computes the element, axis and legend rectangles from the registered sizables.
        _layoutComponent.layout();

        _legends.position(legendPosition);
        
        // Sets scale pixel ranges from the layout bounds, so the range-based tick count below uses
        // the final axis length.
        _axes.useBoundsFromLayout(_layoutComponent).setIndependentScaleRanges(0.1, 0.05, 0).setDependentScaleRanges(0.1, 0, 0);

        // Nicing is repeated here with a tick count derived from the laid-out range, unless a
        // fixed tick interval is set.
        if (_intervalDependentScale != null) {
            if (getBooleanProperty("axis.y.scale.nice") && context.getPropertyValue("axis.y.scale.tickInterval") == null) {
                List<?> range = _intervalDependentScale.scale().range();
                double extent = Math.abs(ObjectConverter.toDouble(range.get(range.size() - 1)) - ObjectConverter.toDouble(range.get(0)));
                // The tick count is the range length over LINEAR_TICK_GAP, rounded and capped at
                // 10. The explicit min/max are then reapplied so nicing does not override them.
                _intervalDependentScale.nice(Math.min(10, Math.round(extent / AbstractView.LINEAR_TICK_GAP.doubleValue())));
                _intervalDependentScale.setMinValue(getProperty("axis.y.scale.min"));
                _intervalDependentScale.setMaxValue(getProperty("axis.y.scale.max"));

            }
            // Saved for handleZoom, which restores this domain on every draw before configuring
            // zoom.
            intervalScale = _intervalDependentScale.scale().copy(); // for zoom reset
        }

        if (_lineDependentScale != null) {
            if (getBooleanProperty("axis.y2.scale.nice") && context.getPropertyValue("axis.y2.scale.tickInterval") == null) {
                List<?> range = _lineDependentScale.scale().range();
                double extent = Math.abs(ObjectConverter.toDouble(range.get(range.size() - 1)) - ObjectConverter.toDouble(range.get(0)));
                _lineDependentScale.nice(Math.min(10, Math.round(extent / AbstractView.LINEAR_TICK_GAP.doubleValue())));
                _lineDependentScale.setMinValue(getProperty("axis.y2.scale.min"));
                _lineDependentScale.setMaxValue(getProperty("axis.y2.scale.max"));
            }
            // Under a single axis this copies the same shared scale as intervalScale.
            lineScale = _lineDependentScale.scale().copy();
        }
    }

    /**
     * Adds pixel padding and the property-driven domain adjustments to each existing scale, then
     * optionally aligns the two dependent scales.
     */
    private void updateScales(DataSlotEntry columnYDataSlotEntry, DataSlotEntry lineYDataSlotEntry, boolean swap) {

        // Always zero here, so column padding adds no pixels, and shared padding reduces to the
        // line padding.
        double intervalPadding = 0;

        // Column width and half-column padding apply only to the independent scale.
        if (_independentScale != null) {
            double csize = getCSSSizeToPixelNumber("column.size"); //based on column size
            _independentScale.setWidth(csize);
            _independentScale.applyWidth(getBooleanProperty("column.applysize"));

            // pad by half a column so the outer columns fit
            _independentScale.expandZeroExtent(false);
            // Half a column plus one pixel on each end: a column size of 20 pixels expands the
            // scale by 11 pixels, so edge columns are not cut.
            _independentScale.expandPixels(csize / 2 + 1, false);

            if (getBooleanProperty("axis.x.scale.nice")) {
                _independentScale.nice();
            }

            if (getBooleanProperty("axis.x.scale.includeZero")) {
                _independentScale.includeZero();
            }
            // Saved after nicing and zero inclusion, so a zoom reset returns to this adjusted
            // domain.
            indepScale = _independentScale.scale().copy(); // for zoom reset
        }

        if (_intervalDependentScale != null) {
            if (getBooleanProperty("axis.y.scale.includeZero")) {
                _intervalDependentScale.includeZero();
            }
            // Widens a zero-width domain, such as all values equal, so the scale can still map
            // values.
            _intervalDependentScale.expandZeroExtent(true); //add padding value if the domain is having zero value 			
            if (getBooleanProperty("axis.y.scale.nice")) {
                _intervalDependentScale.nice(); //rounds the first and last domain values
            }
            // Explicit min/max properties are applied after nicing, so they take precedence over
            // the niced ends.
            _intervalDependentScale.setMinValue(getProperty("axis.y.scale.min"));

            _intervalDependentScale.setMaxValue(getProperty("axis.y.scale.max"));

        }

        // The same steps for the line scale, driven by the y2 properties.
        if (_lineDependentScale != null) {
            if (getBooleanProperty("axis.y2.scale.includeZero")) {
                // true /false, whether include the zero in the domain
                _lineDependentScale.includeZero();
            }
            _lineDependentScale.expandZeroExtent(true);

            if (getBooleanProperty("axis.y2.scale.nice")) {
                _lineDependentScale.nice();
            }

            _lineDependentScale.setMinValue(getProperty("axis.y2.scale.min"));

            _lineDependentScale.setMaxValue(getProperty("axis.y2.scale.max"));

        }
        //if more space needed then padding have to increased
        boolean isLineOnly = LINE_DISPLAY.equals(getStringProperty(LINE_OR_POINTS_DISPLAY));
        // Lines without markers need no padding. Otherwise the padding is 2 + sqrt(marker size): a
        // marker size of 16 gives 6 pixels.
        double linePadding = isLineOnly ? 0 : SCALE_PADDING + Math.max(0, 2 + Math.sqrt(getOptimizedMarkerSize()));

        boolean columnDomainExplicit = columnYDataSlotEntry.explicit();
        boolean lineDomainExplicit = lineYDataSlotEntry.explicit();
        // Here alignment needs only one auto-computed domain; AlignAxisTicksComponent receives the
        // explicit flags for both.
        boolean useAxisAlignment = getBooleanProperty(GRID_ALIGN_DEPENDENT_AXES) && (!columnDomainExplicit || !lineDomainExplicit);

        if (_intervalDependentScale != null && _lineDependentScale != null && useAxisAlignment) {
            AlignAxisTicksComponent.alignAxisScales(_intervalDependentScale, _lineDependentScale, columnDomainExplicit, lineDomainExplicit);
        }

        // When both domains round to the same integer bounds, or when alignment is on, both scales
        // get the same padding so the tick positions match.
        if (isSameDomain() || useAxisAlignment) {
            // when domains are same it is hard to differentiate the max range of two axis,
            // so we expand the axis to give some pixels for these axis
            if (columnDomainExplicit || lineDomainExplicit) {
                // do nothing
            } else {
                // The same padding for both scales is needed: different expansion would shift one
                // axis against the other.
                double padding = Math.max(linePadding, intervalPadding);
                _intervalDependentScale.expandPixels(padding, true);
                _lineDependentScale.expandPixels(padding, true);
            }
        } else {
            //Padding value added for elements to look better when the domain is not explicit.
            if (_intervalDependentScale != null && !columnDomainExplicit) {
                // Separate padding applies only to auto-computed domains, so explicit domains keep
                // their exact bounds.
                _intervalDependentScale.expandPixels(intervalPadding, true);
            }

            if (_lineDependentScale != null && !lineDomainExplicit) {
                _lineDependentScale.expandPixels(linePadding, true);
            }
        }
    }

    /**
     * Compares the two dependent domains after widening them to integer bounds: [0.2, 9.5] becomes
     * [0, 10], which equals a line domain of [0, 10], so the result is true.
     */
    private boolean isSameDomain() {
        if (_intervalDependentScale != null && _lineDependentScale != null) { // only meaningful if both are there.
            List<?> y1Domain = _intervalDependentScale.scale().domain();

            double y1Min = Math.floor(ObjectConverter.toDouble(y1Domain.get(0)));
            double y1Max = Math.ceil(ObjectConverter.toDouble(y1Domain.get(1)));

            List<?> y2Domain = _lineDependentScale.scale().domain();

            double y2Min = Math.floor(ObjectConverter.toDouble(y2Domain.get(0)));
            double y2Max = Math.ceil(ObjectConverter.toDouble(y2Domain.get(1)));

            // Written with < and > on both sides, so the two values are "different" only when
            // neither is less than or greater than the other fails.
            boolean minDifferent = ((y1Min < y2Min) || (y1Min > y2Min));
            boolean maxDifferent = ((y1Max < y2Max) || (y1Max > y2Max));

            // Returns false when only one dependent scale exists.
            return minDifferent || maxDifferent ? false : true;
        }
        return false;
    }

    /**
     * Draws columns, lines and points through their components, with a transition on each group
     * when a duration is set.
     */
    private void drawLinesAndPoints(int duration) {
        Selection<?> columnSelection = (Selection) _chart.selectAll("g.element-column");
        Selection<?> lineSelection = (Selection) _chart.selectAll("g.element-line");
        Selection<?> pointSelection = (Selection) _chart.selectAll("g.element-point");

        // Scales are reassigned here because label spill-over and alignment may have replaced or
        // expanded them after the components were configured.
        _lineComponent.dependentScale(_lineDependentScale);
        _intervalComponent.dependentScale(_intervalDependentScale);

        // A zero duration draws immediately; a positive one animates every element group under the
        // same transition name.
        if (duration > 0) {
            columnSelection = (Selection) columnSelection.transition("transition").duration(duration);
            lineSelection = (Selection) lineSelection.transition("transition").duration(duration);
            pointSelection = (Selection) pointSelection.transition("transition").duration(duration);
        }
        // Columns are drawn first, then lines, then points, matching the order of the scene
        // layers.
        columnSelection.call(_intervalComponent);
        lineSelection.call(_lineComponent);
        pointSelection.call(_pointComponent);
    }

    /**
     * Applies fonts, titles, palettes, shapes and slots for both legends. Font properties are
     * applied only when they are set.
     */
    private void configureLegends(String effect, int duration, boolean useLineLegend, boolean useColumnLegend, String legendPosition, DataSlotEntry columnColorDataSlotEntry, DataSlotEntry lineColorDataSlotEntry, Palette columnColorPalette, Palette lineColorPalette, boolean drawPoints) {

        String lineTitleString = ObjectConverter.asString(context.getPropertyValue(LEGEND_LINE_TITLESTYLE_FONT));
        if (lineTitleString != null) {
            _legends.titleFont(LEGEND_LINE_INDEX, lineTitleString);
        }
        String lineEntryString = ObjectConverter.asString(context.getPropertyValue(LEGEND_LINE_ENTRYSTYLE_FONT));
        if (lineEntryString != null) {
            _legends.entryFont(LEGEND_LINE_INDEX, lineEntryString);
        }
        String columnTitleString = ObjectConverter.asString(context.getPropertyValue(LEGEND_COLUMN_TITLESTYLE_FONT));
        if (columnTitleString != null) {
            _legends.titleFont(LEGEND_COLUMN_INDEX, columnTitleString);
        }
        String columnEntryString = ObjectConverter.asString(context.getPropertyValue(LEGEND_COLUMN_ENTRYSTYLE_FONT));
        if (columnEntryString != null) {
            _legends.entryFont(LEGEND_COLUMN_INDEX, columnEntryString);
        }

        // Line legend shapes follow the marker symbol when points are drawn, and otherwise use a
        // line symbol; column entries are always squares.
        _legends //
        .position(legendPosition) //
        .transition(//
                !"none".equals(effect), //
                duration).setPreExecute(context.getPreExecute()) // preExecute
                //LINE
                .visible(LEGEND_LINE_INDEX, useLineLegend) //
                .selector(LEGEND_LINE_INDEX, context.node.selectAll("g.legend.line"))//
                .palette(LEGEND_LINE_INDEX, lineColorPalette) //
                .shape(LEGEND_LINE_INDEX, (//
                        drawPoints ? //
                                getStringProperty(LINE_WITH_POINTS_SYMBOL) : //
                                "compositeViewLegendLineSymbol")) //
                .title(LEGEND_LINE_INDEX, context.getDataSlotLabel(LEGEND_LINE_TITLE, lineColorDataSlotEntry)) //
                .titleFill(LEGEND_LINE_INDEX, ObjectConverter.asString(context.getPropertyValue(LEGEND_LINE_TITLESTYLE_FILL))) //
                .titleFontSize(LEGEND_LINE_INDEX, ObjectConverter.asString(context.getPropertyValue(LEGEND_LINE_TITLESTYLE_FONTSIZE))) //
                .titleFontFamily(LEGEND_LINE_INDEX, ObjectConverter.asString(context.getPropertyValue(LEGEND_LINE_TITLESTYLE_FONTFAMILY))) //
                .setDataSlot(LEGEND_LINE_INDEX, lineColorDataSlotEntry)//
                //COLUMN
                .visible(LEGEND_COLUMN_INDEX, useColumnLegend) //
                .selector(LEGEND_COLUMN_INDEX, context.node.selectAll("g.legend.column")) //
                .palette(LEGEND_COLUMN_INDEX, columnColorPalette) //
                .shape(LEGEND_COLUMN_INDEX, "square")//
                .title(LEGEND_COLUMN_INDEX, context.getDataSlotLabel(LEGEND_COLUMN_TITLE, columnColorDataSlotEntry))//
                .titleFill(LEGEND_COLUMN_INDEX, ObjectConverter.asString(context.getPropertyValue(LEGEND_COLUMN_TITLESTYLE_FILL))) //
                .titleFontSize(LEGEND_COLUMN_INDEX, ObjectConverter.asString(context.getPropertyValue(LEGEND_COLUMN_TITLESTYLE_FONTSIZE))) //
                .titleFontFamily(LEGEND_COLUMN_INDEX, ObjectConverter.asString(context.getPropertyValue(LEGEND_COLUMN_TITLESTYLE_FONTFAMILY))) //
                .setDataSlot(LEGEND_COLUMN_INDEX, columnColorDataSlotEntry);
    }

    /**
     * Both x slots must have the same type to share one independent axis. A missing slot on either
     * side counts as compatible.
     */
    private boolean compatibleDomains(DataSet columnDataSet, DataSet lineDataSet) {
        DataSlotEntry columnDataSlotEntry = columnDataSet.slot("x").entry();
        DataSlotEntry lineDataSlotEntry = lineDataSet.slot("x").entry();

        // On a mismatch, error 101 is logged and false returned, and draw clears the chart before
        // continuing.
        if (columnDataSlotEntry != null && lineDataSlotEntry != null && !columnDataSlotEntry.type().equals(lineDataSlotEntry.type())) {
            Library.logError(101, "The column bundle X accessors must be the same type");
            return false;
        }
        return true;

    }

    /**
     * Builds one independent scale for both series. Ordinal for string or clustered x, linear for
     * numeric line x, and time otherwise.
     */
    private CoordinateScaleImpl makeIndependentScale(DataSet columnDataSet, DataSet lineDataSet) {
        ArrayEx<Object> columnData = ObjectConverter.listToArray((List) columnDataSet.data());
        ArrayEx<Object> lineData = ObjectConverter.listToArray((List) lineDataSet.data());
        DataSlotEntry columnXAccessor = columnDataSet.slot("x").entry();
        DataSlotEntry lineXAccessor = lineDataSet.slot("x").entry();

        // Returns null when either series has no x slot, and callers such as updateScales and
        // delayFunction skip their independent-scale work.
        if (columnXAccessor == null || lineXAccessor == null)
            return null;

        CoordinateScaleImpl result = null;

        // Make our individual scales
        CoordinateScaleImpl columnScale = ScaleManager.makeCoordinateScale(columnData, columnXAccessor);
        // These per-series scales supply the continuous domains merged in the non-ordinal branch.
        CoordinateScaleImpl lineScale = ScaleManager.makeCoordinateScale(lineData, lineXAccessor);
        
        // allows categorical comparsions for column and line data based 
        // on the string type.
        boolean isClustered = "Clustered".equals(getStringProperty("data.handling"));

        // Clustered data handling forces the ordinal path even for non-string x values.
        if (isClustered || "string".equals(columnXAccessor.type())) {
            // Combine the ordinal domains of the column and the line data
            ArrayEx<Object> intervalDomain = ObjectConverter.listToArray(ScaleManager.ordinalDomain(columnData, columnXAccessor));
            ArrayEx<Object> lineDomain = ObjectConverter.listToArray(ScaleManager.ordinalDomain(lineData, lineXAccessor));
            // uniqueValues keeps the first-seen order: column ["A","B"] and line ["B","C"] give
            // ["A","B","C"]. The map gives each value one datum.
            ArrayEx<Object> uniqueValues = new ArrayEx<Object>();
            ES6Map<Object, OrdinalCoordinateScaleDatum> originalDomainMap = ES6Map.create();
            // Null category values are skipped, so they get no axis position.
            if (intervalDomain != null) {
                for (Object v : intervalDomain) {
                    if (v != null) {
                        OrdinalCoordinateScaleDatum datum = originalDomainMap.get(v);
                        if (datum == null) {
                            uniqueValues.add(v);
                            datum = (OrdinalCoordinateScaleDatum) originalDomainMap.set(v, new OrdinalCoordinateScaleDatum(v));
                        }
                    }
                }
            }

            if (lineDomain != null) {
                for (Object v : lineDomain) {
                    if (v != null) {
                        OrdinalCoordinateScaleDatum datum = originalDomainMap.get(v);
                        if (datum == null) {
                            uniqueValues.add(v);
                            datum = (OrdinalCoordinateScaleDatum) originalDomainMap.set(v, new OrdinalCoordinateScaleDatum(v));
                        }
                    }
                }
            }

            // Each datum collects every column and line row whose x value matches its key, so a
            // category can refer back to its rows from both series.
            for (Object item : columnData) {
                Object key = columnXAccessor.getValue(item);
                OrdinalCoordinateScaleDatum datum = originalDomainMap.get(key);
                if (datum != null) {
                    datum.push(item);
                }
            }

            for (Object item : lineData) {
                Object key = lineXAccessor.getValue(item);
                OrdinalCoordinateScaleDatum datum = originalDomainMap.get(key);
                if (datum != null) {
                    datum.push(item);
                }
            }

            // Data in the same order as uniqueValues, so data and category positions line up.
            ArrayEx<OrdinalCoordinateScaleDatum> originalDomain = new ArrayEx<OrdinalCoordinateScaleDatum>();
            for (Object d : uniqueValues) {
                originalDomain.add(originalDomainMap.get(d));
            }

            // The clustered scale gets two levels, the combined x categories and the column colour
            // categories, so columns can sit side by side within each category.
            if (isClustered) {
                DataSlotEntry colorAccessor = columnDataSet.slot(DATASLOT_GROUP).entry();
                ArrayEx<List<Object>> domains = new ArrayEx<List<Object>>();
                domains.add(uniqueValues);
                domains.add(ScaleManager.ordinalDomain(columnData, colorAccessor));

                result = ClusteredCoordinateScale.create(domains, originalDomain);

            } else {
                result = OrdinalCoordinateScale.create(uniqueValues, originalDomain);
            }
        } else {
            // Create a combined domain from the column and line domains
            List<?> intervalDomain = columnScale.scale().domain();
            // The continuous case combines [min, max] of the two domains: column [0, 10] and line
            // [5, 20] give [0, 20].
            List<?> lineDomain = lineScale.scale().domain();
            // Null is returned only when the column domain is empty and no line domain exists.
            if (intervalDomain.size() == 0 && lineDomain == null) {
                return null;
            }

            ArrayEx<Object> domain;

            if (intervalDomain.size() == 0 && lineDomain != null) {
                domain = ObjectConverter.listToArray(lineDomain);
            } else if (lineDomain == null && intervalDomain.size() > 0) {
                domain = ObjectConverter.listToArray(intervalDomain);
            } else {
                // Find the domain over both the column and the line data
                domain = new ArrayEx<Object>( //
                        Rave.min(new ArrayEx<Object>(intervalDomain.get(0), lineDomain.get(0))), //
                        Rave.max(new ArrayEx<Object>(intervalDomain.get(1), lineDomain.get(1))));
            }

            // The scale kind follows the line x type: "numeric" is linear and every other type is
            // treated as time.
            String type = lineXAccessor.type();
            if ("numeric".equals(type)) {
                result = LinearCoordinateScale.create(domain);
            } else {
                // Treat default as time data   			
                result = TimeCoordinateScale.create(domain);
            }
        }

        // Axis labels for original-domain entries come from the key of each
        // OrdinalCoordinateScaleDatum, as a string.
        if (result != null) {
            result.originalDomainLabelAccessor(new ValueFunction<Object, String>() {
                @Override
                @SwiftMethodOverload(skipParameters = 1)
                public String getValue(final Object context, final Object obj, final int ix, final int grix) {
                    OrdinalCoordinateScaleDatum datum = (OrdinalCoordinateScaleDatum) obj;
                    Object key = datum.key();
                    return ObjectConverter.toString(key);
                }
            });
        }
        return result;
    }

    /**
     * Uses an explicit slot domain when present. Otherwise it spans the interval data, a log or
     * linear scale depending on the y log property.
     */
    private CoordinateScaleImpl makeIntervalDependentScale(DataSlotEntry columnYDataSlotEntry, List<IntervalDataUtilities.IntervalData> data) {
        List<Object> domain = columnYDataSlotEntry.domain();
        boolean isLogScale = getBooleanProperty("axis.y.scale.log");

        if (domain != null) {
            return isLogScale ? LogCoordinateScale.create(domain) : LinearCoordinateScale.create(domain);
        }

        // A zero dep1 is left out, so a bar of dep1 0 and dep2 5 contributes 5, while dep1 3 and
        // dep2 8 contribute 8 here and 3 to the minimum.
        Object omax = Rave.max(data, new ValueFunction<List<?>, Number>() {
            @Override
            public Number getValue(final List<?> context, final Object obj, final int ix, final int grix) {
                IntervalDataUtilities.IntervalData dp = (IntervalDataUtilities.IntervalData) obj;
                //A zero dep1 is ignored
                double dep1 = ObjectConverter.toDouble(dp.dep1);
                double dep2 = ObjectConverter.toDouble(dp.dep2);
                return dep1 != 0 ? Math.max(dep1, dep2) : dep2;
            }
        });

        // Returns null when no maximum is found, such as with an empty interval list, so there is
        // no column dependent scale.
        if (omax == null)
            return null;

        Object omin = Rave.min(data, new ValueFunction<List<?>, Number>() {
            @Override
            public Number getValue(final List<?> context, final Object obj, final int ix, final int grix) {
                IntervalDataUtilities.IntervalData dp = (IntervalDataUtilities.IntervalData) obj;
                //A zero dep1 is ignored
                double dep1 = ObjectConverter.toDouble(dp.dep1);
                double dep2 = ObjectConverter.toDouble(dp.dep2);
                return dep1 != 0 ? Math.min(dep1, dep2) : dep2;
            }
        });

        // The domain runs from the smallest to the largest contributed value, for example [3, 8]
        // from the one bar above.
        CoordinateScaleImpl scale = isLogScale ? LogCoordinateScale.create(new ArrayEx<Object>(omin, omax)) : LinearCoordinateScale.create(new ArrayEx<Object>(omin, omax));

        return scale;
    }

    /**
     * Returns the scale of a role: "ROLE_X1" is independent, "ROLE_Y1" is column, "ROLE_Y2" is
     * line, and any other role is null.
     */
    public CoordinateScale getCoordinateScale(String role) {
        if ("ROLE_X1".equals(role)) {
            return _independentScale;
        } else if ("ROLE_Y1".equals(role)) {
            return _intervalDependentScale;
        } else if ("ROLE_Y2".equals(role)) {
            return _lineDependentScale;
        }
        return null;
    }

    /**
     * Translates the zoom property into screen axes. Under transpose, "x" becomes "y", "y" becomes
     * "x" (or "x2" when swapped), and "y2" becomes "x2" (or "x" when swapped).
     */
    private String convertZoomOps(boolean swap) {
        String zoom = getStringProperty("zoom");
        // Without transpose, the property is returned unchanged.
        if (_transpose) {
            if ("x".equals(zoom)) {
                zoom = "y";
            } else if ("y".equals(zoom)) {
                if (swap) {
                    zoom = "x2";
                } else {
                    zoom = "x";
                }
            } else if ("y2".equals(zoom)) {
                if (swap) {
                    zoom = "x";
                } else {
                    zoom = "x2";
                }
            }
        }
        return zoom;
    }

    /* Null if no delay, set delay and staggered and independantScale exists whereas 
     * delayFunction is of type ValueFunction */
    private ValueFunction<Object, Number> delayFunction(final int duration, final CoordinateScaleImpl independentScale) {
        // A delay exists only for an animated draw, with an independent scale, and with the
        // effect.delay property set.
        if (duration > 0 && independentScale != null && getBooleanProperty("effect.delay")) {
            //These are reverse when transposed so use the _independentScale.
            List<Object> range = independentScale.scale().range();
            //Since we know our coordinates, we are safe for performance
            if (range != null && range.size() > 1) {
                // rmin is final because the returned function captures it.
                final double rmin = ObjectConverter.toDouble(range.get(0));
                double rmax = ObjectConverter.toDouble(range.get(range.size() - 1));

                // Equal range ends give no width to scale against, so there is no delay.
                if (rmin != rmax) {

                    // Delays run from 0 at one end of the axis to the full duration at the other.
                    final double scaling = duration / (rmax - rmin);

                    // Example: range [20, 620] and duration 600 give a scaling of 1, so a bar
                    // centred at 320 waits 300.
                    return new ValueFunction<Object, Number>() {
                        @Override
                        public Number getValue(final Object context, final Object obj, final int ix, final int grix) {
                            IntervalDataUtilities.IntervalData data = (IntervalDataUtilities.IntervalData) obj;
                            return (ObjectConverter.toDouble(independentScale.center(data.ind1)) - rmin) * scaling;
                        }
                    };
                }
            }
        }
        return null;
    }

    /**
     * Returns 4 for title changes that are not displayed, and 1 for the line/column swap. All
     * other properties follow the inherited rules.
     */
    protected int requireUpdate(String property) {

        //If we change the 2nd axis title, but the title is not displayed we do not req update
        if (property.equals("axis.y2.title.text") && !getBooleanProperty("axis.y2.title.display")) {
            return 4;
        }

        if (property.equals("legend.title.column") && !isShowLegend()) {
            return 4;
        }

        if (property.equals("legend.title.line") && !isShowLegend()) {
            return 4;
        }

        if (property.equals(AXIS_LINE_COLUMN_SWAP)) {
            return 1;
        }

        return super.requireUpdate(property);
    }

    /**
     * Rebinds the highlight, unhighlight and deselect-all actions for column, line and point
     * shapes. Columns get their configured border back afterwards.
     */
    protected void setActionsWithBorder() {
        final CompositeView self = this;

        // Border width and colour are read on each draw, so the saved style follows the current
        // column properties.
        String borderWidth = context.convertCSSSizeToPixels(context.getPropertyValue("column.borderWidth"));   //Retriving column width set by user
        Object v = getProperty("column.borderColor"); //Retriving column color set by user
        String borderColor = v == null ? null : ObjectConverter.toString(v);

        //Column border style restored on unhighlight and deselect
        final OMap<String, Object> style = new OMap<String, Object>(); //creating Hash map and assigning the values of column width and color
        // These two entries are what unhighlight and deselect reapply to column shapes.
        style.put("stroke-width", borderWidth);
        style.put("stroke", borderColor);

        //Bind the hover and deselect actions through BundleUtils
        final ActionImpl highlightAction = context.actions.action("highlight");
        // All three actions are read once and captured by the listeners below.
        final ActionImpl unhighlightAction = context.actions.action("unhighlight");
        final ActionImpl deselectAllAction = context.actions.action("deselectAll");
        // Line shapes are highlighted by thickening the stroke to 4. Every other shape goes
        // through the highlight action.
        final SelectorEventListener<Event> lineHighlightEventListener = new SelectorEventListener<Event>() {
            @Override
            public void onEvent(SceneNode context, Object data, int ix, int groupIdx, Event event) {
                // A line shape is an element-shape whose parent has the element-line class, as in
                // the "g.element-group element-line" group.
                if (context.getParentNode().containsClass("element-line") && context.containsClass(ELEMENT_SHAPE_CLASSES)) {
                    Rave.select(context).style("stroke-width", 4);
                } else {
                    highlightAction.call(Rave.select(context));
                }
            }
        };

        // Binds the mouseenter listener to point, line and column shapes.
        highlightAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context, ".element-point .element-shape, .element-line .element-shape, .element-column .element-shape", new String[] { "mouseenter.default" }, lineHighlightEventListener));

        // Restores what mouseenter changed: line stroke back to 2, point stroke to 0, and the
        // saved border style for columns.
        final SelectorEventListener<Event> unhighlightEventListener = new SelectorEventListener<Event>() {

            @Override
            public void onEvent(SceneNode context, Object data, int ix, int groupIdx, Event event) {
                if (context.getParentNode().containsClass("element-line") && context.containsClass(ELEMENT_SHAPE_CLASSES)) {
                    Rave.select(context).style("stroke-width", 2);
                } else if (context.getParentNode().containsClass("element-point") && context.containsClass(ELEMENT_SHAPE_CLASSES)) {
                    Rave.select(context).style("stroke-width", 0);
                } else if (context.getParentNode().getParentNode().containsClass("element-column") && context.containsClass(ELEMENT_SHAPE_CLASSES)) {
                    // Column shapes sit two levels under g.element-column (through
                    // g.element-group), which is why the grandparent is checked. The saved border
                    // style goes through the highlight action.
                    highlightAction.call(Rave.select(context), style);
                }

            }
        };

        // Binds the mouseout listener to the same three shape kinds.
        unhighlightAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context, ".element-point .element-shape, .element-line .element-shape, .element-column .element-shape", new String[] { "mouseout.default" }, unhighlightEventListener));

        // Resets every shape to its base stroke, full opacity and no selected flag.
        final SelectorEventListener<Event> deselectAllEventListener = new SelectorEventListener<Event>() {

            @Override
            public void onEvent(SceneNode context, Object data, int ix, int groupIdx, Event event) {
                // Points and lines get their base stroke widths of 0 and 2, the values used by
                // unhighlight.
                self.context.node.selectAll(".element-point .element-shape").style("stroke-width", 0).style("opacity", 1).property("selected", null);
                self.context.node.selectAll(".element-line .element-shape").style("stroke-width", 2).style("opacity", 1).property("selected", null);
                ((Selector) self.context.node.selectAll(".element-column .element-shape").style(style)).style("opacity", 1).property("selected", null);
            }
        };

        // Deselecting is bound to click and touchstart on background rectangles.
        deselectAllAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context, ".background", new String[] { "click.default", "touchstart.default" }, deselectAllEventListener));
    }

    /**
     * configures data labels for line bundle   
     */
    protected void configureLineDataLabels(DataSet dataSet) {
        // When labels are off, every label setting on the point component is cleared, so labels
        // from an earlier draw do not remain.
        if (!isShowLineWithPointLabels()) { //If displaying of label is not enabled then reset all the values
            _pointComponent.itemLabel(false);
            _pointComponent.itemLabelPosition(null);
            _pointComponent.labelFont(null);
            _pointComponent.labelAccessor(null);
            _pointComponent.labelFormatter(null);
            return;
        }

        // Captured by the label position function, which reads _pointData and the scales when the
        // labels are placed.
        final CompositeView self = this;
        // Picks a label position code from the on-screen angles to the neighbouring points in
        // _pointData, addressed by index.
        ValueFunction<Object, Integer> dataLabelPosition = new ValueFunction<Object, Integer>() {
            @Override
            public Integer getValue(final Object context, final Object obj, final int index, final int groupIndex) {
                PointDataUtilities.PointDatum currentData = (PointDataUtilities.PointDatum) obj;

                // Labels are configured only when they are shown, and draw then gives the point
                // component _pointData, so index matches that list.
                PointDataUtilities.PointDatum prevData = index == 0 ? null : self._pointData.get(index - 1); //Obtaining the previous point
                PointDataUtilities.PointDatum nextData = index == self._pointData.size() - 1 ? null : self._pointData.get(index + 1); //Obtaining the next point

                // The first and last points have no pair of neighbours and always get code 0.
                if (prevData == null || nextData == null) {
                    return 0; //By default above the point
                }
                //Based on value to calculate the angle of line segments
                double angleWithPreviousPoint = Math.atan2( //
                        self._lineDependentScale.center(prevData._y).doubleValue() - self._lineDependentScale.center(currentData._y).doubleValue(), //
                        self._independentScale.center(prevData._x).doubleValue() - self._independentScale.center(currentData._x).doubleValue());

                // Angles come from atan2 of pixel offsets. A previous point level to the left
                // gives π, and a next point level to the right gives 0.
                double angleWithNextPoint = Math.atan2( //
                        self._lineDependentScale.center(nextData._y).doubleValue() - self._lineDependentScale.center(currentData._y).doubleValue(), //
                        self._independentScale.center(nextData._x).doubleValue() - self._independentScale.center(currentData._x).doubleValue());

                // Both angles at or below zero return 2; this includes both being exactly zero.
                if (angleWithNextPoint <= 0 && angleWithPreviousPoint <= 0) {
                    return 2;
                }
                // Code 0 covers both angles non-negative (the level example: prev π, next 0), or a
                // near-flat run with the previous point within 30° of 180° and the next within 30°
                // of 0°.
                if ((angleWithNextPoint >= 0 && angleWithPreviousPoint >= 0) || (((180 - Math.abs(angleWithPreviousPoint * (180 / Math.PI))) < 30) && (Math.abs(angleWithNextPoint * (180 / Math.PI))) < 30)) {
                    return 0;
                } else if ((180 - Math.abs(angleWithPreviousPoint * (180 / Math.PI))) > 30) {
                    return 3;
                }
                // Reached only when the previous segment lies within 30 degrees of horizontal but
                // the near-flat test above failed.
                return 4;
            }
        };

        // The label text comes from the "label" slot when present; otherwise from the label type.
        SingleValueFunction<Object, Object> labelAccessor = getlLineWithPointsLabelAccessor(dataSet, "label");

        // Formatting uses the "label" slot when present, falling back to "y".
        DataSlotEntry labelEntry = getEntryForDataLabelFormatter(dataSet, "label", "y");
        String dataLabel = getStringProperty(LINE_WITH_POINTS_LABEL_TYPE);

        // A custom formatter is looked up with role "ROLE_NONE" for an explicit label slot and
        // "ROLE_Y2" for y values.
        ValueFunction<Object, String> labelFormatter = context.getCustomFormatterForElementLabels(labelEntry, dataSet.slot("label").entry() != null ? "ROLE_NONE" : "ROLE_Y2");
        // Percentage label types without a custom formatter show one decimal place.
        if (labelFormatter == null && ("PercentOfColor".equals(dataLabel) || "PercentOfCategory".equals(dataLabel))) {
            labelFormatter = percentFormat(1);
        }

        // Enables labels and applies the font, formatter, accessor and position in one place,
        // after all of them are computed.
        _pointComponent.itemLabel(true);
        _pointComponent.labelFont(getBackgroundConstrastLabelStyle(getBooleanProperty(LINE_WITH_POINTS_LABEL_CONTRAST_COLOR), getStringProperty(LINE_WITH_POINTS_LABEL_FONT)));
        _pointComponent.labelFormatter(labelFormatter);
        _pointComponent.labelAccessor(labelAccessor);
        _pointComponent.itemLabelPosition(dataLabelPosition);

    }

    /**
     * provides label accessor for line bundle
     */
    private SingleValueFunction<Object, Object> getlLineWithPointsLabelAccessor(DataSet dataSet, String slot) {
        // The label type property matters only when no label slot is bound.
        DataSlotEntry labelEntry = dataSet.slot(slot).entry();
        String dataLabel = getStringProperty(LINE_WITH_POINTS_LABEL_TYPE);
        SingleValueFunction<Object, Object> labelAccessor;

        // Without a label slot, the text is the category fraction, the colour fraction or the
        // point's y value, depending on the label type.
        if (labelEntry == null) {
            if ("PercentOfCategory".equals(dataLabel)) {
                labelAccessor = PointDataUtilities.FRACTION_OF_CATEGORY_ACCESSOR;
            } else if ("PercentOfColor".equals(dataLabel)) {
                labelAccessor = PointDataUtilities.FRACTION_OF_COLOR_ACCESSOR;
            } else {
                labelAccessor = PointDataUtilities.Y_ACCESSOR;
            }
        } else {
            labelAccessor = originalDatumAccessor(accessorOf(labelEntry));
        }

        return labelAccessor;
    }

    /**
     * Schedules label collision to run after the transitions. It runs only when both column and
     * line labels are displayed.
     */
    protected void runLabelCollisions(final Selector chart, final RectStruct chartRect, final double duration, final Object delayFunction) {

        // With only one kind of label, no collision timer is scheduled.
        if (isShowColumnLabels() && isShowLineWithPointLabels()) {

            final CompositeView self = this;
            // A delay function means elements start at different times, up to one full duration
            // late.
            boolean staggeredTransitions = delayFunction != null;

            // Set before scheduling, so a redraw before the timer fires counts this timer as one
            // to skip.
            _pendingLabelTimer = true;

            // The callback first consumes any pending skip. Example: two draws before the timer
            // fires schedule two timers and set the skip count to 1, so the first timer is skipped
            // and the second runs.
            final TimerEvent labelCollideCallback = new TimerEvent() {
                public boolean run(final double elapsed) {
                    // A skipped callback leaves _pendingLabelTimer true, because a later timer is
                    // still outstanding.
                    if (self._cancelLabelTimers > 0) {
                        --self._cancelLabelTimers;
                        return true;
                    }

                    // Drop-label resolution with up to 1000 sweeps inside the plot area.
                    self._labelCollisionComponent //
                    .bounds(chartRect) //
                    .numberOfSweeps(1000) //
                    .labelResolution("Drop Labels");

                    chart.call(self._labelCollisionComponent);

                    //Reset flag so we know that the callback has completed.
                    self._pendingLabelTimer = false;
                    return true;
                }
            };

            // Staggered starts can last up to one duration plus the transition's own duration, so
            // the timer waits twice as long.
            if (staggeredTransitions) {
                //Schedule callback for double the duration
                Rave.timer.addEvent(labelCollideCallback, duration * 2);
            } else {
                //Schedule callback for the duration
                Rave.timer.addEvent(labelCollideCallback, duration);
            }
        }
    }

    /**
     * Called at the start of each draw, before a new timer can be scheduled.
     */
    protected void stopLabelCollisions() {
        // Any call of the collision component before the timer callback, such as from zoom, runs
        // with resolution "none" until that callback sets "Drop Labels".
        _labelCollisionComponent.labelResolution("none");

        // Counts one skip only while a timer is outstanding, so no future timer is skipped without
        // reason.
        if (_pendingLabelTimer) {
            ++_cancelLabelTimers;
        }
    }

    /**
     * Scene layout in which "(" opens the children of the entry before it and ")" closes them. The
     * selectors used in draw, zoom and actions refer to these groups.
     */
    protected String[] getGroupStructure() {
        return new String[] { //
                "defs", //
                "g.vizlibrary vizlibrary-composite", //
                "(", //
                "rect.background chart", //
                "g.chart", //
                "(", //
                "rect.background elements", //
                "g.gridlines", //
                "(", //
                "g.grid left", //
                "g.grid right", //
                "g.grid top", //
                "g.grid bottom", //
                ")", //
                "g.content1", //
                "(", //
                "g.element-column", //
                "(", //
                "g.element-group", //
                "g.element-label-group", //
                ")", //
                ")", //
                "g.axes", //
                "(", //
                "g.axes-layout", //
                "g.axisTransform left", //
                "g.axisTransform right", //
                "g.axisTransform top", //
                "g.axisTransform bottom",
                ")", //
                "g.content2", //
                "(", //
                "g.elements2", //
                "(", //
                "g.element-group element-line", //
                "g.element-point", //
                "(", //
                "g.element-group",//
                "g.element-label-group",//
                ")", //
                ")", //
                ")", //
                "g.axis-callout", //
                ")", //
                "g.legends", //
                "(", //
                "g.legends-layout", //
                "g.legend line", //
                "g.legend column", //
                ")", //
                ")" //
        };
    }
}
