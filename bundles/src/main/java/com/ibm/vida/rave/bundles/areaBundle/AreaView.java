/*
 * Draws an area chart. setup installs the default hover styling and creates the area component,
 * and draw then turns the x, y and color slots of the "data" set into per-group lines, scales,
 * axes, a legend and a clip, and hands all of them to that component. How much draw redoes depends
 * on updateType: 0 rebuilds the line data, 1 or less rebuilds the scales and layout, and 2 or less
 * re-applies zoom, after which resetUpdate clears the request. Stacked modes route the lines
 * through addBaseline, which uses a split positive/negative stack layout. They then route them
 * through calculateDependentDomain, which derives the y domain from the stacked points. The line
 * data, both scales, the zoom copies and the zoom-end timer are kept in fields, so they carry over
 * from one draw to the next.
 */
package com.ibm.vida.rave.bundles.areaBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.AreaComponentImpl;
import com.ibm.vida.rave.bundles.components.ChartLayoutComponentImpl;
import com.ibm.vida.rave.bundles.components.ComponentConfiguration;
import com.ibm.vida.rave.bundles.data.LineDataUtilities;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.layout.StackLayout;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.layout.SplitPosNegStackLayout;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.HighlightOperation;
import com.ibm.vida.rave.library.action.internal.OperationsUtil;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.LinearCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * AreaView creates a AreaView View instance.
 * 
 */
public class AreaView extends BundleView {

	@InlineStringConstant
	private static final String DATAMODEL_TABULAR = "tabular";
	@InlineStringConstant
	private static final String DATASET_DATA = "data";
	/**
	 * Each slot name is looked up in the "data" set; the group slot is named "color" because the
	 * palette and the legend are keyed by it.
	 */
	@InlineStringConstant
	private static final String DATASLOT_X = "x";
	@InlineStringConstant
	private static final String DATASLOT_Y = "y";
	@InlineStringConstant
	private static final String DATASLOT_GROUP = "color";

	/**
	 * Its string value is passed unchanged to the area component's interpolate setting on every
	 * draw.
	 */
	private static final String AREA_INTREPOLATE_PROPERTY = "area.interpolate";
	
	/**
	 * Created in setup; draw and the zoom callback dereference it, so setup must run before the
	 * first draw.
	 */
	private AreaComponentImpl _areaComponent = null;

	/**
	 * Set on every draw: any data.handling value other than exactly "Simple" counts as stacked,
	 * including an absent value.
	 */
	private boolean _isStacked = false;
	
    // independent and Dependent Scale Managers
	private CoordinateScaleImpl _dependentScale;       // scale accessor for the dependent dimension
	/**
	 * getCoordinateScale returns it for ROLE_X1, and addBaseline maps each point's x through it,
	 * so stacking needs it to be set.
	 */
	private CoordinateScaleImpl _independentScale;       // scale accessor for the independent dimension
    /**
     * Rebuilt only when updateType is 0; later steps of draw sort it, and in stacked modes replace
     * it with the stacked result.
     */
    private ArrayEx<LineDataUtilities.LineDatum> _areaData; // processed and flattened areas

    // copies of the x and y scales holding the zoomed domains
    private AbstractScale<?, ?> zoomXScale;
    /**
     * Taken after both scales are final. Under transpose the dependent scale goes into zoomXScale,
     * so the copies follow the screen axes rather than the data roles.
     */
    private AbstractScale<?, ?> zoomYScale;
    // pending timer that redraws the axes after a zoom ends
    private Object zoomendedTimer;
    
	/**
	 * creates the instance of AreaView view
	 * @param context used when calling super class
	 */
	protected AreaView(final BundleContext context) {
		super(context);
	}

	@Override
	protected boolean isAxesManagerRequired() {
		return true;
	}

