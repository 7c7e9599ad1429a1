/*
 * Draws a line chart, optionally with point markers and point labels, from the rows of the "data"
 * dataset. setup() binds the highlight, unhighlight and deselectAll actions to mouse events and
 * creates the line and point components that every later draw reuses, so it must run before
 * draw(). draw() works in stages gated by updateType: 0 rebuilds the line series and the derived
 * point lists, 1 or less rebuilds the scales, axes and layout, and 2 or less reapplies zoom; other
 * values restyle using the data, scales and zoom copies kept in fields from earlier draws.
 * configureDataLabels positions each point's label by reading the neighbouring entries of
 * _pointData and the current scales, so it depends on state set earlier in the same draw.
 */
package com.ibm.vida.rave.bundles.lineBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.ComponentConfiguration;
import com.ibm.vida.rave.bundles.components.LineComponentImpl;
import com.ibm.vida.rave.bundles.components.PointComponentImpl;
import com.ibm.vida.rave.bundles.data.LineDataUtilities;
import com.ibm.vida.rave.bundles.data.PointDataUtilities;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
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
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * Line Position View
 */
public class LineView extends BundleView {

	/**
	 * Dataset and slot names read by draw; the "color" slot drives line grouping, both palettes
	 * and the legend, and "key" supplies the point component's key.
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
	private static final String DATASLOT_LABEL = "label";
	@InlineStringConstant
	private static final String DATASLOT_KEY = "key";


	/************************************************************************
	 * Line properties
	 ************************************************************************/
	@InlineStringConstant
	private static final String LINE_WITH_POINTS_SYMBOL = "lineWithPoints.symbol";
	/**
	 * draw compares this value with "line", "points" and "line_points": "line" switches the legend
	 * to the line symbol, "points" gives the line component null data, and "line_points" or
	 * "points" draws every point with the symbol property.
	 */
	@InlineStringConstant
	private static final String LINE_WITH_POINTS_DISPLAY = "lineWithPoints.display";
	@InlineStringConstant
	private static final String LINE_INTERPOLATE_PROPERTY = "lineWithPoints.interpolate";
	/**
	 * Read once per draw, passed to the line component, and also used to pick the gap point list
	 * when points would otherwise be hidden.
	 */
	@InlineStringConstant
	private static final String LINE_MISSING_AS_GAP_PROPERTY = "lineWithPoints.showMissingAsGap";
	@InlineStringConstant
	private static final String LINE_WITH_POINTS_LABEL_DISPLAY = "lineWithPoints.label.display";
	/**
	 * Label types "PercentOfColor" and "PercentOfCategory" switch the label accessor to a fraction
	 * and, without a custom formatter, to a percent format.
	 */
	@InlineStringConstant
	private static final String LINE_WITH_POINTS_LABEL_TYPE = "lineWithPoints.label.type";
	@InlineStringConstant
	private static final String LINE_WITH_POINTS_LABEL_CONTRAST_COLOR = "lineWithPoints.label.contrastColor";
	@InlineStringConstant
	private static final String LINE_WITH_POINTS_LABEL_SHADOW = "lineWithPoints.label.shadow";
	@InlineStringConstant
	private static final String LINE_WITH_POINTS_LABEL_FONT = "lineWithPoints.label.font";

	/************************************************************************
	 * Instance Variables
	 ************************************************************************/

	/**
	 * Line Component
	 */
	private LineComponentImpl _lineComponent = null ;

	/**
	 * Point Component per LINE_WITH_POINT
	 */
	private PointComponentImpl _pointComponent;

	/**
	 * Built from the x and y slots only when updateType is 1 or less; either stays null when
	 * makeCoordinateScale returns null, and transpose decides which one maps to screen x.
	 */
	private CoordinateScaleImpl _dependentScale;
	private CoordinateScaleImpl _independentScale;

	/**
	 * All line data
	 */
	private ArrayEx<LineDataUtilities.LineDatum> _lineData = null ;

	/**
	 * List of points visible
	 */
	private List<PointDataUtilities.PointDatum> _pointData = null;
	
	/**
	 * Points drawn when missing values are shown as gaps
	 */
	private List<PointDataUtilities.PointDatum> _pointNPNData = null;

