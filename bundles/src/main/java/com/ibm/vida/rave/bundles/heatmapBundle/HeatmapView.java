/*
 * Draws a heatmap in which each datum becomes a cell placed by its x and y categories and filled
 * from a color palette, with axes, legends, clipping and zoom. setup builds the interval component
 * once. draw then works in stages chosen by updateType: 0 rebuilds the accessors and point data, 1
 * or less recomputes scales and layout, and 2 or less reconfigures zoom. Every pass that does not
 * return early then binds the data to the component and draws the axes and legends. Fields keep
 * the accessors, scales, points, zoom scale copies and minimum cell dimension between passes, so a
 * lighter update reuses what a fuller one computed. The cut and grow helpers resize the element
 * area and its neighbours so the cells stay within the size limits.
 */
package com.ibm.vida.rave.bundles.heatmapBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.ComponentConfiguration;
import com.ibm.vida.rave.bundles.components.IntervalComponentImpl;
import com.ibm.vida.rave.bundles.data.PointDataUtilities;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

public class HeatmapView extends BundleView {
	/**
	 * Name of the data slot that feeds the palette, the legend and the cell labels.
	 */
	private final static String DATASLOT_COLOR = "color";

    private final static String Y_AXIS_PROPERTIES   =  "axis.y.alignment";
    private final static String X_AXIS_PROPERTIES   =  "axis.x.alignment";

    @InlineStringConstant
    private final static String LABEL_FONTSTYLE = "labelstyle.font"; 

    /**
     * Cell size limits in pixels, recomputed on every draw from the maxCellSize and minCellSize
     * properties.
     */
    @InlineStringConstant
    private double MAX_CELL_SIZE;
    @InlineStringConstant
    private double MIN_CELL_SIZE;

    private IntervalComponentImpl _intervalComponent;
    private CoordinateScaleImpl _independentScale;
    private CoordinateScaleImpl _dependentScale;


    /**
     * Set only on a full update (updateType 0) and reused by later, partial updates.
     */
    private DataSlotEntry xDataAccessor, yDataAccessor, colorDataAccessor;
    private DataSlotEntry key = null;
	/**
	 * Point data built from the original data on a full update; it is bound to the interval
	 * component on every pass.
	 */
	private List<PointDataUtilities.PointDatum> _data;
    /**
     * Copies of the x and y scales taken right after layout; zoom setup restores the axis domains
     * from them.
     */
    private AbstractScale<?, ?> zoomXScale, zoomYScale;
    
    /**
     * minCellDim is the smallest dimension of a cell, width or height.
     */
    private double minCellDim;
    /**
     * Handle of the pending delayed axis redraw after a zoom ends, or null when none is pending.
     */
    private Object zoomendedTimer;
    
	HeatmapView(BundleContext context) {
		super(context);
	}
	
	@Override
	protected boolean isAxesManagerRequired() {
		return true;
	}

	@Override
	public void setup(){
		super.setup();
		// The component id is derived from the instance id, so each view instance gets its own
		// interval component.
		_intervalComponent = new IntervalComponentImpl(context.instanceId()+"interval");
		// Both ends of each interval read the same x value, and both dependent ends read the same
		// y value, of a point datum.
		_intervalComponent.independent1Accessor(PointDataUtilities.X_ACCESSOR).independent2Accessor(PointDataUtilities.X_ACCESSOR)
                .dependent1Accessor(PointDataUtilities.Y_ACCESSOR).dependent2Accessor(PointDataUtilities.Y_ACCESSOR);
        // The default actions for element shapes use this style, which is a 1px white stroke.
        OMap<String, Object> style = new OMap<String, Object>();
        style.put("stroke-width", "1px");
        style.put("stroke", "white");
        BundleUtils.setupDefaultActions(context, ".chart .element-shape", style);
	}

