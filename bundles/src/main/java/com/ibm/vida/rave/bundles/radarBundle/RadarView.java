/*
 * Draws a radar chart: each row's category becomes an angle around a circle and its value becomes
 * a distance from the centre, and the view draws points, optional outlines per group, a
 * spoke-and-grid background and a legend. setup() registers the hover and deselect actions and
 * creates the point, line, background and clip components once. Each draw() then reads the data
 * set and lays out the chart. It rebuilds the category and value scales, feeds the same scales
 * into closures that turn every datum into x/y offsets, and calls each component on a group
 * translated to the chart centre. The scales, the centre, the radius and the chart rectangle live
 * in fields, so later draws can reuse them.
 */
package com.ibm.vida.rave.bundles.radarBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.ClipPathComponentImpl;
import com.ibm.vida.rave.bundles.components.LineComponentImpl;
import com.ibm.vida.rave.bundles.components.PointComponentImpl;
import com.ibm.vida.rave.bundles.components.RadarBackgroundComponentImpl;
import com.ibm.vida.rave.bundles.data.LineDataUtilities;
import com.ibm.vida.rave.bundles.data.PointDataUtilities;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.LinearCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * The {@code RadarView} draws Radar charts.
 */

public class RadarView extends BundleView {

    /**
     * Name of the data set and of its slots as read in draw(); the group slot is keyed as "color".
     */
    @InlineStringConstant
    private static final String DATASET_DATA = "data";
    @InlineStringConstant
    private static final String DATASLOT_X = "x";
    @InlineStringConstant
    private static final String DATASLOT_Y = "y";
    @InlineStringConstant
    private static final String DATASLOT_GROUP = "color";
    @InlineStringConstant
    private static final String DATASLOT_KEY = "key";

    /**
     * Property keys for the point and line options; the display property is compared with
     * "line_points", "points" and "line".
     */
    @InlineStringConstant
    private static final String LINE_WITH_POINTS_SYMBOL = "lineWithPoints.symbol";
    @InlineStringConstant
    private static final String LINE_OR_POINTS_DISPLAY = "lineWithPoints.display";
    @InlineStringConstant
    private static final String LINE_DISPLAY = "line";
    @InlineStringConstant
    private static final String POINTS_DISPLAY = "points";
    @InlineStringConstant
    private static final String LINE_WITH_POINTS_DISPLAY = "lineWithPoints.display";
    @InlineStringConstant
    private static final String LINE_WITH_POINTS_SIZE = "lineWithPoints.size";
    @InlineStringConstant
    private static final String COLOR_PALLETTE_LINE = "color.palette.line";

    /**
     * The interpolate value is passed straight to the line component, and fillradar switches the
     * semi-transparent group fill on or off.
     */
    @InlineStringConstant
    private static final String LINE_INTERPOLATE_PROPERTY = "lineWithPoints.interpolate";
    @InlineStringConstant
    private static final String FILL_RADAR = "lineWithPoints.fillradar";
    /**
     * Draws the spokes, grid, spoke labels and y axis, and builds the polygon path used for
     * clipping when a y maximum is set.
     */
    private RadarBackgroundComponentImpl radarBackgroundComponent;

    /**
     * Maps category values to angles in radians over 0 to 2π, so each category gets a spoke.
     */
    private CoordinateScaleImpl _categoryScale;

    /**
     * Maps y values to signed distances from the centre, with range ends 0 and -radius, so bigger
     * values lie further out.
     */
    private CoordinateScaleImpl _valueScale;

    private RectStruct chartRect;
    private RectStruct legendRect;
    private Point chartCenter;
    /**
     * Handed to the background component; nothing in this view changes it because zoom is reported
     * as unsupported.
     */
    private double zoomScale = 1.0;

    private PointComponentImpl pointComponent;

    /**
     * Set in every draw() and read later by the point accessor closures, so they must be assigned
     * before the point component is called.
     */
    SingleValueFunction<Object, Object> xAccessor;
    SingleValueFunction<Object, Object> yAccessor;
    private LineComponentImpl lineComponent;
    double _radius;
    /**
     * Point data built from every row, with y values below the configured minimum replaced by
     * null.
     */
    private List<PointDataUtilities.PointDatum> _pointData;

    /**
     * The NPN points taken from the line data after the lines are built; they become the point
     * component's data at the end of the layout branch.
     */
    private List<PointDataUtilities.PointDatum> _pointNPNData;

    /**
     * Clip used only when axis.y.scale.max is set, to keep elements inside the outer grid polygon.
     */
    private ClipPathComponentImpl _clipElements;

    /**
     * Constructor.
     * 
     * @param context
     *            The context for this bundle.
     */
    public RadarView(BundleContext context) {
        // Components and scales are not created here; setup() and draw() create them.
        super(context);
    }

    @Override
    protected boolean isZoomSupported() {
        // Zoom is turned off, and the layout uses a fixed zoomScale of 1.0.
        return false;
    }

