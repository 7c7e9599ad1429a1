/*
 * Draws a tornado chart: a transposed interval chart whose x slot gives the categories on the
 * vertical axis and whose y slot gives the bar lengths, with the first color group drawn positive
 * and the others negated. draw() turns the "data" dataset into IntervalData lists, builds scales,
 * and lays out either one chart (labelLocation "left") or two halves that share the category
 * scale, then draws interval components, axes and legend, rewrites tick-label signs and wires
 * zoom. The IntervalData lists, scales, saved zoom domain copies and labelLocation are fields
 * shared between draw() and the zoom callbacks. setup() must run before draw() because it creates
 * the components that draw() uses. updateType sets how far draw() rebuilds: 0 rebuilds data, 1 or
 * less rebuilds scales and layout, and 2 or less restores zoom domains.
 */
package com.ibm.vida.rave.bundles.tornadoBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.AxesManager;
import com.ibm.vida.rave.bundles.components.ChartLayoutComponentImpl;
import com.ibm.vida.rave.bundles.components.ClipPathComponentImpl;
import com.ibm.vida.rave.bundles.components.ComponentConfiguration;
import com.ibm.vida.rave.bundles.components.IntervalComponentImpl;
import com.ibm.vida.rave.bundles.components.IntervalDataUtilities.IntervalData;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.collections.ArrayEx.ArrayValueFunction;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.util.Runnable;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.LinearCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * Implementation for the Tornado View bundle.
 */
public class TornadoView extends BundleView {
	@InlineStringConstant private static final String DATASET_DATA = "data";
	@InlineStringConstant private static final String DATASLOT_X = "x";
	@InlineStringConstant private static final String DATASLOT_Y = "y";
	@InlineStringConstant private static final String DATASLOT_COLOR = "color";

	/**
	 * Reads the group value stored in an IntervalData; it is given to the palette so bars are
	 * colored from the row built by createData rather than from the raw datum.
	 */
	SingleValueFunction<Object, Object> _colorAccessor;

	/**
	 * All accepted rows, with every row outside the first color group negated; single-chart mode
	 * draws this list directly.
	 */
	private ArrayEx<IntervalData> _intervalData;
	/**
	 * Right-hand data in two-chart mode: the first group's rows, or the whole list when there is
	 * only one group.
	 */
	private ArrayEx<IntervalData> _intervalData2;
	/**
	 * Left-hand data in two-chart mode: the second group's rows (already negative), or a negated
	 * copy of the whole list when there is only one group.
	 */
	private ArrayEx<IntervalData> _intervalData3;

	private CoordinateScaleImpl _independentScale;
	private CoordinateScaleImpl _dependentScale;
	private CoordinateScaleImpl _dependentScale2;
	private CoordinateScaleImpl _dependentScale3;

	/**
	 * Layouts for the two halves of the two-chart mode: _layoutComponent2 covers the right part
	 * and _layoutComponent3 the left part of the outer chart rectangle.
	 */
	private ChartLayoutComponentImpl _layoutComponent2;
	private ChartLayoutComponentImpl _layoutComponent3;

	protected IntervalComponentImpl  _intervalComponent;
	protected IntervalComponentImpl  _intervalComponent3;

	private AxesManager _axes3;

	private ClipPathComponentImpl _clip3;

	/**
	 * Copies of the scales taken at layout time; setupZoom copies their domains back onto the live
	 * scales. Because the chart is transposed, zoomYScale holds the category scale and the two X
	 * copies hold the value scales.
	 */
	private AbstractScale<?, ?> zoomXScale;
	private AbstractScale<?, ?> zoomYScale;
	private AbstractScale<?, ?> zoomX2Scale;

	/**
	 * Handle of the pending label redraw after a zoom ends, or null when none is pending.
	 */
	private Object zoomendedTimer;
	/**
	 * "left" selects the single chart and any other value the two halves; the zoom handlers redraw
	 * the second half only when it equals "center".
	 */
	private String labelLocation;
	
	/**
	 * Constructor
	 * @param context
	 */
	public TornadoView(BundleContext context) {
		super(context);
	}
	
	/**
	 * Flag to specify that the Bundle needs an axes manager
	 */
	protected boolean isAxesManagerRequired() {
		return true;
	}