	/**
	 * Copies of the screen-x and screen-y scales taken after their domains are adjusted; with
	 * transpose the dependent copy goes to zoomXScale, so each copy always matches the axis it
	 * ends up on.
	 */
	private AbstractScale<?, ?> zoomXScale;
	private AbstractScale<?, ?> zoomYScale;
	/**
	 * Handle of the pending axis redraw after a zoom ends; it is cleared before rescheduling and
	 * set to null when it fires, so only the latest zoom end redraws.
	 */
	private Object zoomendedTimer;

	public LineView(BundleContext context){
		super(context);
	}	
	
	@Override
	protected boolean isAxesManagerRequired() {
		return true;
	}

	/**
	 * super.setup() runs before the actions are looked up; draw relies on the _lineComponent and
	 * _pointComponent created at the end of this method.
	 */
	@Override
	public void setup(){
		super.setup();

		// Bind common behaviors.
		BundleUtils.setupDefaultActions(context, ".chart .element-shape", null);

		// Final copy of this that the anonymous listeners and binding operations below use to
		// reach the view's context.
		final LineView self = this;

		// Action highlight.
		final ActionImpl highlightAction = (ActionImpl) this.context.actions.action("highlight");
		final ActionImpl unhighlightAction = (ActionImpl) this.context.actions.action("unhighlight");
		
		// Lines pass a 4px stroke-width map along with the selection, while points pass only the
		// selection; the ".default" namespace lets the unbind function remove exactly these
		// handlers.
		highlightAction.setBindFn(new BundleUtils.BindingOperation(){

			@Override
			public void call() {
				self.context.node.selectAll(".element-line .element-shape")
					.on("mouseenter.default", new SelectorEventListener<Event>(){
					public void onEvent(SceneNode element, Object data, int index,
							int groupIndex, Event event) {
						OMap<String,Object> attributes = new OMap<String,Object>();
						attributes.put("stroke-width", "4px");
						Object selection = Rave.select(element);
						highlightAction.call(new Object[]{selection, attributes});
					}
				});
				self.context.node.selectAll(".element-point .element-shape")
					.on("mouseenter.default", new SelectorEventListener<Event>(){
					public void onEvent(SceneNode element, Object data, int index,
							int groupIndex, Event event) {						
						Object selection = Rave.select(element);
						highlightAction.call(new Object[]{selection});
					}
				});
			}
		});

		// Clears mouseenter.default on every .element-shape, which covers both the line shapes and
		// the point shapes bound above.
		highlightAction.setUnbindFn(new BundleUtils.BindingOperation(){
			@Override
			public void call() {
				self.context.node.selectAll(".element-shape")
					.on("mouseenter.default", null);
			}				
		});
		
		// On mouse out, lines go back to 2px, the same width deselectAll restores, and points go
		// back to 0px.
		unhighlightAction.setBindFn(new BundleUtils.BindingOperation(){
			@Override
			public void call() {
				self.context.node.selectAll(".element-line .element-shape")
					.on("mouseout.default", new SelectorEventListener<Event>(){
					public void onEvent(SceneNode element, Object data, int index,
							int groupIndex, Event event) {
						OMap<String,Object> attributes = new OMap<String,Object>();
						attributes.put("stroke-width", "2px");
						Object selection = Rave.select(element);
						unhighlightAction.call(new Object[]{selection, attributes});
					}
				});
				self.context.node.selectAll(".element-point .element-shape")
					.on("mouseout.default", new SelectorEventListener<Event>(){
					public void onEvent(SceneNode element, Object data, int index,
							int groupIndex, Event event) {	
						OMap<String,Object> attributes = new OMap<String,Object>();
						attributes.put("stroke-width", "0px");
						Object selection = Rave.select(element);
						unhighlightAction.call(new Object[]{selection, attributes});
					}
				});
			}				
		});

		// Removes the mouseout.default handlers from all shapes, mirroring the highlight unbind.
		unhighlightAction.setUnbindFn(new BundleUtils.BindingOperation(){
			@Override
			public void call() {
				self.context.node.selectAll(".element-shape")
					.on("mouseout.default", null);
			}				
		});


		// Action deselectAll
		final ActionImpl deselectAllAction = (ActionImpl) this.context.actions.action("deselectAll");
		// First resets every shape to stroke 0, opacity 1 and no "selected" property, then sets
		// line shapes back to stroke 2; reversing the two steps would leave lines with no stroke.
		SelectorEventListener<Event> deselectAllEventListener = new SelectorEventListener<Event>(){
			public void onEvent(SceneNode element, Object data, int index,
					int groupIndex, Event event) {
				self.context.node.selectAll(".element-shape")
					.style("stroke-width", 0)
					.style("opacity", 1)
					.property("selected", null);				
				self.context.node.selectAll(".element-line .element-shape")
					.style("stroke-width", 2);	
			}
		};
		// The helper binds this listener to click and touchstart, both in the default namespace,
		// on the .background node.
		deselectAllAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context, ".background", 
				new String[]{"click.default", "touchstart.default"}, deselectAllEventListener));

		// The line component reads each series' points and group through LineDataUtilities
		// accessors, so it expects LineDatum objects as data.
		_lineComponent = new LineComponentImpl(context.instanceId() + "line");

		_lineComponent
			.pointsAccessor(LineDataUtilities.POINTS_ACCESSOR)
			.groupAccessor(LineDataUtilities.GROUP_ACCESSOR);
		
		// initialize the point component with default property
		this._pointComponent = new PointComponentImpl(context.instanceId() + "point");
		
		// The point component reads x and y from PointDatum objects, the type produced by the
		// point lists built in draw.
		this._pointComponent
			.independentAccessor(PointDataUtilities.X_ACCESSOR)
			.dependentAccessor(PointDataUtilities.Y_ACCESSOR)
		;
	}

	/**
	 * Every return path yields null, so callers get no pending draw operation from this view.
	 */
	public AsyncDrawOperation draw(){

		// When nothing needs updating, only the render callbacks are re-run on the shapes and axes
		// left by the previous draw; no data or layout is touched.
		if(this.isUpdateNothing()){
			// execute actions using references from last update
			if(context.getRenderCallback() != null){
				this._chart.selectAll(".element-shape").call(context.getRenderCallback(),
						new Object[] {"elements"});
				this._axes.executeRenderCallbacks();
			}
			return null;
		}

		// establish SVG group structure for update
		preDraw("g.vizlibrary-line");
		// If validation fails, the group structure from preDraw exists but no data, scale or
		// component has been updated.
		if(!validateDataModel("g.element-group", "g.grid", "g.axis")){
			return null;
		}

		// execute any pre-render callback
		if(context.getPrerenderCallback() != null){
			_chart.call(context.getPrerenderCallback());
		}

		String effect = getStringProperty("effect.name");
		// The same duration drives the legend, axes, clip and component transitions, and the
		// legend transition is switched off when the effect is "none".
		int duration = getEffectDuration(effect);

		DataSet dataSet = dataModel.dataset(DATASET_DATA);
		
		DataSlotEntry yDataSlotEntry = dataSet.slot(DATASLOT_Y).entry();
		DataSlotEntry colorDataSlotEntry = dataSet.slot(DATASLOT_GROUP).entry();
		
		// allow user to override grouping label when only one series exists
		if(colorDataSlotEntry == null && yDataSlotEntry != null){
			// With no colour slot bound but a y slot present, there is only one series, so the
			// group slot takes the y slot's label.
			dataSet.slot(DATASLOT_GROUP).overrideLabel(yDataSlotEntry.label());
		}

		// dataSet.data() must be a List for this cast; the resulting rows feed buildLines and both
		// makeCoordinateScale calls.
		ArrayEx<Object> data = ObjectConverter.listToArray((List<?>) dataSet.data());
		boolean transpose = this.getBooleanProperty("transpose");

		// This palette colours whole lines through GROUP_ACCESSOR on LineDatum; points get a
		// second palette further down that reads the original row instead.
		Palette colorPalette = this.getPalette();
		colorPalette.setData(dataSet, DATASLOT_GROUP);
		colorPalette.setAccessor(LineDataUtilities.GROUP_ACCESSOR);

		/**
		 *  Setup Legend
		 */
		String legendPosition = getLegendPosition();
		
		String drawOptions = getStringProperty(LINE_WITH_POINTS_DISPLAY);
		
		// Legend index 0 gets the group palette; its shape is the symbol property unless the
		// display option is "line".
		this._legends
			.visible(this.isShowLegend())
			.position(legendPosition)
			.transition(!"none".equals(effect), duration)
			.setPreExecute(this.context.getPreExecute())
			.selector(0,this.context.node.selectAll("g.legend"))
			.palette(0, colorPalette)
			.shape(0,(!drawOptions.equals("line") ? this.getStringProperty(LINE_WITH_POINTS_SYMBOL) : "compositeViewLegendLineSymbol"))
			.title(0, this.context.getDataSlotLabel("legend.title",dataSet.slot(DATASLOT_GROUP).entry()))
			.titleFill(0, ObjectConverter.asString(this.context.getPropertyValue("legend.titlestyle.fill")))
			.titleFontSize(0, ObjectConverter.asString(this.context.getPropertyValue("legend.titlestyle.fontsize")))
			.titleFontFamily(0, ObjectConverter.asString(this.context.getPropertyValue("legend.titlestyle.fontfamily")))
			.setDataSlot(0, dataSet.slot(DATASLOT_GROUP).entry())
		;

		/**
		 *  Data Updates.
		 */
		if(updateType == 0){
			// Only a full update rebuilds the series, passing the rows, an x accessor, a domain
			// checker for x, a y accessor and a group accessor; every later point list derives
			// from this result.
			DataSlotEntry xEntry = dataSet.slot(DATASLOT_X).entry();
			this._lineData = LineDataUtilities.buildLines(
					data,
					accessorOf(xEntry),
					domainCheckerOf(data, xEntry),
					accessorOf(dataSet.slot(DATASLOT_Y).entry()),
					accessorOf(dataSet.slot(DATASLOT_GROUP).entry()));

			// When deselectAll is auto bound, selection styling on existing points is cleared
			// before new data is drawn.
			if(this.context.actions.action("deselectAll").autoBind()){
				this.context.actions.action("deselectAll").call(
						new Object[]{this.context.node.selectAll(".element-point .element-shape")});
			}
		}

		/**
		 *  Create Axes
		 */
		if(updateType <= 1){
			// create scales
			this._independentScale = ScaleManager.<CoordinateScaleImpl>makeCoordinateScale(data, dataSet.slot(DATASLOT_X).entry());
			// Both scales are rebuilt from the current rows at updateType 0 or 1, then have their
			// domains adjusted before the axes receive them.
			this._dependentScale = ScaleManager.<CoordinateScaleImpl>makeCoordinateScale(data, dataSet.slot(DATASLOT_Y).entry());

			// update the domain/range of the independent and dependent scales
			if(this._dependentScale != null){
				// The y domain is adjusted in the order includeZero, expandZeroExtent(false),
				// nice, expandPixels; the x scale below uses expandZeroExtent, nice, then
				// includeZero.
				if (this.getBooleanProperty("axis.y.scale.includeZero")){
					this._dependentScale.includeZero();
				}
			
				// choose to calculate extent or to use pre-computed extent
				this._dependentScale.expandZeroExtent(false);
				if (this.getBooleanProperty("axis.y.scale.nice")){
					this._dependentScale.nice();
				}

				// add padding for width of point so that ends of line are seen
				double pixels = 2 + Math.sqrt(this.getCSSSizeToPixelNumber("lineWithPoints.size"));
				// Padding leaves room for the point marker at each end; for a 16px point size,
				// pixels = 2 + sqrt(16) = 6.
				this._dependentScale.expandPixels(pixels,true);
				
				// The copy is taken before the axes set ranges, so the zoom domain kept here
				// includes zero, nice and pixel padding.
				if(transpose){
					this.zoomXScale = this._dependentScale.scale().copy();					
				}else{
					this.zoomYScale = this._dependentScale.scale().copy();
				}
			}

			if(this._independentScale != null){
				// choose to calculate extent or to use pre-computed extent
				this._independentScale.expandZeroExtent(false);
				if (this.getBooleanProperty("axis.x.scale.nice")){
					this._independentScale.nice();
				}
				if (this.getBooleanProperty("axis.x.scale.includeZero")){
					this._independentScale.includeZero();
				}
				if(transpose){
					this.zoomYScale = this._independentScale.scale().copy();
				}else{
					this.zoomXScale = this._independentScale.scale().copy();
				}
			}

			// Slot 0 carries the independent (x1) scale and slot 2 the dependent (y1) scale,
			// matching the roles getCoordinateScale answers.
			this._axes
				.visible(true)
				.pixAlign(true)
				.duration(duration)
				.transpose(transpose)
				.scale(0, this._independentScale)
				.scale(2, this._dependentScale)
				.setDataSlot(0, dataSet.slot(DATASLOT_X).entry())
				.setDataSlot(2, dataSet.slot(DATASLOT_Y).entry())
				.useDefaultSelectors()
				.useDefaultX1Properties(true)
				.useDefaultY1Properties(true)
				.setTickFormatter(0, dataSet.slot(DATASLOT_X).entry())
				.setTickFormatter(2, dataSet.slot(DATASLOT_Y).entry())
			;

			// do Axes pre-layout which creates groups and ticks, so that measurements can be made
			this.prepareLayoutComponent();
			this.prepareLayoutSizables(_layoutComponent,  false, true, true, false, this._legends.anyVisible());
			// The layout component's chosen legend position replaces the requested one and is
			// handed back to the legends after layout.
			legendPosition = this._layoutComponent.legendPosition();
			
			boolean isLegendLeftOrRight = "left".equals(legendPosition) || "right".equals(legendPosition);

			// Legends beside the chart are pre-laid out before the axes; legends above or below
			// are pre-laid out after them, with the boolean flag flipped.
			if(isLegendLeftOrRight){
				this._legends.preLayout(this._layoutComponent,  false);
				this._axes.preLayout(this._layoutComponent, false, 0.1, 0.05, 0, 0.1, 0.05, 0);				
			}
			else{
				this._axes.preLayout(this._layoutComponent, true, 0.1, 0.05, 0, 0.1, 0.05, 0);				
				this._legends.preLayout(this._layoutComponent, true);
			}

			// Layout must run before the axes take their bounds, because setScaleRanges sizes the
			// scales from those measured bounds.
			this._layoutComponent.layout();
			this._legends.position(legendPosition);

			// adjust the sizes of the scale based on measurements and re-do the scales
			this._axes
				.useBoundsFromLayout(this._layoutComponent)
				.setScaleRanges(0.1, 0, 0);
			
			// Zoom is reset only when scales were rebuilt, after their ranges are final.
			this.resetZoom();
		}

		// reorder line points per category positions
		if(updateType == 0){
			// Sorting runs only on a full update and only after the x scale exists with its final
			// domain; it reorders points within each line.
			if (this._independentScale != null && this.getBooleanProperty("sortX")){		
				LineDataUtilities.sortLines(this._lineData, this._independentScale);
			}
		}

		/**
		 * Compute derived data 
		 */
		if(updateType == 0){
			// Both point lists are built after sorting, so their order follows the sorted lines,
			// which the label positioning in configureDataLabels depends on.
			this._pointData = LineDataUtilities.getLineWithPoints(_lineData);
			this._pointNPNData = LineDataUtilities.getNPNPoints(_lineData);
			
		}

		/**
		 *  Update chart content
		 */
		RectStruct chartRect = this._layoutComponent.elementRect();

		// The clip rectangle follows the element area computed by layout and is animated with the
		// same duration.
		this._clip.clipRect(chartRect).applyTo(_chart.select(".content"))
			.run(this.context.node.select("defs").transition().duration(duration));

		this._chart.select("rect.background.elements")
			.attr("x", chartRect.x)
			.attr("y", chartRect.y)
			.attr("width", chartRect.width)
			.attr("height", chartRect.height);

		this._legends.rectangle(this._layoutComponent.legendRect());

		// With transpose the dependent scale lies along screen x; these two locals serve only the
		// zoom setup below.
		CoordinateScaleImpl xScale = transpose ? this._dependentScale : this._independentScale;
		CoordinateScaleImpl yScale = transpose ? this._independentScale : this._dependentScale;
		
		this.setBackgroundProperties(chartRect, duration);
		
		// The casts keep the fluent chain typed as LineComponentImpl after setPreExecute and
		// setRenderCallback, so interpolate can follow; with display "points" the line data is
		// null.
		boolean showMissingAsGap = this.getBooleanProperty(LINE_MISSING_AS_GAP_PROPERTY);
		((LineComponentImpl) ((LineComponentImpl) this._lineComponent
			.data( !drawOptions.equals("points") ? this._lineData.toArray() : null)
			.independentScale(this._independentScale)
			.dependentScale(this._dependentScale)
			.transpose(transpose)
			.colorPalette(colorPalette)
			.effect(effect)
			.showMissingAsGap(showMissingAsGap)		
			// setup events and/or counter for prerender and post render callbacks
			.setPreExecute(this.context.getPreExecute())) 
			.setRenderCallback(this.context.getRenderCallback()))
			.interpolate(this.getStringProperty(LINE_INTERPOLATE_PROPERTY) );

		// The transition applies the line component to the line group, animating over the effect
		// duration.
		this._chart.selectAll("g.element-line")
			.transition().duration(duration)
			.call(_lineComponent);
		

		// Full point data is used when points are drawn or labels are shown, so label indexes
		// always match _pointData; otherwise only gap points are drawn, or none at all.
		if(drawOptions.equals("line_points") || drawOptions.equals("points") || this.isShowPointLabels() )
			this._pointComponent.data(this._pointData.toArray());
		else
			this._pointComponent.data(showMissingAsGap ? this._pointNPNData.toArray() : null);
		
		// Point colours come from the group slot value read through originalDatumAccessor, since
		// the point component holds PointDatum objects rather than LineDatum ones.
		Palette pointsColorPalette = this.getPalette();
		pointsColorPalette.setData(dataSet, DATASLOT_GROUP);
		pointsColorPalette.setAccessor(originalDatumAccessor(
				accessorOf(dataSet.slot(DATASLOT_GROUP).entry())));
		
		// This runs before the chain below, whose labelFont call replaces any font set inside
		// configureDataLabels.
		this.configureDataLabels(dataSet);
		
		((PointComponentImpl) ((PointComponentImpl) _pointComponent
			.bounds(chartRect)
			.independentScale(this._independentScale)
			.dependentScale(this._dependentScale)
			.transpose(transpose)
			.colorPalette(pointsColorPalette)
			.labelFont(getBackgroundConstrastLabelStyle(this.getBooleanProperty(LINE_WITH_POINTS_LABEL_CONTRAST_COLOR)
			 , getStringProperty(LINE_WITH_POINTS_LABEL_FONT)))
			.labelContrast(this.getBooleanProperty("lineWithPoints.label.contrastColor"))
			.labelShadow(this.getBooleanProperty("lineWithPoints.label.shadow"))
			.effect(effect)
			.key(originalDatumAccessor(
					accessorOf(dataSet.slot(DATASLOT_KEY).entry()))))
			.setPreExecute(this.context.getPreExecute())) 
			.defaultSize(this.getCSSSizeToPixelNumber("lineWithPoints.size"))	
			.symbol(drawOptions.equals("line_points") || drawOptions.equals("points") ? this.getStringProperty(LINE_WITH_POINTS_SYMBOL) : null)
		;

		// The points are drawn after the lines, inside the point group.
		this._chart.selectAll("g.element-point")
			.transition().duration(duration)
			.call(_pointComponent);
		/**
		 *  Update axes and labels
		 */
		this._axes
			.visible(true)
			.duration(duration)
			.useDefaultSelectors()
			.useDefaultX1Properties(true)
			.useDefaultY1Properties(true)
			.setTickFormatter(0, dataSet.slot(DATASLOT_X).entry())
			.setTickFormatter(2, dataSet.slot(DATASLOT_Y).entry())
		;

		// Axes and legends are drawn only after both components, using the scales the components
		// just used.
		this._axes.draw();
		this._legends.draw();

		if(updateType <= 2){
			// The zoom property accepts "all", "x" or "y"; the stored copies overwrite the live
			// scale domains only on the axes it names.
			String ops = this.getStringProperty("zoom");
			
			if(xScale != null && (ops.equals("all") || ops.equals("x"))){
				xScale.scale().domain(this.zoomXScale.domain());				
			}
			
			if(yScale != null && (ops.equals("all") || ops.equals("y"))){
				yScale.scale().domain(this.zoomYScale.domain()) ;			
			}
					
			final LineView self = this;
			Zoom zoom = (Zoom) this.context.actions.action("zoom").get("zoom");
			// The redraw callback re-applies both components without a transition and redraws the
			// axes, returning the chart selection to the zoom behaviour.
			ComponentConfiguration.configureZoom((Selection) this._chart, zoom,xScale, yScale,
				null, null, null, chartRect,
				this._zoomP, this._zoomS, this.getStringProperty("zoom"),
				new RunFunction<SceneNode>(){
					@Override
					public Object run(SceneNode context, Object... args) {
						self._chart.selectAll("g.element-line").call(_lineComponent);	
						// if there exists a point component
						if(self._pointComponent != null)
							self._chart.selectAll("g.element-point").call(_pointComponent);	
						
				    	self._axes.redraw(true);	
				    				    	
						return self._chart;
					}
				});	
			
			// After a zoom ends, when the axes report labels hidden during pan or zoom, a redraw
			// is scheduled 300 ms later; a new zoom end cancels the pending one first.
			zoom.on("zoomend.hideLabels", new RunFunction<SceneNode>() {
				@Override
				public Object run(SceneNode context, Object... args) {
					if(self._axes.hideAnyPanZoom()) {
						if(self.zoomendedTimer != null){
							EventQueue.clearTimeout(self.zoomendedTimer);
						}
						self.zoomendedTimer = EventQueue.setTimeout(new com.ibm.vida.rave.core.util.Runnable(){
							public void run() {
								self.zoomendedTimer = null;
								self._axes.redraw(false);
							}								
						},300);
					}
					return null;
				}
			});
		}

		/**
		 * Update rendering status
		 */
		this.resetUpdate();
		// Shapes and legend shapes are tagged bundle-shape after drawing so later selections can
		// find them.
		this._chart.selectAll(".element-shape").classed("bundle-shape", true);
		this._chart.selectAll(".legendShape").classed("bundle-shape", true);

		// execute any post-render callback
		if(context.getPostrenderCallback() != null){
			// The post-render callback runs last, after update flags are reset.
			_chart.call(context.getPostrenderCallback());
		}

		return null;
	}

	/**
	 * Returns null for any other role, and also before the first draw at updateType 0 or 1 has
	 * built the scales.
	 */
	public CoordinateScale getCoordinateScale(String role) {
		if("ROLE_X1".equals(role)){
			return this._independentScale;
		} else if("ROLE_Y1".equals(role)){
			return this._dependentScale;
		}
		return null;
	}

	/**
	 * The null point property needs a partial render update when lines are drawn with points
	 */
	@Override
	protected int requireUpdate(String property){
		// Returning 4 for this property while lines and points are shown makes draw skip the data,
		// scale and zoom stages, since 4 is above 2, and only restyle.
		if(property.equals("lineWithPoints.nullpointnull") && this.getStringProperty(LINE_WITH_POINTS_DISPLAY).equals("line_points")){
			return 4;


		}

		return super.requireUpdate(property);
	}
	
	/**
	 * With labels off, every label setting on the point component is cleared so earlier labels are
	 * not kept.
	 */
	protected void configureDataLabels(DataSet dataSet){
		// setup data labels
		if(!this.isShowPointLabels()){
			this._pointComponent.itemLabel(false);
			this._pointComponent.itemLabelPosition(null);
			this._pointComponent.labelFont(null);
			this._pointComponent.labelAccessor(null);	
			this._pointComponent.labelFormatter(null);
			return;
		}
		final LineView self = this;

		// Position is chosen from pixel angles to the neighbouring points in _pointData; the first
		// and last points get 0.
		ValueFunction<Object, Integer> dataLabelPosition = new ValueFunction<Object, Integer>(){
			@Override
			public Integer getValue(Object context, Object data, int index, int groupIndex) {
				PointDataUtilities.PointDatum currentData = (PointDataUtilities.PointDatum)data;
				PointDataUtilities.PointDatum prevData = index == 0 ? null : self._pointData.get(index-1);
				PointDataUtilities.PointDatum nextData = index == self._pointData.size() - 1 ? null : self._pointData.get(index+1); 
				
				if(prevData == null || nextData == null)
					return 0;
								
				// atan2(dy, dx) gives angles from -180 to 180 degrees; for a previous point at
				// dx=-10, dy=5 the angle is about 153.4 degrees.
				double angleWithPreviousPoint = Math.atan2(
					self._dependentScale.center(prevData._y).doubleValue() - self._dependentScale.center(currentData._y).doubleValue(),
			        self._independentScale.center(prevData._x).doubleValue()	- self._independentScale.center(currentData._x).doubleValue());
				
				double angleWithNextPoint = Math.atan2(
						self._dependentScale.center(nextData._y).doubleValue() - self._dependentScale.center(currentData._y).doubleValue(),
				        self._independentScale.center(nextData._x).doubleValue() - self._independentScale.center(currentData._x).doubleValue());
				
				// Both neighbours at angles of 0 or below gives 2; both at 0 or above gives 0, as
				// does a previous angle within 30 degrees of 180 with a next angle within 30
				// degrees of 0, such as 153.4 and -26.6.
				if(angleWithNextPoint <= 0 && angleWithPreviousPoint <= 0){
					return 2;
				}
				else if(angleWithNextPoint >= 0 && angleWithPreviousPoint >= 0 ||
						(180 - Math.abs(Math.toDegrees(angleWithPreviousPoint)) < 30 && Math.abs( Math.toDegrees(angleWithNextPoint)) < 30) ){
					return 0;
				}
				
				
				
				// For mixed angles such as previous 116.6 and next -63.4, 180 - 116.6 = 63.4 is
				// above 30 and gives 3; exactly 30 gives 4.
				return 180 - Math.abs(Math.toDegrees(angleWithPreviousPoint)) > 30 ? 3 :  4;
			}
  			
		};

		// The label accessor comes from the label slot, or from the label type when no label slot
		// is bound.
		final SingleValueFunction<Object,Object> labelAccessor = this.getlDataLabelAccessor(dataSet, DATASLOT_LABEL, false);
		DataSlotEntry labelEntry = getEntryForDataLabelFormatter(dataSet, DATASLOT_LABEL, DATASLOT_Y);
		// The role is "ROLE_NONE" when a label slot is bound and "ROLE_Y2" otherwise.
		final ValueFunction<Object, String> labelFormatter = this.context.getCustomFormatterForElementLabels(labelEntry, 
				dataSet.slot("label").entry() != null ? "ROLE_NONE" : "ROLE_Y2");
		// this is a unique case. need to see if we can assure dataLabelType is not null. 
		String dataLabel = this.getStringProperty(LINE_WITH_POINTS_LABEL_TYPE);
		
		// A one-decimal percent format replaces a missing custom formatter only for the two
		// percent label types.
		final ValueFunction<Object, String> formatter = (
				labelFormatter == null && 
						("PercentOfColor".equals(dataLabel) || "PercentOfCategory".equals(dataLabel)))  ?  this.percentFormat(1) : labelFormatter;
									

		this._pointComponent.itemLabel(true);
		this._pointComponent.labelFont(FontPropertyParser.parseCSSFont(this.getStringProperty(LINE_WITH_POINTS_LABEL_FONT)));
		this._pointComponent.labelFormatter(formatter);		
		this._pointComponent.labelAccessor(labelAccessor);
		this._pointComponent.itemLabelPosition(dataLabelPosition);
	}

	private boolean isShowPointLabels(){
		return this.getBooleanProperty(LINE_WITH_POINTS_LABEL_DISPLAY);
	}
	
	private boolean isShowDataLabelsAsPercentageOfColor(){
		String dataLabel = this.getStringProperty(LINE_WITH_POINTS_LABEL_TYPE);
		return "PercentOfColor".equals(dataLabel);
	}
	
	private boolean isShowDataLabelsAsPercentageOfCategory(){
		String dataLabel = this.getStringProperty(LINE_WITH_POINTS_LABEL_TYPE);
		return "PercentOfCategory".equals(dataLabel);
	}
	
	/**
	 * With no entry in the slot, category fraction wins over colour fraction, then y; with an
	 * entry, its value is read from the original row behind each point.
	 */
	protected SingleValueFunction<Object,Object> getlDataLabelAccessor(DataSet dataSet, String slot, boolean isInterval){
		SingleValueFunction<Object, Object> labelAccessor;
		DataSlotEntry labelEntry= dataSet.slot(slot).entry();

		if (labelEntry == null){
			if(this.isShowDataLabelsAsPercentageOfCategory())
				labelAccessor = PointDataUtilities.FRACTION_OF_CATEGORY_ACCESSOR;
			else if(this.isShowDataLabelsAsPercentageOfColor())
				   labelAccessor = PointDataUtilities.FRACTION_OF_COLOR_ACCESSOR;
			   else
				  labelAccessor = PointDataUtilities.Y_ACCESSOR;
		}
		else {
			labelAccessor = originalDatumAccessor(accessorOf(labelEntry));
		}
		
		return labelAccessor;
	}
	
	/**
	 * A "(" after a node opens its children and ")" closes them; draw selects into several of
	 * these nodes, such as g.element-line, g.element-point, rect.background.elements, g.content
	 * and g.legend, so renaming one here requires matching changes in draw.
	 */
	@Override
	protected String[] getGroupStructure() {
		String[] groups = {
				"defs",
				"g.vizlibrary vizlibrary-line", "(",
					"rect.background chart", 
					"g.chart", "(",
						"rect.background elements",
						"g.gridlines", "(",
							"g.grid left", 
							"g.grid bottom", ")",
						"g.axes", "(",
							"g.axes-layout", 
							"g.axisTransform left", 
							"g.axisTransform bottom", ")",
						"g.content", "(",
							"g.elements", "(",
								"g.element-group element-line", 
								"g.element-point", "(", 
								"g.element-group", 
								"g.element-label-group", ")",												
							")",							
						")",					
						"g.axis-callout",")",									
					"g.legends", "(",
						"g.legends-layout", 
						"g.legend", ")",
					")",
				};
		return groups;
	}
	
}