	/**
	 * Sets up the AreaView view
	 * 
	 */
	@Override
	public void setup() {
		// The base setup runs first; only then are the default actions and the component added.
		super.setup();

		// setup list of default actions or behaviors
		OMap<String, Object> style = new OMap<String, Object>();
		style.put("stroke-width",  "1px");
		// Each node's outline is drawn in that node's own fill, so the default action outline
		// matches the area's color.
		style.put("stroke",  new ValueFunction<SceneNode, Object>() {
			@Override
			public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
				return Rave.select(context).style("fill");
			}
		});
		BundleUtils.setupDefaultActions(context, ".chart .element-shape", style);

		// Create area component
		_areaComponent = new AreaComponentImpl(context.instanceId() + "area");
		// These accessors read the LineDatum objects that LineDataUtilities builds in draw; the
		// palette uses the same group accessor.
		_areaComponent.pointsAccessor(LineDataUtilities.POINTS_ACCESSOR).groupAccessor(LineDataUtilities.GROUP_ACCESSOR);
	} // end of setup()

	/**
	 * Draws the chart
	 * 
	 * @return the draw operation
	 */
	public AsyncDrawOperation draw() {
		// When nothing needs updating, only the render callbacks run on the existing element
		// shapes and axes, and nothing is redrawn.
		if (isUpdateNothing()) {
			if (this.context.getRenderCallback() != null) {
				// find all the elements and call relevantCallback
				_chart.selectAll(".element-shape").call(this.context.getRenderCallback(), "elements");
				_axes.executeRenderCallbacks();
			}
			return null;
		}

		// Pre draw code 
		preDraw("g.vizlibrary-area");

		// validate data
		if (!validateDataModel("g.element-group", "g.grid", "g.axis")) {
			// If validation fails, drawing stops before any property, scale or layout work.
			return null;
		}
		
		if (this.context.getPrerenderCallback() != null) {
			this._chart.call(this.context.getPrerenderCallback());
		}
		
		// background and border setup
		String borderWidth = this.context.convertCSSSizeToPixels(this.context.getPropertyValue("area.borderWidth"));
		String borderColor = ObjectConverter.asString(this.context.getPropertyValue("area.borderColor"));
		Number areaOpacity = ObjectConverter.asDouble(this.context.getPropertyValue("area.opacity"));

		HighlightOperation highlight = (HighlightOperation)this.context.actions.action("highlight").getOperation();
		// Only a non-empty width that converts to more than zero pixels becomes the highlight
		// stroke. For example, "0px" converts to 0 and falls back to "2px", so a highlighted area
		// always has a visible outline.
		if (borderWidth.length() > 0 && CSSConverter.convertCSSSizeToPixelNumber(borderWidth, 100, 10) > 0) {
			highlight.primaryStyleDefault.put("stroke-width", borderWidth);
		} else {
			highlight.primaryStyleDefault.put("stroke-width", "2px");			
		}
		
		// Unhighlighting puts back the configured border width and color.
		OMap<String, Object> unHighlightstyle = new OMap<String, Object>();
		unHighlightstyle.put("stroke-width", borderWidth);
		unHighlightstyle.put("stroke", borderColor);
		this.context.actions.action("unhighlight").setOperation(OperationsUtil.unhighlight(unHighlightstyle));

		// deselectAll and toggleSelect share one style object, which also carries the area
		// opacity.
		OMap<String, Object> style = new OMap<String, Object>();
		style.put("stroke-width", borderWidth);
		style.put("stroke", borderColor);
		style.put("opacity", areaOpacity);
		this.context.actions.action("deselectAll").setOperation(OperationsUtil.deselectAll(style));
		this.context.actions.action("toggleSelect").setOperation(OperationsUtil.toggleSelection(style));


		String effect = getStringProperty("effect.name");
		int duration = getEffectDuration(effect);

		String dataHandling = getStringProperty("data.handling");
		boolean transpose = getBooleanProperty("transpose");
		
		_isStacked = !"Simple".equals(dataHandling);

		// get the dataslots or dataModel
		DataSet dataSet = this.dataModel.dataset(DATASET_DATA);
		DataSlotEntry xDataSlotEntry = dataSet.slot(DATASLOT_X).entry();
		DataSlotEntry yDataSlotEntry = dataSet.slot(DATASLOT_Y).entry();
		DataSlotEntry groupDataSlotEntry = dataSet.slot(DATASLOT_GROUP).entry();
		
		// With no color slot, the group slot takes the y slot's label, so the legend title names
		// the measure.
		if(groupDataSlotEntry == null && yDataSlotEntry != null)
			dataSet.slot(DATASLOT_GROUP).overrideLabel(yDataSlotEntry.label());
		
		ArrayEx<Object> data = ObjectConverter.listToArray(dataSet.data());

		// Set up palette and attributes of the legend
		Palette colorPalette = getPalette();
		// The palette takes its entries from the color slot of the data set. It reads each line's
		// group through the same accessor the component uses.
		colorPalette.setData(dataSet, DATASLOT_GROUP);
		colorPalette.setAccessor(LineDataUtilities.GROUP_ACCESSOR);
		String legendPosition = getLegendPosition(); // get the desired position
		_legends.visible(isShowLegend())
			.position(legendPosition)
			.transition((!"none".equals(effect)), duration)
			.setPreExecute(this.context.getPreExecute())
			.selector(0, this.context.node.selectAll("g.legend"))
			.palette(0, colorPalette)
			.shape(0, "square")
			.title(0, this.context.getDataSlotLabel("legend.title", groupDataSlotEntry))
			.titleFill(0, ObjectConverter.asString(this.context.getPropertyValue("legend.titlestyle.fill")))
			.titleFontSize(0, ObjectConverter.asString(this.context.getPropertyValue("legend.titlestyle.fontsize")))
			.titleFontFamily(0, ObjectConverter.asString(this.context.getPropertyValue("legend.titlestyle.fontfamily")))
			.setDataSlot(0, groupDataSlotEntry);
		

		// unwrap the area groupings
		if (updateType == 0) {
			SingleValueFunction<Object, Object> xAccessor = accessorOf(xDataSlotEntry);
			SingleValueFunction<Object, Object> yAccessor = accessorOf(yDataSlotEntry);
			SingleValueFunction<Object, Object> groupAccessor = accessorOf(groupDataSlotEntry);
	        // The stacking builder is used only when a group slot exists; a stacked mode with no
	        // groups falls back to buildLines and its x domain checker.
	        if (_isStacked && groupAccessor != null)
	            _areaData = LineDataUtilities.buildLinesForStacking(data, xAccessor, yAccessor, groupAccessor);
	        else {
			  SingleValueFunction<Object, Object> xScale = domainCheckerOf(data, xDataSlotEntry);
	          _areaData = LineDataUtilities.buildLines(data, xAccessor, xScale, yAccessor, groupAccessor); 
	        }
		}
			
		// True only when data.handling is exactly "Stacked100"; it switches the y tick formatter
		// to percent.
		boolean stacked100 = "Stacked100".equals(getStringProperty("data.handling"));
		if (updateType <= 1) {
			// Set the scale managers to take care of scales
			_independentScale = ScaleManager.makeCoordinateScale(data, xDataSlotEntry);
			boolean isLogScale = getBooleanProperty("axis.y.scale.log");
			// axis.y.scale.log picks a log scale, but in stacked modes this scale may later be
			// replaced by a linear one.
			_dependentScale = isLogScale ? ScaleManager.makeLogCoordinateScale(data, yDataSlotEntry) : ScaleManager.makeCoordinateScale(data, yDataSlotEntry);
			if (_independentScale != null) {
				_independentScale.expandZeroExtent(false);
				if (getBooleanProperty("axis.x.scale.nice")) {
					_independentScale.nice();			
				}
				if (getBooleanProperty("axis.x.scale.includeZero")) {
					_independentScale.includeZero();			
				}
			}
			if (_dependentScale != null) {
				// In Stream mode zero is never forced into the y domain, whatever
				// axis.y.scale.includeZero says.
				if (!"Stream".equals(dataHandling) && getBooleanProperty("axis.y.scale.includeZero") ) {
				   _dependentScale.includeZero();					
				}
				_dependentScale.expandZeroExtent(false);
				
				if (getBooleanProperty("axis.y.scale.nice")) {
					_dependentScale.nice();					
				}
				// The explicit min and max are applied after nice, so the configured bounds win
				// over the rounded ones.
				_dependentScale.setMinValue(getProperty("axis.y.scale.min"));
				_dependentScale.setMaxValue(getProperty("axis.y.scale.max"));
			}

			// set up Axes
			_axes.visible(true).pixAlign(true)
				.duration(duration)
				.transpose(transpose)
				.scale(0, _independentScale)
				.scale(2, _dependentScale)
				.setDataSlot(0, xDataSlotEntry)
				.setDataSlot(2, yDataSlotEntry)
				.useDefaultSelectors()
				.useDefaultX1Properties(true)
				.useDefaultY1Properties(true)
				.setTickFormatter(0, xDataSlotEntry)
				.setTickFormatterList(2, 
						new ArrayEx<DataSlotEntry>(yDataSlotEntry), 
						(stacked100)? "percent": "none", 
						(stacked100)? percentFormat(0): null);

			// prepare sizables
			prepareLayoutComponent();
			prepareLayoutSizables(_layoutComponent, false, true, true, false, _legends.anyVisible());

			boolean isLegendLeftOrRight = "left".equals(legendPosition) || "right".equals(legendPosition);
			// With a left or right legend the legend is pre-laid out first, and otherwise the axes
			// are; the boolean flag passed differs to match.
			if (isLegendLeftOrRight) {
				_legends.preLayout(_layoutComponent, false);
				_axes.preLayout(_layoutComponent, false, 0.1, 0, 0, 0.1, 0, 0);
			} else {
				_axes.preLayout(_layoutComponent, true, 0.1, 0, 0, 0.1, 0, 0);
				_legends.preLayout(_layoutComponent, true);
			}
			_layoutComponent.layout();

			// reset the legend position
	        legendPosition = _layoutComponent.legendPosition();
			_legends.position(legendPosition);

			_axes.useBoundsFromLayout(_layoutComponent)
				.setScaleRanges(0.1, 0, 0);		
			// Once the pixel range is known, the y scale is re-niced with a tick count of min(10,
			// round(extent / LINEAR_TICK_GAP)). For example, an extent of eight gaps gives 8
			// ticks, and one of twenty gaps is capped at 10. This happens only when no tick
			// interval is set.
			if (_dependentScale != null && getBooleanProperty("axis.y.scale.nice") && this.context.getPropertyValue("axis.y.scale.tickInterval") == null) {
				List<?> range = _dependentScale.scale().range();
				double extent = Math.abs(ObjectConverter.toDouble(range.get(range.size() - 1)) -  ObjectConverter.toDouble(range.get(0)));
				_dependentScale.nice(Math.min(10L, Math.round(extent / AbstractView.LINEAR_TICK_GAP.doubleValue()))); 
				_dependentScale.setMinValue(getProperty("axis.y.scale.min"));
				_dependentScale.setMaxValue(getProperty("axis.y.scale.max"));
				_axes.scale(2, _dependentScale);				
			}
			
			// Lines are sorted only after a rebuild, and only when an independent scale exists to
			// order them by.
			if (updateType == 0) {
				if (_independentScale != null)
				    LineDataUtilities.sortLines(_areaData, _independentScale);
			}
			if (_dependentScale != null) {
				// Stacking runs only when the independent scale exists, because addBaseline maps x
				// values through it.
				if (_isStacked && _independentScale != null) {
					_areaData = addBaseline(_areaData, dataHandling);
					// When the y slot declares no domain, the scale is rebuilt as linear over the
					// stacked [min, max]. This drops the earlier includeZero and min/max settings,
					// so only nice is applied again below.
					if (yDataSlotEntry.domain() == null) {
						ArrayEx<Object> numbers = calculateDependentDomain(_areaData, dataHandling);
						_dependentScale = LinearCoordinateScale.create(numbers);
						_axes.scale(2, _dependentScale).setScaleRanges(0.1, 0, 0);	
					}
				}
				// adjust for NICE
				if (getBooleanProperty("axis.y.scale.nice"))
					_dependentScale.nice();			
			}
	        // The zoom copies are taken here, after every change to the scales, and resetZoom runs
	        // afterwards.
	        if (transpose) {
	        	if (_dependentScale != null)
					zoomXScale = _dependentScale.scale().copy();
	        	if (_independentScale != null)
					zoomYScale = _independentScale.scale().copy();
	        } else {
	        	if (_dependentScale != null)
					zoomYScale = _dependentScale.scale().copy();
	        	if (_independentScale != null)
					zoomXScale = _independentScale.scale().copy();
	        }
	        resetZoom();
		}

		RectStruct elementRect = _layoutComponent.elementRect();
		// The clip is the element rectangle outset by a pixel on some edges; which two of the
		// middle edges get the outset swaps with transpose.
		RectStruct clipRect = ChartLayoutComponentImpl.outsetRect(elementRect, 0, (transpose)? 0: 1, (transpose)? 1: 0, 1);
		this._clip.clipRect(clipRect)
			.applyTo(this._chart.select(".content"))
			.run(this.context.node.select("defs")
				.transition()
				.duration(duration));
		
		this._chart.select("rect.background.elements")
			.attr("x", elementRect.x)
			.attr("y", elementRect.y)
			.attr("width", elementRect.width)
			.attr("height", elementRect.height);
		
		// set up legend for drawing
		_legends.rectangle(_layoutComponent.legendRect());

		// xScale and yScale are the scales on the screen axes, swapped under transpose; zoom works
		// on these.
		CoordinateScaleImpl xScale = _independentScale, yScale = _dependentScale;
        if (transpose) {
        	xScale = _dependentScale;
        	yScale = _independentScale;
        }

		// set the background properties
		setBackgroundProperties(elementRect, duration);

		// Configure the area chart with parameters
		((AreaComponentImpl) ((AreaComponentImpl) this._areaComponent.data(_areaData.toArray())
				.independentScale(this._independentScale)
				.dependentScale(this._dependentScale)
				.transpose(transpose)
				.colorPalette(colorPalette)
				.effect(effect)
				.stack(_isStacked)
				.setPreExecute(this.context.getPreExecute()))
				.setRenderCallback(this.context.getRenderCallback()))
				.interpolate(this.getStringProperty(AREA_INTREPOLATE_PROPERTY))
				.borderColor(borderColor)
				.borderWidth(borderWidth)
				.chartOpacity(areaOpacity.doubleValue());

		// shift the element group by one pixel
		_chart.selectAll("g.element-group")
			.attr("transform", "translate(1,0)");
		// The component is invoked through a transition, so changes animate over the effect
		// duration.
		_chart.selectAll("g.element-group")
			.transition()
			.duration(duration)
			.call(_areaComponent);
	
		// The axes are configured again right before drawing, because the scale on slot 2 may have
		// been replaced after the earlier setup.
		_axes.visible(true)
			.duration(duration)
			.useDefaultSelectors()
			.useDefaultX1Properties(true)
			.useDefaultY1Properties(true)
			.setTickFormatter(0, xDataSlotEntry)
			.setTickFormatterList(2, 
					new ArrayEx<DataSlotEntry>(yDataSlotEntry), 
					(stacked100)? "percent": "none", 
					(stacked100)? percentFormat(0): null);
		_axes.draw();

		_legends.draw();

		// Handle zooming and panning
		if (updateType <= 2) {
			// A zoom value of "all", "x" or "y" restores the stored zoomed domains onto the live
			// scales before zoom is configured.
			String ops = getStringProperty("zoom");
			if (xScale != null && (ops.equals("all") || ops.equals("x")))
				 xScale.scale().domain(zoomXScale.domain());
			if (yScale != null  && (ops.equals("all") || ops.equals("y")))
				 yScale.scale().domain(zoomYScale.domain());
			
			// Captured so that the anonymous callbacks below can reach the component, the axes and
			// the timer.
			final AreaView self = this;
			Zoom zoom = (Zoom) this.context.actions.action("zoom").get("zoom");

			// On each zoom or pan step, the component is called again with the scales zoom has
			// changed, and the axes are redrawn pixel-aligned.
			ComponentConfiguration.configureZoom((Selection) this._chart, zoom, xScale, yScale, null, null,
					null, elementRect, this._zoomP, this._zoomS, this.getStringProperty("zoom"),
					new RunFunction<SceneNode>() {
						@Override
						public Object run(SceneNode context, Object... args) {
							self._chart.selectAll("g.element-group")
								.call(self._areaComponent);
							self._axes.redraw(true /*pixAlign*/);
							return self._chart;
						}
					});
			
			// When the axes hide anything during pan or zoom, the final redraw is debounced. Each
			// zoomend clears any pending timer and schedules a redraw without pixel alignment 300
			// ms later, so a burst of zoomends produces a single redraw.
			zoom.on("zoomend.hideLabels", new RunFunction<SceneNode>() {
				
				@Override
				public Object run(SceneNode context, Object... args) {
					if (self._axes.hideAnyPanZoom()) {
						if (self.zoomendedTimer != null)
							EventQueue.clearTimeout(self.zoomendedTimer);
						self.zoomendedTimer = EventQueue.setTimeout(new com.ibm.vida.rave.core.util.Runnable() {
							
							@Override
							public void run() {
								// Cleared first, so that the next zoomend does not clear a timer
								// that has already fired.
								self.zoomendedTimer = null;
								self._axes.redraw(false /* pixAlign */);
							}
						}, 300);
					}
					return null;
				}
			});
		} 		
		// Called after all drawing, so that the next draw starts from a fresh update request.
		resetUpdate();
		

		// Finally, call the relevant callbacks,
		this._chart.selectAll(".element-shape").classed("bundle-shape", true);
		this._chart.selectAll(".legendShape").classed("bundle-shape", true);
		if (this.context.getPostrenderCallback() != null) {
			this._chart.call(this.context.getPostrenderCallback());
		}
		return null;
	}
	
    /**
     * returns the coordinate scale of the corresponding role, either "ROLE_X1" or "ROLE_Y1". 
     * For any other requests null is returned.
     * @param role role either "ROLE_X1" or "ROLE_Y1".
     * 
     * @return the @link{CoordinateScale} corresponding to role, either "ROLE_X1" or "ROLE_Y1".
     */
    public CoordinateScale getCoordinateScale(String role) {
        // Roles map to data dimensions and not to screen axes, so under transpose ROLE_X1 still
        // returns the independent scale.
        if ("ROLE_X1".equals(role))
            return _independentScale;
        if ("ROLE_Y1".equals(role))
            return _dependentScale;
        return null;
    }
	
    /**
     * Add a baseline floor to area data
     * 
     * @param data - the data to augment
     * @param dataHandling - the data handling mode
     * @return - the new data array
     */
    public ArrayEx<LineDataUtilities.LineDatum> addBaseline(ArrayEx<LineDataUtilities.LineDatum> data, final String dataHandling) {
    	// Each LineDatum's points are stacked by their scaled x position and their value at index
    	// 1. out appends the computed baseline y0 to each point, and in Stacked100 it also writes
    	// the normalized y back into index 1.
    	final AreaView self = this;
        SplitPosNegStackLayout stacklayout = (SplitPosNegStackLayout) Rave.layout.extension("splitposneg");	
        stacklayout.values(new ValueFunction<Object, ArrayEx<?>>() {
						@Override
						public ArrayEx<?> getValue(Object object,
								Object context, int index, int dvIndex) {
							return ((LineDataUtilities.LineDatum) context).points;
						}	
        })
        .x(new ValueFunction<Object, Object>() {
						@Override
						public Object getValue(Object object,
								Object context, int index, int dvIndex) {
							return self._independentScale.scale().getValue(null, ((ArrayEx<?>)context).get(0), index, dvIndex);
						}
        })
        .y(new ValueFunction<Object, Object>() {
					@Override
					public Object getValue(Object object,
							Object context, int index, int dvIndex) {
						return ((ArrayEx<?>)context).get(1);
					}
        })
        .out(new StackLayout.StackOutFunction() {
					@Override
					public void updateValue(Object context, Object stackNode, double y0,
							Object y) {
							((ArrayEx<Object>)stackNode).add(y0);
							if ("Stacked100".equals(dataHandling))
								((ArrayEx<Object>)stackNode).set(1, y);
						}
        });
        // Stream uses the silhouette offset and Stacked100 uses the percent offset below; any
        // other mode keeps the layout's default offset.
        if ("Stream".equals(dataHandling)) {
           stacklayout.offset("silhouette");
        }
        if ("Stacked100".equals(dataHandling)) {
           stacklayout.offset( STACKOFFSET_EXPANDPERCENT );
        }
        // Layer 0 is passed to stack, and the result is cast back to the line list.
        return (ArrayEx<LineDataUtilities.LineDatum>) stacklayout.stack(data, 0);
    }

    /**
     * For each point, v0 is the value at index 1 and v1 is its baseline, read from index 3 when
     * the value is negative and from index 2 otherwise. The point spans from min(v1, v0+v1) to
     * max(v1, v0+v1). For example, value -4 on baseline -2 spans -6 to -2, and value 5 on baseline
     * 3 spans 3 to 8. The domain is the smallest low and the largest high across all lines.
     */
    private ArrayEx<Object> calculateDependentDomain(ArrayEx<LineDataUtilities.LineDatum> data, final String dataHandling) {
	    // compute the dependant min and max

    	ArrayEx.ArrayValueFunction<ArrayEx<Object>, Object> yValueMin = new ArrayEx.ArrayValueFunction<ArrayEx<Object>, Object>() {
            @Override
            public Double getValue(ArrayEx<Object> point, int ix, ArrayEx<ArrayEx<Object>> ctxt) {
                double v0 = ObjectConverter.toDouble(point.get(1));
                double v1 = v0 < 0? ObjectConverter.toDouble(point.get(3)): ObjectConverter.toDouble(point.get(2));
                return Math.min(v1, v0 + v1);
            }
        };
        ArrayEx.ArrayValueFunction<ArrayEx<Object>, Object> yValueMax = new ArrayEx.ArrayValueFunction<ArrayEx<Object>, Object>() {
            @Override
            public Double getValue(ArrayEx<Object> point, int ix, ArrayEx<ArrayEx<Object>> ctxt) {
                double v0 = ObjectConverter.toDouble(point.get(1));
                double v1 = v0 < 0? ObjectConverter.toDouble(point.get(3)): ObjectConverter.toDouble(point.get(2));
                return Math.max(v1, v0 + v1);
            }
        };
            
	    double min = ObjectConverter.toDouble(Rave.min(
	            data, 
	            new ValueFunction<List<?>, Number>() {
	                @Override
	                public Number getValue(List<?> ctxt, Object lineData, int ix, int iy) {
	                   return ObjectConverter.toDouble(Rave.min(((LineDataUtilities.LineDatum)lineData).points.map(yValueMin)));
	                }
	            }));
	    double max = ObjectConverter.toDouble(Rave.max(
	            data, 
	            new ValueFunction<List<?>, Number>() {
	                @Override
	                public Number getValue(List<?> ctxt, Object lineData, int ix, int iy) {
	                    return ObjectConverter.toDouble(Rave.max(((LineDataUtilities.LineDatum)lineData).points.map(yValueMax)));
	                }
	            }));
	    
	    // Stream baselines are shifted in place by -min, so the lowest edge sits at 0 and the
	    // domain becomes [0, max - min]. For example, min -7 and max 5 become [0, 12]. Null
	    // baselines are left as they are.
	    if ("Stream".equals(dataHandling)) {
	        // the layout starts all baselines at 0, normalize to the min height
	    	for (LineDataUtilities.LineDatum line : data) {
		    	for (ArrayEx<Object> point : line.points) {   	
		    		Object yVal = point.get(2);
		    		if (yVal != null)
		    			point.set(2, ObjectConverter.toDouble(yVal) - min);
		    		yVal = point.get(3);
		    		if (yVal != null)
		    			point.set(3, ObjectConverter.toDouble(yVal) - min);
		    	}
		    }
	    	max -= min;
	    	min = 0;
	    }
	    return new ArrayEx<Object>(min, max);
    }
    
    /**
     * Rescales each x column to fractions, with positives and negatives summed separately. For
     * column values 3, 1, -2 and -6, oPos is 4 and oNeg is -8, giving 0.75, 0.25, -0.25 and -0.75.
     * A column that sums to zero is set to 0. Values are changed in place and the baseline is 0
     * for every column.
     */
    private static ValueFunction<Object/*context*/, ArrayEx<? extends Number>> STACKOFFSET_EXPANDPERCENT = 
    		new ValueFunction<Object, ArrayEx<? extends Number>>() {
    	
		@Override
		public ArrayEx<Double> getValue(Object object, Object data, int index, int dvIndex) {
			ArrayEx<ArrayEx<ArrayEx<Double>>> aData = (ArrayEx<ArrayEx<ArrayEx<Double>>>)data;
		    int n = aData.length();
		    // The column count comes from the first series, so every series is indexed as if it
		    // had that many points.
		    int m = aData.get(0).length();
		    double oPos, oNeg;
		    ArrayEx<Double> y0 = new ArrayEx<Double>();
		    for (int j = 0; j < m; ++j) {
		    	oPos = 0;
		    	oNeg = 0;
		        for (int i = 0; i < n; ++i) {
		            double value = aData.get(i).get(j).get(1);
		            if (value >= 0.0)
		            	oPos += value;
		            else
		            	oNeg += value;
		        }
		        if (oPos == 0 && oNeg == 0) {
		            for (int i = 0; i < n; ++i) {
		                ArrayEx<Double> ijElement = aData.get(i).get(j);
		                ijElement.set(1, 0.0);
		            }
		        } else {
		            for (int i = 0; i < n; ++i) {
		                ArrayEx<Double> ijElement = aData.get(i).get(j);
		            	Double val = ijElement.get(1);
		            	if (val >= 0.0)
		            		ijElement.set(1, (oPos > 0) ? (val/oPos) : 0.0);
		            	else
		            		ijElement.set(1, (oNeg < 0) ? (-1 * val / oNeg) : 0.0);
		            }
		        }
		    }
		    for (int j = 0; j < m; ++j) 
		    	y0.set(j, 0.0);
		    return y0;
	       }
		};
		/**
		 * Declares the scene tree, where "(" opens a node's children and ")" closes them; the
		 * selectors used in draw, such as g.element-group, .content, rect.background.elements,
		 * g.legend and defs, refer to these nodes.
		 */
		@Override
    protected String[] getGroupStructure() {
        return new String[] { 
            "defs",
            "g.vizlibrary vizlibrary-area", "(",
                "rect.background chart",
                "g.chart", "(",
                    "g.content", "(",
                        "rect.background elements",
                        "g.gridlines", "(",
                            "g.grid left",
                            "g.grid bottom",
                        ")",
                        "g.elements", "(",
                            "g.element-group",
                        ")",
                    ")",
                    "g.axes", "(",
                        "g.axes-layout",
                        "g.axisTransform left",
                        "g.axisTransform bottom",
                   ")",
                   "g.axis-callout",
                ")",
                "g.legends", "(",
                    "g.legends-layout",
                    "g.legend",
                ")",
             ")"
            };
        }
}