	/**
	 * Creates the components that draw() configures on each call, so it must run first. Default
	 * actions are bound to the chart's element shapes with a zero stroke width.
	 */
	public void setup() {
		super.setup();
		OMap<String, Object> style = new OMap<>();
		style.put("stroke-width", "0px");
		BundleUtils.setupDefaultActions(context, ".chart .element-shape", style);

		_colorAccessor = new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object data) {
				return ((IntervalData)data).color;
			}
		};

		// Each id joins the instance id with its own suffix, so the two interval components and
		// the second clip path get different ids within one instance.
		_intervalComponent = new IntervalComponentImpl(context.instanceId() + "interval");
		_intervalComponent3 = new IntervalComponentImpl(context.instanceId() + "interval3");
		setAccessor(_intervalComponent);
		setAccessor(_intervalComponent3);
		_layoutComponent2 = new ChartLayoutComponentImpl();
		_layoutComponent3 = new ChartLayoutComponentImpl();
		_axes3 = new AxesManager(context);
		_clip3 = new ClipPathComponentImpl(context.instanceId() + "clipViewport2");
	}	
 
	/**
	 * Wires a component to read key, ind1/ind2 and dep1/dep2 from IntervalData; both components
	 * use the same mapping, so any data passed to them must be IntervalData or the casts fail.
	 */
	private void setAccessor(IntervalComponentImpl comp) {
		comp.keyAccessor(new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object data) {
				return ((IntervalData)data).key;
			}
		}).independent1Accessor(new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object data) {
				return ((IntervalData)data).ind1;
			}
		}).independent2Accessor(new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object data) {
				return ((IntervalData)data).ind2;
			}
		}).dependent1Accessor(new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object data) {
				return ((IntervalData)data).dep1;
			}
		}).dependent2Accessor(new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object data) {
				return ((IntervalData)data).dep2;
			}
		});
	}

	/**
	 * Always returns null. The order matters: data, then legend, then scales and layout, then
	 * drawing, then tick rewriting and zoom, because each step uses the results of the step before
	 * it.
	 */
	public AsyncDrawOperation draw() {	
		if (isUpdateNothing()) return null;
		
		preDraw("g.vizlibrary-tornado");
		// Both element groups are checked because the second half draws into element-group3.
		if (!validateDataModel("g.element-group", "g.element-group3"))
			return null;
		setBorder("border.width", "border.color");
		
		String effect = getStringProperty("effect.name");
		final int duration = getEffectDuration(effect);
		// Any nonzero effect duration turns on legend transitions; the chart parts use the
		// duration directly.
		final boolean doTransition = duration == 0 ? false : true;

		// Read on every draw, before layout, drawing, getCoordinateScale and the zoom callbacks
		// use it.
		labelLocation = getStringProperty("labelLocation");
		
		// ingest data
		DataSet dataSet = dataModel.dataset(DATASET_DATA);
		ArrayEx<Object> data = ObjectConverter.listToArray(dataSet.data());
		
		Palette colorPalette = getPalette();		
		colorPalette.setData(dataSet, DATASLOT_COLOR);
		colorPalette.setAccessor(_colorAccessor);
		
		
		// The distinct color-slot values; entry 0 is the group drawn positive, and entry 1 is the
		// left-hand group when there are two or more groups.
		final List<Object> colorDomain = ScaleManager.ordinalDomain((List<?>) dataSet.data(), dataSet.slot(DATASLOT_COLOR).entry(), false);
		
		final SingleValueFunction<Object, Object> xAccessor = accessorOf(dataSet.slot(DATASLOT_X).entry());	
		final SingleValueFunction<Object, Object> yAccessor = accessorOf(dataSet.slot(DATASLOT_Y).entry());	
		final SingleValueFunction<Object, Object> groupAccessor = accessorOf(dataSet.slot(DATASLOT_COLOR).entry());
		
		// Only a full update (0) rebuilds the IntervalData lists; other updates reuse the stored
		// ones.
		if (updateType == 0) {
			// Empty input still leaves three empty lists, so the later toArray calls and scale
			// building have something to work on.
			if (data == null || data.size() == 0) {
				_intervalData = new ArrayEx<IntervalData>();
				_intervalData2 = new ArrayEx<IntervalData>();
				_intervalData3 = new ArrayEx<IntervalData>();
			} else {
				// The domain checker makes createData drop rows whose x value is rejected by the x
				// slot's domain.
				_intervalData = createData(data , xAccessor 
						, domainCheckerOf(data, dataSet.slot(DATASLOT_X).entry()), yAccessor, groupAccessor, ObjectConverter.toString(colorDomain.get(0)));
				// With one group every value is positive, so the left half shows the same bars
				// mirrored. With three or more groups only the first two reach the two-chart
				// layout, while the single chart draws all of them.
				if (colorDomain.size() == 1) {
					_intervalData2 = _intervalData;
					_intervalData3 = mirror(_intervalData2);
				} else {
					_intervalData2 = getGroupData(ObjectConverter.toString(colorDomain.get(0)));
					_intervalData3 = getGroupData(ObjectConverter.toString(colorDomain.get(1)));
				}
			}
			// After rebuilding the data, any existing selection on the element shapes is cleared
			// when the deselectAll action is set to auto-bind.
			if (context.actions.action("deselectAll").autoBind()) {
				Selection selection = context.node.selectAll(".chart .element-shape");
				context.actions.action("deselectAll").call(selection);
			}
		}

		boolean showLegend = isShowLegend();
		// A change in legend visibility changes the space the legend takes, so it forces a
		// relayout (update type 1) even if only styling changed.
		if (_legends.anyVisible() != showLegend)
			updateType = 1;
		String legendPosition = getLegendPosition();
		_legends.visible(showLegend)
		.position(legendPosition)
		.transition(doTransition, duration)
		.setPreExecute(context.getPreExecute())
		.selector(0, context.node.selectAll("g.legend"))
		.palette(0, colorPalette)
		.shape(0, "square")
		.title(0, context.getDataSlotLabel("legend.title", dataSet.slot("color").entry()))
		.titleFill(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill")))
		.titleFontSize(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize")))
		.titleFontFamily(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily")));
		
		if (updateType <= 1) {

			// The category scale is built from all input rows, not only those kept by createData;
			// its copy becomes zoomYScale because categories run vertically.
			_independentScale = ScaleManager.makeCoordinateScale(data, dataSet.slot(DATASLOT_X).entry());
			setScale(_independentScale, "axis.x.scale.nice"); 

			if (_independentScale != null)
				zoomYScale = _independentScale.scale().copy();

			if (labelLocation.equals("left"))
				layoutSingleChart();
			else
				layoutTwoCharts();
			
			resetZoom();
		}
		
		// setup chart background rectangle
		RectStruct chartRect = _layoutComponent.elementRect();
		_chart.select("rect.background.elements")
		.attr("x", chartRect.x)
		.attr("y", chartRect.y)
		.attr("width", chartRect.width)
		.attr("height", chartRect.height);

		setBackgroundProperties(chartRect, duration);
		
		_legends.rectangle(_layoutComponent.legendRect());
		_legends.draw();
		
		// Only _intervalComponent is configured here; drawTwoCharts applies the same settings to
		// _intervalComponent3, and the data and value scale are set per mode.
		_intervalComponent
		.key(originalDatumAccessor(null))
		.transpose(true)
		.independentScale(_independentScale)
		.colorPalette(colorPalette)
		.setPreExecute(context.getPreExecute())
		.borderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("border.width")))
		.borderColor(ObjectConverter.asString(context.getPropertyValue("border.color")));


		if (labelLocation.equals("left"))
			drawSingleChart(duration, colorPalette);
		else
			drawTwoCharts(duration, colorPalette);

		// Runs after the axes are drawn because it edits the rendered label text.
		processTickLabels();
 		
		// setupZoom checks updateType to decide whether to restore saved domains and rebind zoom.
		setupZoom();
		
		resetUpdate();
		
		// Both bar shapes and legend shapes get the bundle-shape class.
		_chart.selectAll(".element-shape").classed("bundle-shape", true);
		_chart.selectAll(".legendShape").classed("bundle-shape", true);
		
		return null;
	}
	
	/**
	 * Y1 is the value scale of the single chart or of the right half; Y2 exists only in two-chart
	 * mode and is the left half's value scale.
	 */
	public CoordinateScale getCoordinateScale(String role){

		if("ROLE_X1".equals(role))
			return _independentScale;
		if("ROLE_Y1".equals(role))
			return "left".equals(labelLocation) ? _dependentScale: _dependentScale2;
		if("ROLE_Y2".equals(role))
			return "left".equals(labelLocation) ? null:  _dependentScale3;
		return null;
	}
	
	/**
	 * Values that were negated for display produce negative tick labels. In single-chart mode the
	 * bottom axis drops every leading "-", so -20 and 20 both read "20". In two-chart mode the
	 * left half's axis flips signs instead: "-20" becomes "20", "20" becomes "-20", and "0" stays
	 * as it is.
	 */
	private void processTickLabels() {
		if (labelLocation.equals("left")) {
			Selector ticks = _chart.selectAll(".axisTransform.bottom").selectAll(".axis-label");
			ticks.each(new CallbackFunction<SceneNode>() {
				public void run(SceneNode context, Object data, int index, int groupIndex) {
					String text = context.getText();
					if (text.startsWith("-"))
						context.setText(text.substring(1));
				}
			});
		} else {
			Selector ticks = _chart.selectAll(".axisTransform.bottom3").selectAll(".axis-label");
			ticks.each(new CallbackFunction<SceneNode>() {
				public void run(SceneNode context, Object data, int index, int groupIndex) {
					String text = context.getText();
					if (text.startsWith("-"))
						context.setText(text.substring(1));
					else if (ObjectConverter.toDouble(text) != 0)
						context.setText("-" + text);
				}
			});
		}
	}
	
	/**
	 * All rows go into one component on _dependentScale. The second component is called with null
	 * data and _axes3 is drawn invisible, so nothing from the two-chart layout is shown.
	 */
	private void drawSingleChart(int duration, Palette colorPalette) {
		_intervalComponent
		.data(_intervalData.toArray())
		.dependentScale(_dependentScale);

		// call the graphical elements, optionally animate changes
		_chart.selectAll("g.element-group")
		.transition()
		.duration(duration)
		.call(_intervalComponent);

		_axes
		.useDefaultX1Properties(true)
		.useDefaultY1Properties(true)
		.duration(duration)
		.draw();

		_intervalComponent3
		.data(null);

		// call the graphical elements, optionally animate changes
		_chart.selectAll("g.element-group3")
		.transition()
		.duration(duration)
		.call(_intervalComponent3);

		_axes3
		.visible(false)
		.draw();
	}
	
	/**
	 * The right half draws _intervalData2 with _dependentScale2 into element-group; the left half
	 * draws _intervalData3 with _dependentScale3 into element-group3.
	 */
	private void drawTwoCharts(int duration, Palette colorPalette) {
		// add data & invoke interval component for first tornado chart
		_intervalComponent
		.data(_intervalData2.toArray())
		.dependentScale(_dependentScale2);

		// call the graphical elements, optionally animate changes
		_chart.selectAll("g.element-group")
		.transition()
		.duration(duration)
		.call(_intervalComponent);

		_axes
		.useDefaultX1Properties(true)
		.useDefaultY1Properties(true)
		.duration(duration)
		.draw();
		
		// add data & invoke interval component for second tornado chart
		_intervalComponent3.data(_intervalData3.toArray());
		_intervalComponent3.dependentScale(_dependentScale3);
		// These settings repeat the ones draw() gave _intervalComponent, so both halves share the
		// category scale, palette and border.
		_intervalComponent3
		.key(originalDatumAccessor(null))
		.transpose(true)
		.independentScale(_independentScale)
		.colorPalette(colorPalette)
		.setPreExecute(context.getPreExecute())
		.borderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("border.width")))
		.borderColor(ObjectConverter.asString(context.getPropertyValue("border.color")));

		// call the graphical elements, optionally animate changes
		_chart.selectAll("g.element-group3")
		.transition()
		.duration(duration)
		.call(_intervalComponent3);

		// The left half's value axis is swapped, and its category axis gets no title or tick
		// labels, so category labels come only from _axes.
		_axes3
		.visible(true)
		.swapX(true)
		.useDefaultX1Properties(true)
		.useDefaultY1Properties(true)
		.duration(duration);

		_axes3.axisComponent(0)
		.axisTitle(null)
		.displayTickLabels(false);
		_axes3.draw();
	}
	
	/**
	 * One value scale over every row, so its domain covers both the positive and the negated
	 * groups; the clip keeps zoomed bars inside the element rectangle.
	 */
	private void layoutSingleChart() {
		
		_dependentScale = makeDependentScale(dataModel.dataset(DATASET_DATA), _intervalData);
		setScale(_dependentScale, "axis.y.scale.nice");
		if (_dependentScale != null)
			zoomXScale = _dependentScale.scale().copy();

		_axes
		.transpose(true)
		.scale(0, _independentScale)
		.scale(2, _dependentScale)
		.useDefaultX1Properties(true)
		.useDefaultY1Properties(true)
		.setDataSlot(0, dataModel.dataset(DATASET_DATA).slot(DATASLOT_X).entry())
		.setDataSlot(2, dataModel.dataset(DATASET_DATA).slot(DATASLOT_Y).entry()).useDefaultSelectors();

		prepareLayoutComponent();
		prepareLayoutSizables(_layoutComponent, false, true, true, false, _legends.anyVisible());
		
		_axes.preLayout(_layoutComponent, true, 0.1, 0.05, 0, 0.1, 0.05, 0);
		_legends.preLayout(_layoutComponent);

		_layoutComponent.layout();
		_axes.useBoundsFromLayout(_layoutComponent)
		.setScaleRanges(0.1, 0.05, 0);

		_clip
		.clipRect(_layoutComponent.elementRect())
		.applyTo(_chart.select(".element-group"))
		.run((Selection) context.node.select("defs")); 
		
	}
	
	/**
	 * Lays out in two passes. The first pass lays out the outer component with its axes to measure
	 * the left axis width, which computeRatio uses. The second pass lays it out again without that
	 * axis and with the legend, then splits its chartRect. For example, x=0, width=600 and
	 * ratio=0.4 give a left half from 0 to 240 and a right half starting at 252 with width 348.
	 */
	private void layoutTwoCharts() {
		DataSet dataSet = dataModel.dataset(DATASET_DATA);
		_dependentScale2 = makeDependentScale(dataSet, _intervalData2);
		_dependentScale3 = makeDependentScale(dataSet, _intervalData3);
		setScale(_dependentScale2, "axis.y.scale.nice");
		setScale(_dependentScale3, "axis.y.scale.nice");
		if (_dependentScale2 != null)
			zoomXScale = _dependentScale2.scale().copy();
		if (_dependentScale3 != null)
			zoomX2Scale = _dependentScale3.scale().copy();
		

		_axes
		.transpose(true)
		.scale(0, _independentScale)
		.scale(2, _dependentScale2)
		.useDefaultX1Properties(true)
		.useDefaultY1Properties(true)
		.setDataSlot(0, dataModel.dataset(DATASET_DATA).slot(DATASLOT_X).entry())
		.setDataSlot(2, dataModel.dataset(DATASET_DATA).slot(DATASLOT_Y).entry()).useDefaultSelectors();

		prepareLayoutComponent();
		prepareLayoutSizables(_layoutComponent, false, false, true, false, _legends.anyVisible());
		
		_axes.preLayout(_layoutComponent, true, 0.1, 0.05, 0, 0.1, 0.05, 0);
		_layoutComponent.layout();

		// extra padding between the left chart and the bottom x-axis
		final double extraPaddingXAxis = 12;
		
		// The 12-pixel padding is counted as part of the axis width when sharing out the space.
		double ratio = computeRatio(_layoutComponent.leftRect().width + extraPaddingXAxis);
		
		prepareLayoutSizables(_layoutComponent, false, false, false, false, _legends.anyVisible());
		
		_legends.preLayout(_layoutComponent);
		_layoutComponent.layout();

		double xLeft = _layoutComponent.chartRect().x + _layoutComponent.chartRect().width * ratio + extraPaddingXAxis;
		double yTop = _layoutComponent.chartRect().y;
		double width = _layoutComponent.chartRect().width * (1-ratio) - extraPaddingXAxis;
		double height = _layoutComponent.chartRect().height;
		
		// The right half gets its own layout placed at the computed rectangle; _axes is laid out
		// against it so its category axis sits at the left edge of the right half, between the
		// halves.
		prepareLayoutSizables(_layoutComponent2, false, true, true, false, false);
		_layoutComponent2.setPreExecute(context.getPreExecute()).overall(new RectStruct(xLeft, yTop, width, height));

		_axes.preLayout(_layoutComponent2, true, 0.1, 0.05, 0, 0.1, 0.05, 0);
		_layoutComponent2.layout();

		// _axes3 is pointed at the "3" nodes from getGroupStructure so its axes and grid render
		// apart from those of _axes.
		_axes3
		.transpose(true)
		.scale(2, _dependentScale3)
		.scale(0, _independentScale)
		.useDefaultX1Properties(true)
		.useDefaultY1Properties(true)
		.axisSelector(3, context.node.select("g.axisTransform.right3"))
		.axisSelector(0, context.node.select("g.axisTransform.bottom3"))
		.gridSelector(0, context.node.select("g.grid.bottom3"))
		.gridSelector(3, context.node.select("g.grid.right3"));

		xLeft = _layoutComponent.chartRect().x;
		width = _layoutComponent.chartRect().width * ratio;
		
		prepareLayoutSizables(_layoutComponent3, false, true, false, false, false);
		_layoutComponent3.setPreExecute(context.getPreExecute()).overall(new RectStruct(xLeft, yTop, width, height));

		_axes3.preLayout(_layoutComponent3, true, 0.1, 0.05, 0, 0.1, 0.05, 0);
		_layoutComponent3.layout();

		// set the axes' scale ranges from the final layouts
		_axes.useBoundsFromLayout(_layoutComponent2)
		.setScaleRanges(0.1, 0.05, 0);
		_axes3.useBoundsFromLayout(_layoutComponent3)
		.setScaleRanges(0.1, 0.05, 0);

		_clip
		.clipRect(_layoutComponent2.elementRect())
		.applyTo(_chart.select(".element-group"))
		.run((Selection) context.node.select("defs"));

		// Each half has its own clip so bars from one half cannot spill into the other when
		// zoomed.
		_clip3
		.clipRect(_layoutComponent3.elementRect())
		.applyTo(_chart.select(".element-group3"))
		.run((Selection) context.node.select("defs"));
	}
	
	/**
	 * Because the chart is transposed, zoom "y" acts on the category scale and zoom "x"/"x2" on
	 * the value scales. For update types up to 2, each covered scale gets back the domain saved at
	 * layout, and then zoom is bound with a redraw callback.
	 */
	private void setupZoom() {
		// if update type <= pos and zoom in on linear scales

		final CoordinateScaleImpl yScale = _independentScale;
		final CoordinateScaleImpl xScale = labelLocation.equals("left") ? _dependentScale : _dependentScale2;
		final CoordinateScaleImpl x2Scale = _dependentScale3;

		// The outer element rectangle is passed as the zoom area, so in two-chart mode it covers
		// both halves.
		final RectStruct chartRect = _layoutComponent.elementRect();
		
		if (updateType <= 2) {
			// restore the saved domains of the zoomable scales
			final String ops = getZoomOption();

			if (xScale != null && (ops.equals("all") || ops.equals("x")))
				xScale.scale().domain(zoomXScale.domain());
			
			if (x2Scale != null && (ops.equals("all") || ops.equals("x2")))
				x2Scale.scale().domain(zoomX2Scale.domain());

			if (yScale != null && (ops.equals("all") || ops.equals("y")))
				yScale.scale().domain(zoomYScale.domain());
			
			// Captured so the anonymous callbacks can reach this view's fields.
			final TornadoView self = this;
			Zoom zoom = (Zoom) context.actions.action("zoom").get("zoom");
			
			// On each zoom step the components are called again with the current scale domains and
			// the axes are redrawn; processTickLabels runs again so the sign rewriting also
			// applies to the redrawn labels.
			ComponentConfiguration.configureZoom((Selection) _chart, zoom, xScale, yScale, x2Scale, null, null, chartRect, _zoomP, _zoomS, ops, new RunFunction<SceneNode>() {
				@Override
				public Object run(SceneNode node, Object... args) {
					self._chart.selectAll("g.element-group").call(self._intervalComponent);
					self._axes.redraw(true);
					if (self.labelLocation.equals("center")) {
						self._chart.selectAll("g.element-group3").call(self._intervalComponent3);
						self._axes3.redraw(true);
					}
					self.processTickLabels();
					return self._chart;
				}	
			});
			
			
			// When either axes manager hides labels during pan or zoom, each zoomend cancels any
			// pending timer and schedules one redraw(false) 300 ms later. A burst of zoomends less
			// than 300 ms apart therefore leads to a single redraw.
			zoom.on("zoomend." + "hideLabels", new RunFunction<SceneNode>() {
				@Override
				public Object run(SceneNode context, Object... args) {
					if (self._axes.hideAnyPanZoom() || self._axes3.hideAnyPanZoom()){
						if (self.zoomendedTimer != null) {
							EventQueue.clearTimeout(self.zoomendedTimer);
						}
						self.zoomendedTimer = EventQueue.setTimeout(new Runnable() {
							public void run() {
								self.zoomendedTimer = null;
								self._axes.redraw(false);
								if (self.labelLocation.equals("center")) 
									self._axes3.redraw(false);
							}
						}, 300);
					}
					return null;
				}
			});
		}
		
	}
	
	/**
	 * Maps the user's zoom choice onto the transposed scales: "x" becomes "y", "y" becomes "x",
	 * "y2" becomes "x2", and any other value such as "all" passes through unchanged.
	 */
	private String getZoomOption() {
		String result = getStringProperty("zoom");
		if (result.equals("x")) // the chart is transposed, so x and y are swapped
			return "y";
		if (result.equals("y"))
			return "x";
		if (result.equals("y2"))
			return "x2";
		return result;
	}
	
	/**
	 * Accepts null so callers can pass scales that makeDependentScale could not build; nice() is
	 * applied only when the given boolean property is set.
	 */
	private void setScale(CoordinateScaleImpl scale, String property) {
		if (scale != null) {
			scale.expandZeroExtent(false);
			scale.expandPixels(2, false);
			if (getBooleanProperty(property))
				scale.nice();	
		}
	}

	/**
	 * Returns the left half's share of the chart width: (w / W) * r2 / (r1 + r2), where r1 and r2
	 * are the domain spans of the right and left scales and w is W minus the axis width. For
	 * example, W=600, an axis width of 60, r1=100 and r2=50 give 540/600 * 50/150 = 0.3. If either
	 * scale is missing the result is 0, which gives the left half no width.
	 */
	private double computeRatio(double axisWidth) {
		if (_dependentScale2 != null && _dependentScale3 != null) {
			ArrayEx<Object> domain = ((LinearScale)(LinearScale)_dependentScale2.scale()).domain();
			double r1 = Math.abs(ObjectConverter.toDouble(domain.get(0)) - ObjectConverter.toDouble(domain.get(1)));
			domain = ((LinearScale)(LinearScale)_dependentScale3.scale()).domain();
			double r2 = Math.abs(ObjectConverter.toDouble(domain.get(0)) - ObjectConverter.toDouble(domain.get(1)));
			double w = _layoutComponent.chartRect().width - axisWidth;
			return (w / _layoutComponent.chartRect().width) * (r2 / (r1 + r2));
		}
		return 0;
	}
	
	/**
	 * Keeps the order of _intervalData and the sign createData gave each row, so second-group rows
	 * stay negative; groups are matched by their string form.
	 */
	private ArrayEx<IntervalData> getGroupData(String group) {
		ArrayEx<IntervalData> result = new ArrayEx<IntervalData>();
		for (IntervalData d : _intervalData) {
			if (ObjectConverter.toString(d.color).equals(group))
				result.add(d);
		}
		return result;
	}
	
	/**
	 * Each row with non-null x and y that the checker accepts becomes a bar from 0 to y; key is
	 * the row's index in the input, so skipped rows leave gaps in the keys. Rows outside
	 * firstGroup are negated: color "B" with firstGroup "A" and y=7 gives dep2 = -7.0, while
	 * first-group rows keep y as given.
	 */
	private ArrayEx<IntervalData> createData( ArrayEx<Object> data, final SingleValueFunction<Object, Object> independent,
			final SingleValueFunction<Object, Object> xScale, final SingleValueFunction<Object, Object> dependent, final SingleValueFunction<Object, Object> color, final String firstGroup) {
		final ArrayEx<IntervalData> result = new ArrayEx<IntervalData>();

		if (data == null || data.size() == 0 || independent == null || dependent == null)
			return result;

		data.forEach(new ArrayValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object d, int ix, ArrayEx<Object> list) {
				Object ind = independent.getValue(d);
				Object dep = dependent.getValue(d);
				if (ind != null && (xScale == null || xScale.getValue(ind) != null) && dep != null) {
					IntervalData r = new IntervalData();
					r.key = ix;
					
					r.color = color != null ? color.getValue(d) : null;
					
					r.ind1 = ind;
					r.ind2 = r.ind1;
					r.cind = r.ind1;
					r.dep1 = 0;
					r.dep2 = ObjectConverter.toString(r.color).equals(firstGroup) ? dep : -1.0 * ObjectConverter.toDouble(dep);
					r.cdep = r.dep2;
					r.value = r.dep2;
					r._originalData = d;
					result.add(r);
				}
				return null;
			}
		});
		
		return result;
	}

	/**
	 * Only dep2 is negated (5 becomes -5); cdep and value keep the original sign, and key and
	 * _originalData still point at the source row.
	 */
	private ArrayEx<IntervalData> mirror(ArrayEx<IntervalData> intervalData) {
		ArrayEx<IntervalData> result = new ArrayEx<IntervalData>();
		
		for (IntervalData d : intervalData) {
			IntervalData r = new IntervalData();
			r.key = d.key;
			r.color = d.color;
			r.ind1 = d.ind1;
			r.ind2 = d.ind2;
			r.cind = d.cind;
			r.dep1 = d.dep1;
			r.dep2 = -1.0 * ObjectConverter.toDouble(d.dep2);
			r.cdep = d.cdep;
			r.value = d.value;
			r._originalData = d._originalData;
			result.add(r);
		}
		
		return result;
	}
	

	/**
	 * Create a linear scale for the dependent values.  If a domain is explicitly defined on
	 * the dependent data slot, use it. Otherwise use the min/max of the data, including zero.
	 * @param data 
	 */
	private CoordinateScaleImpl makeDependentScale(DataSet dataSet, List<IntervalData> data) {

		// test if the dependent slot specifies a domain
		List<Object> domain = dataSet.slot(DATASLOT_Y).entry().domain();
		if (domain != null) {
				return LinearCoordinateScale.create(domain);
		}

		// find the max/mins over whole list
		Object omax = Rave.max(data, new ValueFunction<List<?>, Number>() {
			@Override
			public Number getValue(List<?> ctxt, Object data, int ix, int gix) {
				return Math.max(ObjectConverter.toDouble(((IntervalData)data).dep1),ObjectConverter.toDouble(((IntervalData)data).dep2));
			}
		});	
		Object omin = Rave.min(data, new ValueFunction<List<?>, Number>() {
			@Override
			public Number getValue(List<?> ctxt, Object data, int ix, int gix) {
				return Math.min(ObjectConverter.toDouble(((IntervalData)data).dep1),ObjectConverter.toDouble(((IntervalData)data).dep2));
			}
		});
		
		if (omax == null || omin == null)
			return null; // can't do it.
		
		CoordinateScaleImpl scale = LinearCoordinateScale.create(new ArrayEx<Object>(new Object[] { omin, omax }));
		scale.includeZero();
		return scale;
	}

	/**
	 * Parentheses enclose the children of the entry before them; the "3" grid and axis groups and
	 * element-group3 hold the left half of the two-chart layout.
	 */
	protected String[] getGroupStructure() {
		return new String[] {"defs", "g.vizlibrary vizlibrary-tornado", "(", //$NON-NLS-1$
				"rect.background chart", "g.chart", "(", "g.content", "(", "rect.background elements", "g.gridlines", "(", "g.grid left", "g.grid bottom", "g.grid right3", "g.grid bottom3", ")", "g.elements", "(", "g.element-group","g.element-group3", ")", ")", //$NON-NLS-1$,	
				"g.axes", "(", "g.axes-layout", "g.axisTransform left", "g.axisTransform bottom", "g.axisTransform right3", "g.axisTransform bottom3",")", ")", "g.legends", "(", "g.legends-layout", "g.legend", ")", ")" }; //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ 

	}	

}