    /**
	 * This method is called from the bundle after the configuration phase.
	 * @return An async draw operation that draws the bundle or null if done.
	 */
	public AsyncDrawOperation draw() {

		//-- Don't update (return)
		if(isUpdateNothing()){ return null; }
		
		//-- Prepare bundle (with top layer graphic controls if any)
		preDraw("g.vizlibrary-heatmap");

        //-- Validate data model and return if invalid (prepares bundle for new draw if valid )
        if (!validateDataModel("g.element-group","g.axis")){ return null; }

        //-- Get dynamic properties here. Must be fetched anyway.
        setBorder("cell.borderWidth", "cell.borderColor");
        // The effect name is fetched on every pass because it controls both the transition
        // duration and whether the legends animate.
        String effect = getStringProperty("effect.name");
        int duration = getEffectDuration(effect);    


        DataSet dataSet = dataModel.dataset("data"); 
        List<Object> originalData =  (List<Object>) dataSet.data();

        // A full update refreshes the slot accessors and rebuilds the points. Lighter updates keep
        // the ones from the last full pass.
        if(updateType == 0){
        	xDataAccessor   =  dataSet.slot("x").entry();
        	yDataAccessor   =  dataSet.slot("y").entry();
        	key             =  dataSet.slot("key").entry();
            

        	colorDataAccessor   =  dataSet.slot(DATASLOT_COLOR).entry();
            
        	// PointDatum includes three objects: 
        	//	original datum: the original datum inside data array
        	// 	x: result of the x accessor.
        	// 	y: result of y accessor.

        	_data = PointDataUtilities.buildPoints(originalData,
            		xDataAccessor.accessor(),domainCheckerOf(originalData,xDataAccessor), 
            		yDataAccessor.accessor(),domainCheckerOf(originalData, yDataAccessor));
            // deselect all? YES, if autoBind is true
            if (context.actions.action("deselectAll").autoBind()) {
             	// Runs only when the deselectAll action is auto-bound, and clears any selection
             	// left on the old shapes.
             	context.actions.action("deselectAll").call(context.node.selectAll(".element-shape"));
    		}
        }

        //-- Prepare color palette
        Palette colorPalette  = getDynamicPalette(); 

        // The accessor is wrapped with originalDatumAccessor so that the palette reads the color
        // from the original datum held inside each point datum.
        colorPalette.setData(dataSet,DATASLOT_COLOR );
        colorPalette.setAccessor(originalDatumAccessor((SingleValueFunction<Object, Object>)colorDataAccessor));

        colorPalette.setNullColor(getStringProperty("color.null"));
        
        boolean showLegend = isShowLegend();
        // The legend takes up layout space, so a change in its visibility forces updateType to 1
        // and the layout below is recomputed.
        boolean legendVisibilityChanged = _legends.anyVisible() != showLegend;
        if(legendVisibilityChanged) { 
        	updateType = 1; 
        }
        String legendPosition = getLegendPosition();


        //-- Prepare and run legends
        _legends.visible(showLegend)
        .position(legendPosition)
        .transition(!"none".equals(effect), duration)
        .setPreExecute(context.getPreExecute())
        .selector(0,context.node.selectAll("g.legend"))
        .palette(0,colorPalette)
        .shape(0,"square")
        .title(0, context.getDataSlotLabel("legend.title", dataSet.slot(DATASLOT_COLOR).entry()))
 		.titleFill(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill")))
		.titleFontSize(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize")))
		.titleFontFamily(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily")))
        .setDataSlot(0, dataSet.slot(DATASLOT_COLOR).entry());


        //the min and max cell size must be at least 10
        MAX_CELL_SIZE = Math.max(10.0,getCSSSizeToPixelNumber("maxCellSize").doubleValue());
        // MIN is capped by MAX and then raised to 10. For example, maxCellSize 40 with minCellSize
        // 60 gives 40 for both, and minCellSize 5 gives MIN 10.
        MIN_CELL_SIZE = Math.max(10.0,Math.min(MAX_CELL_SIZE,getCSSSizeToPixelNumber("minCellSize").doubleValue()));

        //-- compute axis scales and lay out the chart
        if (updateType<=1) {
        	// Scales are rebuilt from the original data, not the points, so their domains are the
        	// x and y categories.
        	_independentScale = ScaleManager.makeCoordinateScale(originalData, xDataAccessor);
        	_dependentScale = ScaleManager.makeCoordinateScale(originalData, yDataAccessor);

        	boolean toLeft=("left".equals(getStringProperty(Y_AXIS_PROPERTIES)));
            boolean toBottom=("bottom".equals(getStringProperty(X_AXIS_PROPERTIES)));
            // Axis index 0 carries the x scale and index 2 carries the y scale. The same indexes
            // are used for the data slots and tick formatters.
            _axes
                    .visible(true)
                    .duration(duration)
                    .swapX(!toBottom) //has to be inverted, so axis is at the bottom when toBottom is true
                    .swapY(!toLeft) //has to be inverted, so axis is at the left when toLeft is true
                    .scale(0, _independentScale).scale(2, _dependentScale)
                    .setDataSlot(0, xDataAccessor)
                    .setDataSlot(2, yDataAccessor)
                    .useDefaultSelectors()
                    .useDefaultX1Properties(false)
                    .useDefaultY1Properties(false)
                    .setTickFormatter(0, xDataAccessor)
                    .setTickFormatter(2, yDataAccessor)
                    ;
        prepareLayoutComponent();

        //--preLayout, set up layout rects
        prepareLayoutSizables(_layoutComponent, 
                false,
                true,
                true,
                false,
                _legends.anyVisible()
                );

        // The cell.uniform property is read here and again below, and both reads decide how the
        // layout is shaped.
        boolean isLegendLeftOrRight = "left".equals(legendPosition) || "right".equals(legendPosition);
        boolean isUniform = ObjectConverter.toBoolean(context.getPropertyValue("cell.uniform")); 
        _axes.preventStaggerRotate45(isUniform);

        // With non-uniform cells and a side legend, the legends are pre-laid out before the axes
        // and the axes get false. Otherwise the axes go first and then the legends, and both get
        // true.
        if (!isUniform && isLegendLeftOrRight) {
            
            _legends.preLayout(_layoutComponent, false);
            
            //preLayout the axes with legend padding as 0 
            _axes.preLayout(_layoutComponent, 
                    false, 
                    0.1, 0.05, 0, 
                    0.1, 0.05, 0);
            
        } else {
            
            //preLayout the axes with legend padding 
            _axes.preLayout(_layoutComponent, 
                    true, 
                    0.1, 0.05, 0, 
                    0.1, 0.05, 0);
            
            _legends.preLayout(_layoutComponent, true);
        }

    	// The layout may move the legend, so its position is read back and passed to the legends
    	// before the rects are used.
    	_layoutComponent.layout();
		//update the legend position
		legendPosition = _layoutComponent.legendPosition();        
		_legends.position(legendPosition);
		RectStruct elementRect = _layoutComponent.elementRect();
        
		// The number of categories on each axis sets how many cells share the element width and
		// height.
		int hCount = (_independentScale.scale().domain().size());
		int vCount = (_dependentScale.scale().domain().size());

		// Example: width 600 with 12 x categories gives cellWidth 50, and height 300 with 10 y
		// categories gives cellHeight 30, so minCellDim is 30.
		double cellWidth = elementRect.width/hCount;
		double cellHeight = elementRect.height/vCount; 
		minCellDim = Math.min(cellWidth,cellHeight);
		
		// Uniform cells are made square. With MAX 40 and the example above, minCellDim 30 lies
		// within the limits and cellWidth is the larger side, so the width is cut by 600 - 30*12 =
		// 240 to leave 30x30 cells.
		if(ObjectConverter.toBoolean(context.getPropertyValue("cell.uniform"))){
			// make the cells square, keeping them within the min and max cell sizes
			if(minCellDim > MAX_CELL_SIZE){
				double dxNeeded = MAX_CELL_SIZE*hCount;
				double dyNeeded = MAX_CELL_SIZE*vCount;
				cutCenterWidth(elementRect.width-dxNeeded);
				cutCenterHeight(elementRect.height-dyNeeded);
			}else if(minCellDim < MIN_CELL_SIZE){
				double dxNeeded = MIN_CELL_SIZE*hCount;
				double dyNeeded = MIN_CELL_SIZE*vCount;
				growCenterWidth(dxNeeded-elementRect.width);
				growCenterHeight(dyNeeded-elementRect.height);
			}else if (cellWidth > cellHeight){
				double dxNeeded = minCellDim*hCount;
				// cut fat rectangle in width
				cutCenterWidth(elementRect.width-dxNeeded);
			}else if (cellHeight > cellWidth){
				double dyNeeded = minCellDim*vCount;
				// cut fat rectangle in height
				cutCenterHeight(elementRect.height-dyNeeded);
			}
		}else{
			// Each side is clamped on its own. Because MIN never exceeds MAX, at most one of the
			// two checks on each side changes the layout.
			if(cellWidth > MAX_CELL_SIZE){ 
				double dxNeeded = MAX_CELL_SIZE*hCount;
				cutCenterWidth(elementRect.width-dxNeeded);
			} 
			if(cellWidth < MIN_CELL_SIZE){ 
				double dxNeeded = MIN_CELL_SIZE*hCount;
				growCenterWidth(dxNeeded-elementRect.width);
			}
			if(cellHeight > MAX_CELL_SIZE){
				double dyNeeded = MAX_CELL_SIZE*vCount;
				cutCenterHeight(elementRect.height-dyNeeded);
			}
			if(cellHeight < MIN_CELL_SIZE){
				double dyNeeded = MIN_CELL_SIZE*vCount;
				growCenterHeight(dyNeeded-elementRect.height);
			}
		}
		
        // Setup axes bindings and layout
        _axes
                .useBoundsFromLayout(_layoutComponent)
                .setScaleRanges(0.0, 0.0, 1);
        
        // The copies are taken after the scale ranges are set, and the zoom setup later restores
        // the axis domains from them.
        zoomXScale = _independentScale.scale().copy();
        zoomYScale = _dependentScale.scale().copy();
        resetZoom();
        }

		// Set the element rectangle
		RectStruct elementRect = _layoutComponent.elementRect();
        
        _legends.rectangle(_layoutComponent.legendRect());

        // manages the background rectangle
        setBackgroundProperties(elementRect, duration);
        /**
         * Zoom setup.
         */
        Zoom z = null;
        // The zoom property names the zoomed axes: "all", "x" or "y".
        String ops = getStringProperty("zoom");
        // Zoom is reconfigured for every update level up to 2.
        if (updateType <= 2){

            // Only update the domain of axes that are being zoomed
            if(ops.equals("all") || ops.equals("x")){
                _independentScale.scale().domain(zoomXScale.domain());
            }

            if(ops.equals("all") || ops.equals("y")){

                _dependentScale.scale().domain(zoomYScale.domain());
            }
			// Limit the zoom scale extent when cells are smaller than the minimum size.
			Dim scaleExtent=null;
			// Example: MIN 20 and minCellDim 8 give the extent (2.5, 5), while minCellDim 4 gives
			// (5, 10), because the second value is at least 5 and at least twice the ratio.
			if(minCellDim<MIN_CELL_SIZE) {
				scaleExtent=new Dim(MIN_CELL_SIZE/minCellDim, Math.max(5.0, 2*MIN_CELL_SIZE/minCellDim));
			}
			// The anonymous callbacks reach this view's fields through self.
			final HeatmapView self = this;
			// The zoom behavior comes from the zoom action, so the callback below and
			// configureZoom share the same instance.
			final Zoom zoom = (Zoom) context.actions.action("zoom").get("zoom");
				ComponentConfiguration.configureZoom((Selection)_chart,
					zoom,
	                _independentScale, _dependentScale,
					null, null,
					scaleExtent,
					elementRect,
					_zoomP, _zoomS,
					ops,
					new RunFunction<SceneNode>() {
		        		
		        		// On each zoom step the cells are redrawn through the interval component
		        		// and the axes are redrawn with true. The hideLabels zoomend listener is
		        		// also registered here.
		        		@Override
		        		public Object run(SceneNode context, Object... args) {
		        			self._chart.selectAll("g.elements")
		        						.call(self._intervalComponent);
		        			self._axes.redraw(true);
		        			
		        			zoom.on("zoomend.hideLabels",
		        					new RunFunction<SceneNode>() {
		        						@Override
		        						public Object run(SceneNode context, final Object... args) {
		        							if(self._axes.hideAnyPanZoom()) {
		        								// Any pending redraw is cancelled first, so only the
		        								// last zoom end within 300 ms redraws the axes with
		        								// false.
		        								if(self.zoomendedTimer!=null) EventQueue.clearTimeout(self.zoomendedTimer);
		        								self.zoomendedTimer=EventQueue.setTimeout(
		        										new com.ibm.vida.rave.core.util.Runnable() {
		        											public void run() {
		        												// The handle is cleared before redrawing, so the
		        												// next zoom end sees that nothing is pending.
		        												self.zoomendedTimer=null;
		        												self._axes.redraw(false);
		        											}
		        									}, 300);
		        							}
		        							return null;
		        						}
		        			});
		        			return self._chart;
		            	}
		        
	                }
	            );
        }

       

	// The scale MIN_CELL_SIZE/minCellDim enlarges the cells to the minimum size. The translate
	// x*(1-scale) keeps the element corner fixed; for example, x 50 at scale 2 gives -50. _zoomP
	// and _zoomS store the same pan and scale.
	if(minCellDim<MIN_CELL_SIZE && z!=null && ops.equals("all")) {
	       double scale = MIN_CELL_SIZE/minCellDim;
	       z.scale(scale);
	       z.translate(new Point(
	               //Must be negative to be considered a zoom-in
	               elementRect.x*(1-scale),
	                elementRect.y*(1-scale)));
	       _zoomP[0] = 
	               //Must be negative to be considered a zoom-in
	               elementRect.x*(1-scale);
	       _zoomP[1] = 
	                elementRect.y*(1-scale);
	       _zoomS[0] = scale;
	       _zoomS[1] = scale;
	      }
        ((IntervalComponentImpl) _intervalComponent.data(_data.toArray())
            .key(originalDatumAccessor(key!=null ? key.accessor() : null))
            .independentScale(_independentScale)
            .dependentScale(_dependentScale)
            .colorPalette(colorPalette)
            //-- Pass current effect-related variable (not stored as inputs to the component by the bundle)
            .labelAccessor(originalDatumAccessor(colorDataAccessor.accessor()))
            .labelFont(FontPropertyParser.parseCSSFont(getStringProperty(LABEL_FONTSTYLE)))
            .labelContrast(getBooleanProperty("contrast.label.color"))
            .labelShadow(getBooleanProperty("label.shadow"))
            .setPreExecute(context.getPreExecute()))
		.labelFormatter(context.getCustomFormatterForElementLabels(colorDataAccessor))
    	.itemLabel(getBooleanProperty("itemLabel"))
    	.borderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("cell.borderWidth")))
    	.borderColor(ObjectConverter.asString(context.getPropertyValue("cell.borderColor")))
    	.bounds(_layoutComponent.elementRect())

        ;
        // The statement above sets the points, key, scales, palette, label and border settings and
        // the element bounds on the component. This call draws the cells in g.elements within a
        // transition of the effect's duration.
        _chart.selectAll("g.elements").transition().duration(duration).call(_intervalComponent);

        // Clipping the content to the element rect hides any cell that extends past it, for
        // example after a zoom or a cut.
        _clip.clipRect(elementRect).applyTo(_chart.select(".content"))
				    .run((Selection) context.node.select("defs").transition().duration(duration));

        //Align axes
        _axes.visible(true)
        	.pixAlign(true)
            .duration(duration)
            .useDefaultSelectors()
            .useDefaultX1Properties(false)
            .useDefaultY1Properties(false)
            .setTickFormatter(0,xDataAccessor)
			.setTickFormatter(2,yDataAccessor)
        	;

        // The axes are drawn after the cells, and the pixAlign and selector settings above apply
        // on every pass, including passes that skip layout.
        _axes.draw();

        //Draw legend
        _legends.draw();

        resetUpdate();

		// The class is added after drawing so that shapes created in this pass are included as
		// well.
		_chart.selectAll(".element-shape").classed("bundle-shape", true);
		_chart.selectAll(".legendShape").classed("bundle-shape", true);
        // Null tells the caller that drawing finished synchronously.
        return null;
    }

	/**
	 * ROLE_X1 maps to the x scale and ROLE_Y1 to the y scale. Any other role, or a call made
	 * before the first layout, gives null.
	 */
	public CoordinateScale getCoordinateScale(String role) {
        if("ROLE_X1".equals(role)) return _independentScale;
        if("ROLE_Y1".equals(role)) return _dependentScale;
        return null;
	}

	/**
	 * Joins the x and y values with a comma, so x "Mon" and y "3" give "Mon, 3".
	 */
	private SingleValueFunction<Object, Object> valueAccessor() {
		final HeatmapView self = this;
		return new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object d) {
				return self.xDataAccessor.getValue(d) + ", " + self.yDataAccessor.getValue(d);
			}
		};
	}

    /**
     * Shrinks the element area in width by dx, moving the areas on its right.
     */
    private void cutCenterWidth(double dx) {
		// A zero or negative amount does nothing. The left area and a left legend keep their
		// place, the right area and a right legend shift left, and top and bottom areas and
		// legends narrow.
		if(dx<=0) return;
    	_layoutComponent.chartRect().width-=dx;
    	_layoutComponent.elementRect().width-=dx;
		_layoutComponent.topRect().width-=dx;
		_layoutComponent.bottomRect().width-=dx;
		_layoutComponent.rightRect().x-=dx;
		
		if(_legends.anyVisible()){
			String lp = _layoutComponent.legendPosition();
		    if(lp.equals("top")||lp.equals("bottom")) { // resize
		    	_layoutComponent.legendRect().width-=dx;
		    }else if(lp.equals("right")){ // move
		    	_layoutComponent.legendRect().x-=dx;
		    }
		}
    }
    /**
     * Shrinks the element area in height by dy, moving the areas below it.
     */
    private void cutCenterHeight(double dy) {
		// A zero or negative amount does nothing. The top area and a top legend stay, the bottom
		// area and a bottom legend shift up, and the side areas and side legends shorten.
		if(dy<=0) return;
    	_layoutComponent.chartRect().height-=dy;
    	_layoutComponent.elementRect().height-=dy;
		_layoutComponent.leftRect().height-=dy;
		_layoutComponent.rightRect().height-=dy;
		_layoutComponent.bottomRect().y-=dy;
		if(_legends.anyVisible()){
			String lp = _layoutComponent.legendPosition();
		    if(lp.equals("left")||lp.equals("right")) {  // resize
		    	_layoutComponent.legendRect().height-=dy;
		    }else if(lp.equals("bottom")){ // move
		    	_layoutComponent.legendRect().y-=dy;
		    }
		}
    }

    /**
     * Grows the element area in width by dx, moving the areas on its right.
     */
    private void growCenterWidth(double dx) {
		// This is the mirror of cutCenterWidth: the right area and a right legend shift right, and
		// top and bottom areas and legends widen.
		if(dx<=0) return;
    	_layoutComponent.chartRect().width+=dx;
    	_layoutComponent.elementRect().width+=dx;
		_layoutComponent.topRect().width+=dx;
		_layoutComponent.bottomRect().width+=dx;
		_layoutComponent.rightRect().x+=dx;
		if(_legends.anyVisible()){
			String lp = _layoutComponent.legendPosition();
		    if(lp.equals("top")||lp.equals("bottom")) {
		    	_layoutComponent.legendRect().width+=dx;
		    }else if(lp.equals("right")){
		    	_layoutComponent.legendRect().x+=dx;
		    }
		}
    }
    /**
     * Grows the element area in height by dy, moving the areas below it.
     */
    private void growCenterHeight(double dy) {
		// This is the mirror of cutCenterHeight: the bottom area and a bottom legend shift down,
		// and side areas and side legends lengthen.
		if(dy<=0) return;
    	_layoutComponent.chartRect().height+=dy;
    	_layoutComponent.elementRect().height+=dy;
		_layoutComponent.leftRect().height+=dy;
		_layoutComponent.rightRect().height+=dy;
		_layoutComponent.bottomRect().y+=dy;
		if(_legends.anyVisible()){
			String lp = _layoutComponent.legendPosition();
		    if(lp.equals("left")||lp.equals("right")) {
		    	_layoutComponent.legendRect().height+=dy;
		    }else if(lp.equals("bottom")){
		    	_layoutComponent.legendRect().y+=dy;
		    }
		}
    }

  	@Override
  	protected String[] getGroupStructure() {
  		// Each "(" opens the children of the entry just before it and ")" closes them. draw
  		// selects into this tree, for example g.elements for the cells, g.legend for the legends
  		// and g.content for the clip.
  		return new String[] {"defs",
  						
  						"g.vizlibrary vizlibrary-heatmap",
  							"(","rect.background chart","g.chart","(",
  								"g.content","(","rect.background elements","g.elements","(",
  									"g.element-group","g.element-label-group",
  								")",
  								")",
  								"g.axes","(","g.axes-layout","g.axisTransform top","g.axisTransform right","g.axisTransform bottom","g.axisTransform left",")",
  							")",
  							"g.legends","(","g.legends-layout","g.legend",")",
                          ")"
  		};
  	}

}