    @Override
    public void setup() {
        // The base setup runs first so that this.context and its actions exist before the actions
        // below are looked up.
        super.setup();

        // Add the default actions on the shapes
        BundleUtils.setupDefaultActions(this.context, ".chart .element-shape", // Bundle
                                                                               // selector
                null); // No selection is needed (use context.getSelection())

        // Highlight the hovered data points.
        // Note that the pattern below can be used for any number of actions
        // being created.
        final ActionImpl highlightAction = this.context.actions.action("highlight");
        // Both actions are bound through bind/unbind callbacks, so listeners are attached only
        // while the action is active and removed again by the unbind callback.
        ActionImpl unhighlightAction = this.context.actions.action("unhighlight");

        final RadarView self = this;
        // Captured under a separate name for use inside the anonymous listener classes below.
        highlightAction.setBindFn(new BundleUtils.BindingOperation() {

            public void call() {
                // Hovering a line shape widens its stroke to 4px by passing a style map along with
                // the selected node.
                self.context.node.selectAll(".element-path .element-shape").on("mouseenter.default",
                        new SelectorEventListener<Event>() {

                            public void onEvent(SceneNode node, Object data, int index, int groupIndex,
                                    Event event) {
                                OMap<String, Object> attributes = new OMap<String, Object>();
                                attributes.put("stroke-width", "4px");
                                highlightAction.call(new Object[] { Rave.select(node), attributes });
                            }
                        }); // $NON-NLS$

                // Hovering a point shape calls highlight without a style map, so the action
                // applies its own default highlighting.
                self.context.node.selectAll(".element-group .element-shape").on("mouseenter.default",
                        new SelectorEventListener<Event>() {

                            public void onEvent(SceneNode node, Object data, int index, int groupIndex,
                                    Event event) {
                                // Only the hovered node is wrapped in a selection, so only that
                                // shape is affected.
                                highlightAction.call(new Object[] { Rave.select(node) });
                            }
                        }); // $NON-NLS$
            }
        });

        // Passing null as the listener removes the mouseenter.default handler from every element
        // shape, paths and points alike.
        highlightAction.setUnbindFn(new BundleUtils.BindingOperation() {

            public void call() {
                self.context.node.selectAll(".element-shape").on("mouseenter.default", null); //$NON-NLS$
            }

        });

        // Unhighlighting puts back the resting stroke widths: 2px for line shapes and 0px for
        // point shapes, matching the values deselectAll restores.
        unhighlightAction.setBindFn(new BundleUtils.BindingOperation() {

            public void call() {
                self.context.node.selectAll(".element-path .element-shape").on("mouseout.default",
                        new SelectorEventListener<Event>() {

                            public void onEvent(SceneNode node, Object data, int index, int groupIndex,
                                    Event event) {
                                OMap<String, Object> attributes = new OMap<String, Object>();
                                attributes.put("stroke-width", "2px");
                                unhighlightAction.call(new Object[] { Rave.select(node), attributes });
                            }
                        }); // $NON-NLS$

                self.context.node.selectAll(".element-group .element-shape").on("mouseout.default",
                        new SelectorEventListener<Event>() {

                            public void onEvent(SceneNode node, Object data, int index, int groupIndex,
                                    Event event) {
                                OMap<String, Object> attributes = new OMap<String, Object>();
                                attributes.put("stroke-width", "0px");
                                unhighlightAction.call(new Object[] { Rave.select(node), attributes });
                            }
                        }); // $NON-NLS$

            }
        });

        // Removes every mouseout.default handler that the bind callback added.
        unhighlightAction.setUnbindFn(new BundleUtils.BindingOperation() {

            public void call() {
                self.context.node.selectAll(".element-shape").on("mouseout.default", null); //$NON-NLS$
            }

        });

        // Clicking or touching the background clears every selection and restores the resting look
        // of all shapes.
        final ActionImpl deselectAllAction = this.context.actions.action("deselectAll");
        final SelectorEventListener<Event> deselectAllEventListener = new SelectorEventListener<Event>() {

            public void onEvent(SceneNode node, Object data, int index, int groupIndex, Event event) {
                // All shapes get stroke-width 0, full opacity and a cleared selected flag; the
                // next line then raises line shapes back to 2 because this call set them to 0 as
                // well.
                self.context.node.selectAll(".element-shape").style("stroke-width", 0).style("opacity", 1).property("selected",
                        null);
                self.context.node.selectAll(".element-path .element-shape").style("stroke-width", 2); // $NON-NLS$
            }
        };

        // The helper builds the bind function that attaches the listener to .background for click
        // and touchstart under the default namespace.
        deselectAllAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(this.context, ".background", //$NON-NLS$
                new String[] { "click.default", "touchstart.default" }, deselectAllEventListener)); //$NON-NLS$ //$NON-NLS$

        // Component ids use the context instance id as a prefix, so several radar charts on one
        // page get distinct ids.
        this.pointComponent = new PointComponentImpl(this.context.instanceId() + "point");
        this.pointComponent.independentAccessor(PointDataUtilities.X_ACCESSOR).dependentAccessor(
                PointDataUtilities.Y_ACCESSOR);

        // The default accessors set here are set again in draw() before the line component is
        // used.
        this.lineComponent = new LineComponentImpl(this.context.instanceId() + "line");
        this.lineComponent.pointsAccessor(LineDataUtilities.POINTS_ACCESSOR).groupAccessor(
                LineDataUtilities.GROUP_ACCESSOR);

        radarBackgroundComponent = new RadarBackgroundComponentImpl();
        chartCenter = new Point();
        // The chart centre starts as an empty point and is filled in during the first layout pass.
        _clipElements = new ClipPathComponentImpl(this.context.instanceId() + "clipElements");
    }

    public AsyncDrawOperation draw() {

        // Returns null on every path, which tells the caller that drawing finished synchronously.
        if (isUpdateNothing()) {
            return null;
        }

        // preDraw is given the root group name, and the element groups checked next must then
        // exist under it.
        preDraw("g.vizlibrary-radar");

        // Returns early when the data model does not validate, leaving the previous drawing
        // unchanged.
        if (!validateDataModel("g.radarbackground", "g.element-group")) { //$NON-NLS$ //$NON-NLS$
            return null;
        }

        // Effects available
        final String effect = getStringProperty("effect.name"); //$NON-NLS$
        // A duration of 0 turns off every transition below; otherwise the point, line and
        // background updates animate over this duration.
        final int duration = getEffectDuration(effect);
        final boolean doTransition = duration != 0;

        // Updating chart plot area
        DataSet dataSet = this.dataModel.dataset(DATASET_DATA);

        // Without a color entry, label the color slot with the label of the y entry
        DataSlotEntry yDataSlotEntry = dataSet.slot(DATASLOT_Y).entry();
        DataSlotEntry colorDataSlotEntry = dataSet.slot(DATASLOT_GROUP).entry();
        // When only a y entry is bound, the legend title comes from the y label, because the group
        // slot then has no label of its own.
        if ((colorDataSlotEntry == null) && (yDataSlotEntry != null)) {
            dataSet.slot(DATASLOT_GROUP).overrideLabel(yDataSlotEntry.label());
        }

        // The raw rows become an ArrayEx, the form that the point and line builders and the scale
        // factory accept.
        ArrayEx<Object> data = ObjectConverter.listToArray((List) dataSet.data());
        DataSlotEntry xEntry = dataSet.slot(DATASLOT_X).entry();
        xAccessor = accessorOf(xEntry);
        yAccessor = accessorOf(dataSet.slot(DATASLOT_Y).entry());
        
        // apply y-scale range over y values here
        
        Object yScaleMin = getProperty("axis.y.scale.min");
        Object yScaleMax = getProperty("axis.y.scale.max");
        // Rows whose y value is below axis.y.scale.min yield null here, so both points and lines
        // drop them. For example, with min 10 a value of 7 becomes null and 12 stays 12.
        SingleValueFunction<Object, Object> correctedYAccessor = correctedValueAccessor(yAccessor, yScaleMin);
		
		// generate the points data set
	    this._pointData = PointDataUtilities.buildPoints(data, xAccessor, domainCheckerOf(data, xEntry), correctedYAccessor, domainCheckerOf(data, dataSet.slot(DATASLOT_Y).entry()));
		
        // Colour groups come from the group slot; when that slot has no entry the accessor comes
        // from accessorOf(null).
        SingleValueFunction<Object, Object> groupAccessor = accessorOf(dataSet.slot(DATASLOT_GROUP).entry());
        
        // Keeps the plot radius at 80% of the half-size so spoke labels fit outside it. The same
        // factor goes to the background component so its grid matches.
        double radiusOuterSpaceAdjust = 0.8;

        // Points are coloured by applying the group accessor to each point's original row, and
        // this palette also drives the legend.
        final Palette pointColorPalette = this.getPalette();
        pointColorPalette.setData(dataSet, DATASLOT_GROUP);
        pointColorPalette.setAccessor(originalDatumAccessor(groupAccessor));

        // Lines are coloured by the group that LineDataUtilities stored on each line datum, so a
        // line and the points of the same group share a colour.
        Palette pathColorPalette = this.getPalette();
        pathColorPalette.setData(dataSet, DATASLOT_GROUP);
        pathColorPalette.setAccessor(LineDataUtilities.GROUP_ACCESSOR);

        // Update legends
        boolean useLegend = this.isShowLegend();
        String legendPosition = this.getLegendPosition();
        // The legend is set up here and drawn only at the end of draw(), after layout has fixed
        // legendRect.
        _legends.visible(useLegend) //
                .position(legendPosition) //
                .transition(doTransition, duration) //
                .setPreExecute(this.context.getPreExecute()) //
                .selector(0, this.context.node.selectAll("g.legend")) //$NON-NLS$
                .palette(0, pointColorPalette) //
                .shape(0, "square") //
                .title(0, this.context.getDataSlotLabel("legend.title", dataSet.slot(DATASLOT_GROUP).entry())) //
                .titleFill(0, ObjectConverter.asString(this.context.getPropertyValue("legend.titlestyle.fill"))) //
                .titleFontSize(0, ObjectConverter.asString(this.context.getPropertyValue("legend.titlestyle.fontsize"))) //
                .titleFontFamily(0, ObjectConverter.asString(this.context.getPropertyValue("legend.titlestyle.fontfamily"))) //
                .setDataSlot(0, dataSet.slot(DATASLOT_GROUP).entry());

        // Layout, scales and elements are rebuilt only for update types 0 and 1. Higher types
        // reuse the rectangle, centre, radius and scales stored by an earlier draw and redo only
        // the background, axis styling, clip and legend.
        if (this.updateType <= 1) {

            // Layout the chart elements (eg legend, title, chart plot area)
            prepareLayoutComponent();
            prepareLayoutSizables(_layoutComponent, false, false, false, false, useLegend);
            _legends.preLayout(_layoutComponent);
            _layoutComponent.layout();

            // Adjust legend position
            legendPosition = _layoutComponent.legendPosition();

            // The chart and legend rectangles come from the layout just run, after the legend has
            // put in its size in preLayout.
            this.chartRect = _layoutComponent.elementRect();
            this.legendRect = _layoutComponent.legendRect();

            // The centre is the middle of the chart rectangle. Every element group is translated
            // there, so component coordinates are offsets from the centre.
            chartCenter.setX(chartRect.x + chartRect.width / 2);
            chartCenter.setY(chartRect.y + chartRect.height / 2);

            // Example: a 400×300 chart rectangle gives min(200, 150) × 0.8 = 120 pixels.
            this._radius = Math.min(chartRect.width / 2, chartRect.height / 2)*radiusOuterSpaceAdjust;
      
            // Clips the content group to the chart rectangle, with the clip definition placed
            // under defs.
            _clip.clipRect(this.chartRect).applyTo(this._chart.select(".content")) //
                    .run((Selection<?>)context.node.select("defs")); //$NON-NLS$

            // A log y axis uses the log scale factory, and nice() is then called on the coordinate
            // scale itself instead of on the linear scale.
            boolean isLogScale = this.getBooleanProperty("axis.y.scale.log");

            // making new coordinate scales here
            this._valueScale = isLogScale ? ScaleManager.makeLogCoordinateScale(data, dataSet.slot(DATASLOT_Y).entry())
                    : ScaleManager.makeCoordinateScale(data, dataSet.slot(DATASLOT_Y).entry());
            if (this._valueScale != null) {
                // The range runs from 0 to -radius, so mapped lengths are negative; with y growing
                // downward, angle 0 then places a value straight above the centre.
                this._valueScale.range(0.0, -this._radius, 0.0, 0.0);
                // includeZero is applied before nice so that rounding covers the widened domain.
                if (this.getBooleanProperty("axis.y.scale.includeZero")) { //$NON-NLS$
                    this._valueScale.includeZero();
                }

                if (this.getBooleanProperty("axis.y.scale.nice")) {//$NON-NLS$

                    // A linear scale is rounded to about 5 ticks through its underlying
                    // LinearScale.
                    if (isLogScale) {
                        this._valueScale.nice();
                    } else {
                        ((LinearScale)this._valueScale.scale()).nice(5);
                    }
                }

                // Explicit minimum and maximum properties are applied last, so they take
                // precedence over includeZero and nice.
                this._valueScale.setMinValue(yScaleMin).setMaxValue(yScaleMax);
            }
            
            // making new coordinate scales here
            this._categoryScale = ScaleManager.makeCoordinateScale(data, dataSet.slot(DATASLOT_X).entry());
            if (this._categoryScale != null) {
                // Spreads the categories around the full circle. For example, with four spokes the
                // angles would be 0, π/2, π and 3π/2, if the scale spaces categories evenly.
                this._categoryScale.range(0.0, Math.PI*2, 0.0, 0.0);
            }   

            // points component	
    		String drawOptions = this.getStringProperty(LINE_WITH_POINTS_DISPLAY);
    		// Point data is handed over only when the display option includes points; otherwise
    		// the component keeps whatever data it already holds.
    		if (drawOptions.equals("line_points") || drawOptions.equals("points")) {
    		  this.pointComponent.data(this._pointData.toArray());
    		}
           
            // Identity scales: the accessors below already return the pixel offsets
            // computed with the category and value scales
            final RadarView self = this;
            // The accessors below already return pixel offsets, so both axes of the components use
            // this identity mapping from [0, 1] to [0, 1].
            CoordinateScaleImpl identityScale = LinearCoordinateScale.create(new ArrayEx<Object>(new Object[] { 0, 1 }))
            		.range(0.0, 1.0, 0.0, 0.0);
            
            // Both point accessors rebuild the position from the original row using the category
            // and value scales. x is length × sin(angle) and y is length × cos(angle).
            this.pointComponent.bounds(this.chartRect) //
                    .independentScale(identityScale).dependentScale(identityScale) //

                    .colorPalette(pointColorPalette) //
                   
                    .independentAccessor(new SingleValueFunction<Object, Object>() {
                        public Object getValue(Object data) {

                       		double angle;
                       		double length;
                       		
                    		// Unwraps the point datum, because the shared x and y accessors read
                    		// fields of the original row.
                    		data = ((PointDataUtilities.PointDatum)data).originalData();
                    		
                    		// The uncorrected yAccessor is used here, so the position does not
                    		// depend on the minimum filter; the filter only decides which points
                    		// exist.
                    		angle = ObjectConverter.toDouble(self._categoryScale.scale().getValue(null, xAccessor.getValue(data), 0,0 ));
                    		length = ObjectConverter.toDouble(self._valueScale.scale().getValue(null, yAccessor.getValue(data), 0,0 ));
                    		
                    		// Example: length -50 at angle π/2 gives x = -50, left of centre; at
                    		// angle 0 it gives x = 0.
                    		length = length*Math.sin(angle);

                   			return length;
                    	}                        	
                    }) //
                    .dependentAccessor(new SingleValueFunction<Object, Object>() {
                        public Object getValue(Object data) {
                        	
                    		double angle;
                    		double length;
                    		
                    		data = ((PointDataUtilities.PointDatum)data).originalData();

                    		angle = ObjectConverter.toDouble(self._categoryScale.scale().getValue(null, xAccessor.getValue(data), 0,0 ));
                    		length = ObjectConverter.toDouble(self._valueScale.scale().getValue(null, yAccessor.getValue(data), 0,0 ));
                    		                    		

                   			// Example: length -50 at angle 0 gives y = -50, above the centre; at
                   			// angle π the result is +50, below it.
                   			return (length*Math.cos(angle));
                        }
                    }) //
                    .setPreExecute(this.context.getPreExecute()) //
                    .defaultSize(ObjectConverter.toDouble(this.context.getPropertyValue(LINE_WITH_POINTS_SIZE)))
                    .symbol(this.getStringProperty(LINE_WITH_POINTS_SYMBOL));

            // Update the plot area (eg points)		
            Selection<?> pointUpdate = (Selection<?>) this._chart.select("g.element-group").
            	attr("transform","translate(" + this.chartCenter.getX() + "," + this.chartCenter.getY() + ")");
            if (doTransition) {
                pointUpdate = (Selection<?>) pointUpdate.transition().duration(duration);
            }
            // Draws the points inside g.element-group, translated to the centre and animated when
            // a transition is active.
            pointUpdate.call(this.pointComponent);

            // line rendering part starts here      
            // building line data sets from original data here
            ArrayEx<LineDataUtilities.LineDatum> _lineData = LineDataUtilities.buildLines(data,
                    xAccessor, domainCheckerOf(data, xEntry), correctedYAccessor,
            		accessorOf(dataSet.slot(DATASLOT_GROUP).entry() ));
            // sort the lines along the category scale
            LineDataUtilities.sortLines(_lineData,self._categoryScale);
			
		    // Lines are drawn only for the "line_points" and "line" options. Null data is set for
		    // the other options so that existing paths are cleared.
		    if(drawOptions.equals("line_points") || drawOptions.equals("line")) {
			    this.lineComponent.data(_lineData.toArray());	
			}
			else {
			    this.lineComponent.data(null);	
			}

		    // Taken from the sorted line data, so these points follow the same category order as
		    // the lines.
		    this._pointNPNData = LineDataUtilities.getNPNPoints(_lineData);
		    this.pointComponent.data(this._pointNPNData.toArray());

    		String effectInterpolate = this.getStringProperty(LINE_INTERPOLATE_PROPERTY);

            // set the callback accessors
            this.lineComponent.pointsAccessor(LineDataUtilities.POINTS_ACCESSOR).groupAccessor(
                    LineDataUtilities.GROUP_ACCESSOR);
            // Each line point is an ArrayEx of [category, value]. A null value maps to length 0,
            // which puts that vertex at the centre.
            this.lineComponent.independentScale(identityScale).dependentScale(identityScale)
                    .colorPalette(pathColorPalette) //
                    .independentAccessor(new SingleValueFunction<Object, Object>() {
                        public Object getValue(Object data) {

                        	double angle;
                       		double length;

                			// Index 0 holds the category and is turned into an angle; index 1
                			// holds the value and is turned into a length.
                			ArrayEx<Object> d = (ArrayEx<Object>) data;
  
                    		angle = ObjectConverter.toDouble(self._categoryScale.scale().getValue(null, d.get(0), 0,0 ));
                    		Object obj = d.get(1);
                    		// A null value is not passed to the value scale and gives a length of
                    		// 0 instead.
                    		length = (obj == null) ? 0.0 : ObjectConverter.toDouble(self._valueScale.scale().getValue(null, obj, 0,0));

                return (length*Math.sin(angle));
                        	
                        }
                    }) //
                    .dependentAccessor(new SingleValueFunction<Object, Object>() {
                        public Object getValue(Object data) {

                        	double angle;
                       		double length;

                			ArrayEx<Object> d = ((ArrayEx<Object>)data);

                    		angle = ObjectConverter.toDouble(self._categoryScale.scale().getValue(null, d.get(0), 0,0 ));
                    		Object obj = d.get(1);
                    		length = (obj == null) ? 0.0 : ObjectConverter.toDouble(self._valueScale.scale().getValue( null, obj, 0,0 ));
                    		
                			return (length*Math.cos(angle));
                        	
                        }
                    }) //
                    .setPreExecute(this.context.getPreExecute()) //
                    .effect(effect) //
                    .interpolate(effectInterpolate);

            // Paths go into g.element-path, translated to the same centre as the points so that
            // vertices and markers line up.
            Selection<?> lineUpdate = (Selection<?>) this._chart.
            		selectAll("g.element-path").
            		attr("transform","translate(" + this.chartCenter.getX() + "," + this.chartCenter.getY() + ")");
		
		    if (doTransition) {
		    	lineUpdate = (Selection<?>) lineUpdate.transition().duration(duration);
		    }
		
		    // Calls the line component, so the shapes styled next exist by the time they are
		    // selected.
		    lineUpdate.call(this.lineComponent);
		    
		    Selector lines = this._chart.select("g.element-path").selectAll(".element-shape");
		    
		    // Filling uses the path palette as a value function, so each area takes its group
		    // colour at 50% opacity; otherwise the outlines stay unfilled.
		    if (this.getBooleanProperty(FILL_RADAR)==true) {
			    lines.style("fill", (ValueFunction) pathColorPalette).style("fill-opacity", 0.5);
		    } else {
			    lines.style("fill", "none");
		    }
		    
        }

        // Sizes the elements background rectangle from chartRect; this also runs when the layout
        // branch was skipped, using the rectangle from an earlier draw.
        this._chart.select("rect.background.elements") //$NON-NLS$
                .attr("x", this.chartRect.x) //
                .attr("y", this.chartRect.y) //
                .attr("width", this.chartRect.width) //
                .attr("height", this.chartRect.height); //

        this.setBackgroundProperties(this.chartRect, duration);

        // Stays null when no category scale exists, and the background then gets null spoke data.
        List<?> spokeDomain = null;

        if (this._categoryScale != null) {
            // the spokes are taken from the original domain of the category scale
            spokeDomain = this._categoryScale.originalDomain();

            // Falls back to the scale's current domain when no original domain was recorded.
            if (spokeDomain == null) {
                spokeDomain = this._categoryScale.scale().domain();
            }
        }
       
        String labelString = ObjectConverter.asString(this.context.getPropertyValue("axis.y.labels.style.font"));
        // A full CSS font string, when set, takes the place of the separate fill, size and family
        // properties.
        if (labelString != null && labelString.length() > 0) {
            radarBackgroundComponent.yAxisLabelStyle(FontPropertyParser.parseCSSFont(labelString));
        } else {
            radarBackgroundComponent.yAxisLabelStyle(ObjectConverter.asString(this.context
                    .getPropertyValue("axis.y.labels.style.fill")), ObjectConverter.asString(this.context
                    .getPropertyValue("axis.y.labels.style.font-size")),
                    ObjectConverter.asString(this.context.getPropertyValue("axis.y.labels.style.font-family")));
        }

        labelString = ObjectConverter.asString(this.context.getPropertyValue("axis.x.labels.style.font"));
        if (labelString != null && labelString.length() > 0) {
            radarBackgroundComponent.spokeLabelStyle(FontPropertyParser.parseCSSFont(labelString));
        } else {
            radarBackgroundComponent.spokeLabelStyle(ObjectConverter.asString(this.context
                    .getPropertyValue("axis.x.labels.style.fill")), ObjectConverter.asString(this.context
                    .getPropertyValue("axis.x.labels.style.font-size")),
                    ObjectConverter.asString(this.context.getPropertyValue("axis.x.labels.style.font-family")));
        }

        // The formatter is keyed to ROLE_Y1 and gets the y entry when one exists, or an empty
        // entry list otherwise.
        DataSlotEntry yEntry = dataSet.slot(DATASLOT_Y).entry();
        ArrayEx<DataSlotEntry> entries = new ArrayEx<DataSlotEntry>();
        if (yEntry != null) {
            entries.add(yEntry);
        }

        // Formats the y-axis labels drawn by the background component.
        ValueFunction<Object, String> fmt = context.getCustomFormatterWithFlag(new String[] { "ROLE_Y1",
                                            "left", "axis",
                                            "all" }, BundleContext
                                            .makeCustomFormatInfo("axis-label",
                                                    "ROLE_Y1", "none", entries), null,
                                            false);

        // The background gets the same value scale, radius factor and spoke domain as the
        // elements, so its grid lines line up with the plotted values.
        this.radarBackgroundComponent.bounds(this.chartRect) //
                .radiusAdjust(radiusOuterSpaceAdjust)
                .zoomScale(this.zoomScale) //
                .spokeData(spokeDomain == null ? null : spokeDomain.toArray())
                .showSpokeLabels(this.getBooleanProperty("axis.x.labels.display")) //
                .yAxisLabelFormatter(fmt).yAxisScale(this._valueScale) //
                .yAxisTickColor(this.getStringProperty("axis.y.ticks.style.stroke")) //
                .yAxisColor(this.getStringProperty("axis.y.line.style.stroke")) //
                .showYAxisLabels(this.getBooleanProperty("axis.y.labels.display")) //
                .showYAxisLine(this.getBooleanProperty("axis.y.line.display")) //
                .showYAxisTicks(this.getBooleanProperty("axis.y.ticks.display")) //
                .showYAxisTitle(this.getBooleanProperty("axis.y.title.display"));

        // A missing tick interval is passed as null; any other value is converted to a double
        // first.
        Object tickInterval = this.context.getPropertyValue("axis.y.scale.tickInterval");
        if (tickInterval == null) {
            this.radarBackgroundComponent.yAxisTickInterval(null);
        } else {
            this.radarBackgroundComponent.yAxisTickInterval(ObjectConverter.toDouble(tickInterval));
        }

        // Drawn in its own group, translated to the same centre as the points and lines.
        Selection<?> backgroundUpdate = (Selection<?>) this._chart.
            	select("g.radarbackground").
            	attr("transform","translate(" + this.chartCenter.getX() + "," + this.chartCenter.getY() + ")");
        if (doTransition) {
            backgroundUpdate = (Selection<?>) backgroundUpdate.transition().duration(duration);
        }
        backgroundUpdate.call(this.radarBackgroundComponent);

        // Styles nodes selected by class under the chart, so it runs after the background
        // component has been called.
        styleAxis();
        

        Selector chartElements = this._chart.select("g.elements");

        // With a y maximum set, elements are clipped to the grid polygon at the maximum's scaled
        // length. Points and lines beyond the maximum then stay hidden outside the outer ring.
        if (yScaleMax != null) {
        	
        	// The maximum is mapped through the value scale to get the negative radius of the
        	// outer ring.
        	double outerTick = ObjectConverter.toDouble(_valueScale.scale().getValue(null, yScaleMax, 0, 0));
        	String path = RadarBackgroundComponentImpl.buildGridPath(spokeDomain.size(), outerTick, chartCenter.getX(), chartCenter.getY(), false);
        	
            _clipElements.clipPath(path) //
                    .applyTo(chartElements) //
                    .run((Selection<?>)context.node.select("defs")); //$NON-NLS$
        } else {
            // Without a maximum, any clip left from an earlier draw is taken off the elements
            // group.
            this._clipElements.removeFrom(chartElements);
        }
       
        // Execute legend updates
        _legends.rectangle(this.legendRect).draw();

        // Clears the pending update state, which the next draw checks through isUpdateNothing()
        // and updateType.
        this.resetUpdate();

        // Once everything is finished, assign bundle-shape class to all elements that fill shapes with the color
        // from the palette/class, so themes can be applied to the chart later
        _chart.selectAll(".element-shape").classed("bundle-shape", true);  //$NON-NLS$
        _chart.selectAll(".legendShape").classed("bundle-shape", true);  //$NON-NLS$
        
        // Done.  Return null to notify drawing has finished
        return null;

    }

    /**
     * Returns null for a null accessor, and returns the accessor unchanged when no minimum is set.
     */
    private SingleValueFunction<Object, Object> correctedValueAccessor(final SingleValueFunction<Object, Object> yValueAccessor, Object yScaleMin) {
        
    	if (yValueAccessor == null) {
            return null;
        }
        if (yScaleMin == null) {
            return yValueAccessor;
        }
        final double yScaleMinValue = ObjectConverter.toDouble(yScaleMin);  
        return new SingleValueFunction<Object, Object>() {

            public Object getValue(Object d) {
                Object yValue = yValueAccessor.getValue(d);
                // Keeps a value equal to the minimum, since only values strictly below it are
                // dropped. Null rows and null values also give null.
                if ((d != null) && (yValue != null) && !(yScaleMinValue > ObjectConverter.toDouble(yValue))) {
                    return yValue;
                }
                return null;
            }
        };
    }
            
    /**
     * Returns null for any other role, and also before the first layout, when the scale fields are
     * still unset.
     */
    public CoordinateScale getCoordinateScale(String role) {
        if ("ROLE_X1".equals(role)) {
            return this._categoryScale;
        }
        if ("ROLE_Y1".equals(role)) {
            return this._valueScale;
        }
        // No other axis roles implemented
        return null;
    }
    
    /**
     * Each axis part is shown or hidden by setting the visibility style, and shown parts also get
     * their configured stroke.
     */
    private void styleAxis() {   	

        // The y-axis line is drawn as the spoke line carrying the axis class, so hiding the y line
        // hides that spoke's line.
        if (!getBooleanProperty("axis.y.line.display")) { //$NON-NLS$
            _chart.selectAll(".spoke.axis").select("line").style("visibility", "hidden");
        }        
        
        if (getBooleanProperty("axis.y.gridlines.display")) { //$NON-NLS$
            // Visible y gridlines are the circular grid paths; an empty dash array becomes null,
            // and the style is then not applied.
            _chart.selectAll(".gridline.grid").select("path").style("stroke", (Object) this.context.getPropertyValue("axis.y.gridlines.style.stroke"))
                    .style("stroke-dasharray", this.normalizeDashArray((String)this.context.getPropertyValue("axis.y.gridlines.style.stroke-dasharray")))
            .style("visibility", "visible");
        } else {
            _chart.selectAll(".gridline.grid").select("path").style("visibility", "hidden");
        }

        if (getBooleanProperty("axis.x.line.display")) { //$NON-NLS$
            _chart.selectAll(".gridline.axis").select("path").style("stroke", (Object) this.context.getPropertyValue("axis.x.line.style.stroke"))
            .style("visibility", "visible");
        } else {
            // The x-axis stroke colour is set even while hidden, so it is already in place when
            // the line is shown again.
            _chart.selectAll(".gridline.axis").select("path").style("stroke", (Object) this.context.getPropertyValue("axis.x.line.style.stroke"))
            .style("visibility", "hidden");
        }
    
        if (getBooleanProperty("axis.x.ticks.display")) { //$NON-NLS$
        	_chart.selectAll(".spoke-tick-line").style("stroke", (Object) this.context.getPropertyValue("axis.x.ticks.style.stroke"))
        	.style("visibility", "visible");
        } else {
        	_chart.selectAll(".spoke-tick-line").style("visibility", "hidden");
        }
        
        if (getBooleanProperty("axis.x.gridlines.display")) { //$NON-NLS$
            _chart.selectAll(".spoke.grid").select("line").style("stroke", (Object) this.context.getPropertyValue("axis.x.gridlines.style.stroke"))
                    .style("stroke-dasharray", this.normalizeDashArray((String)this.context.getPropertyValue("axis.x.gridlines.style.stroke-dasharray")))
            .style("visibility", "visible");
        } else {
            _chart.selectAll(".spoke.grid").select("line").style("visibility", "hidden");
        }
    	
    }
    
    /**
     * A simple function that takes the given dasharray and only uses if it is valid.
     * A value of <code>null</code> or zero length will result in <code>null</code>
     * and results in the consumer ignoring it. This will allow the user to define
     * the dash array for things that can support it.
     * 
     * @param dashArray The proposed dash array pattern 
     * @return The pattern to use or <code>null</code> if the pattern is invalid.
     */
    public String normalizeDashArray(String dashArray) {
        return ((dashArray != null) && (dashArray.length() > 0))  ? dashArray : null;
    }

    @Override
    protected String[] getGroupStructure() {
        // The draw code selects defs, g.radarbackground, g.element-group, g.element-path,
        // rect.background elements and g.legend from this structure, so renaming an entry means
        // changing those selectors too.
        return new String[] { "defs", //$NON-NLS$ //$NON-NLS$
                "g.vizlibrary vizlibrary-radar", //$NON-NLS$ 
                "(", //$NON-NLS$ 
                "rect.background chart", //$NON-NLS$ 
                "g.chart", //$NON-NLS$ 
                "(", "g.content", "(", //$NON-NLS$ //$NON-NLS$ 
                "rect.background elements", //$NON-NLS$ 
                "g.radarbackground", "g.elements", "(", //$NON-NLS$ //$NON-NLS$ //$NON-NLS$ 
                "g.element-group", "g.element-path", ")", //$NON-NLS$ //$NON-NLS$ 
                ")", //$NON-NLS$ 
                ")", //$NON-NLS$ 
                "g.legends", "(", //$NON-NLS$ //$NON-NLS$ 
                "g.legends-layout", "g.legend", //$NON-NLS$ //$NON-NLS$ 
                ")", //$NON-NLS$ 
                ")" }; //$NON-NLS$ 
    }

}
