/*
 * Draws one rectangle per data item, spanning the scaled extent of two independent values and two
 * dependent values, with optional text labels, through a selection and data-join API. Callers
 * first set data, accessors, scales and options through the chained setters.
 * calculateLabelSpillOver measures how far outside-end labels reach past the dependent pixel
 * range. execute joins the data to '.element-shape' rects and '.element-label' texts, then
 * animates them. rectangleCoord, rectangleSize and rectangleCenter turn a datum into pixel
 * positions through the scales' lower, upper and center, and _labelUIInfo builds label placement
 * from them. Label boxes measured in calculateLabelSpillOver are cached in _labelCacheBounds and
 * reused during execute.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.component.IntervalComponent;
import com.ibm.vida.rave.bundles.utilities.BundleLabelDropper;
import com.ibm.vida.rave.bundles.utilities.ColorUtil;
import com.ibm.vida.rave.bundles.utilities.LabelStyleUtil;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * Passes its own type as the base's parameter so inherited chained setters return this class.
 * getKey, preExecute, updateBorder, getDefaultLabelColor and _renderCallback are used below but
 * not declared in this class.
 */
public class  IntervalComponentImpl extends KeyedBundleComponentImpl<IntervalComponentImpl> implements IntervalComponent
{
	/**
	 * Items joined to shapes and labels; when this is null, execute clears both layers and
	 * returns.
	 */
	private Object[] _data;
	/**
	 * key() uses this as the data-join key when no inherited key is set, and the label box cache
	 * uses it as its key whenever it is non-null; when it is null the datum itself is the cache
	 * key.
	 */
	private SingleValueFunction<Object, Object> _keyAccessor;
	/**
	 * The independent side of a rectangle runs from the lower of the two scaled lower bounds to
	 * the higher of the two scaled upper bounds, so the two accessors may come in either order.
	 */
	private SingleValueFunction<Object, Object> _independent1Accessor;
	private SingleValueFunction<Object, Object> _independent2Accessor;
	private CoordinateScaleImpl _independentScale;
	/**
	 * The second dependent value also sets isNegativeEnd in _labelUIInfo: when it is below zero,
	 * label edges, offsets and anchors are mirrored.
	 */
	private SingleValueFunction<Object, Object> _dependent1Accessor;
	private SingleValueFunction<Object, Object> _dependent2Accessor;
	private CoordinateScaleImpl _dependentScale;
	/**
	 * Cast to a ValueFunction for the rect fill, and asked per datum in getLabelFill for the color
	 * that label contrast is computed against.
	 */
	private Palette _colorPalette;
	private SingleValueFunction<Object, Object> _labelAccessor;
	
	/**
	 * When this is set it receives the raw label value instead of the datum, and a null value
	 * gives null text. When it is null, labelFormatter() hides labels of intervals narrower than
	 * 0.001 after scaling.
	 */
	private ValueFunction<Object, String> _labelFormatter = null;
	
	/**
	 * When true, the axes swap: rectangleCoord and its siblings pick the dependent scale whenever
	 * xdim equals this flag, so the dependent scale then drives x and width.
	 */
	private boolean _transpose; //horizontal bar/stacked bar
	
	private boolean _itemLabel;
	/**
	 * Runs on a transition of the labels at the end of every execute; when labels are on, it is
	 * first set up with _bounds.
	 */
	private final BundleLabelDropper _dropOverlap = new BundleLabelDropper(); 
	/**
	 * After either itemLabelPosition setter, at most one of these two is non-null.
	 * calculateLabelSpillOver needs the fixed value, so a per-datum function alone always gives
	 * zero spill-over.
	 */
	private ValueFunction<Object, Integer> _itemLabelPositionFn = null;
	private Integer _itemLabelPosition = null;
	private boolean _rotateItemLabel;
	
	/**
	 * Holds -1 before the first execute, and afterwards the numeric form of the last
	 * _rotateItemLabel. A change makes execute set offsets and transform directly instead of
	 * animating them.
	 */
	private int _lastWasRotated = -1;

	private String _borderWidth = null;
	private String _borderColor = null;
	
	/**
	 * Selectors, including the leading dot, that execute looks up under its group. When the group
	 * itself has the element class, or no element layer is found, both layers fall back to the
	 * group.
	 */
	private String _labelLayerClass = ".element-label-group";
	private String _elementLayerClass = ".element-group";
	
	/**
	 * Label positions matched by the switch in _labelUIInfo. CENTER (1) is also the default
	 * position of a new LabelUIInfo.
	 */
	public static final int LABEL_POSITION_OUTSIDE_END = 0;
	public static final int LABEL_POSITION_CENTER = 1;
	public static final int LABEL_POSITION_INSIDE_END = 2;
	public static final int LABEL_POSITION_INSIDE_BASE = 3;

	/**
	 * Null makes update transitions animate all four rect attributes together. Other values choose
	 * which axis animates first (isXYanimation), and whether entering shapes start from a scale
	 * center (isCTShandling).
	 */
	private String _specialTransition = null;
	/**
	 * Entry settings are used only when a call has entering shapes. An effect other than "none"
	 * takes the grow path, and stagger splits _entryDuration across the shapes.
	 */
	private String _entryEffect = "none";
	private int _entryDelay = 0;
	private boolean _entryStagger = false;
	private int _entryDuration = 0;
	
	/**
	 * Per-datum delay for update transitions, zero by default. If delay() sets it to null, no
	 * delay is applied.
	 */
	private ValueFunction<Object, Number> _delay = new ValueFunction<Object, Number>() 
	{
		public Number getValue(Object host, Object datum, int index, int indexOfCurrentAssociatedSeries) 
		{
			return 0;
		}
	};
	
	private RectStruct _bounds = null; //for drop of dropping labels
	
	/**
	 * Applied to the hidden measuring labels and, through _labelStyleUtil, to the real labels; a
	 * null map skips styling of the measuring labels.
	 */
	private OMap<String, Object> _labelFontStyle = new OMap<String, Object>();
	
	/**
	 * With contrast on, label fill comes from getLabelFill; with it off, the style utility gets a
	 * null fill.
	 */
	private boolean _labelContrast = false;
	private boolean _labelShadow = false;

	/**
	 * Built once from the component id, then given font, fill and shadow again on each execute
	 * before it is called on the labels.
	 */
	private LabelStyleUtil _labelStyleUtil;
	
	/**
	 * Height of the first measured label box, used as the line height for every label. It is set
	 * only while it is zero, and calculateLabelSpillOver resets it to zero.
	 */
	private double _labelHeight ;
	/**
	 * How far outside-end labels reach past the dependent range, plus padding. Reset and
	 * recomputed by each calculateLabelSpillOver.
	 */
	private double _labelSpillOver;

	//list of cacheID = datum item vs bbox if key is null else _keyAccessor.getValue(datum) vs bbox
	private OMap<Object, RaveRect> _labelCacheBounds;
	
	/**
	 * Placement of one label as computed by _labelUIInfo: anchor point x and y, em offsets,
	 * text-anchor, text, the y shift in the rotate transform, and whether the label fits its shape
	 * lying flat or rotated.
	 */
	private class LabelUIInfo 
	{
		public Integer position = 1;
		public Number x = 0;
		public Number y = 0;
		public String dx = "0em";
		public String dy =  "0em";
		public String anchor = null;
		public String text = "";
		public Number translateY = 0;
		
		public boolean labelFitsShape;
		public boolean rotatedLabelFitsShape;
	};
	
	/**
	 * Only the label helpers are set up here. Data, accessors and scales must all be set before
	 * execute will draw anything.
	 */
	public IntervalComponentImpl(String id)
	{
		_labelStyleUtil = new LabelStyleUtil(id);
		_labelHeight = 0;
		_labelSpillOver = 0;
		_labelCacheBounds =  new OMap<Object, RaveRect>();
	} 

	public String type()
	{
		return "IntervalComponent";
	}
		
	/**
	 * Returns zero without touching the scene when item labels are off, when there is no label
	 * accessor, or when no fixed label position is set.
	 */
	public double calculateLabelSpillOver(Selector g) 
	{
		_labelSpillOver = 0;
		_labelCacheBounds =  new OMap<Object, RaveRect>();
		if(!_itemLabel || _labelAccessor == null || _itemLabelPosition == null) return _labelSpillOver;

		// Labels are rendered hidden in a temporary group so their real boxes can be measured; the
		// group is removed before returning.
		Selector dummyGroup = g.append("g");
		final IntervalComponentImpl self = this;
	
		// do the labels to see how high they are
		Selector labelSelector = dummyGroup.selectAll(".element-label").data(_data, key());       
	    labelSelector.enter().append("text").attr("visibility", "hidden")
	        .attr("class", "element-label")
	        .text(labelFormatter());
	    if(_labelFontStyle != null)
	        	labelSelector.style(_labelFontStyle);

	    // The first and last range values may be in either order, for example [300, 0], so min and
	    // max give the start and end of the dependent pixel range.
	    List<?> range = _dependentScale.scale().range();
    	final double range0 = ObjectConverter.toDouble(range.get(0));
    	final double range1 = ObjectConverter.toDouble(range.get(range.size()-1));
    	final double startRange = Math.min(range0, range1);
    	final double endRange = Math.max(range0, range1);
	    _labelHeight = 0.0;
	    labelSelector.each(new CallbackFunction<SceneNode>() {
			public void run(SceneNode context, Object datum, int index, int indexOfSeries) 
			{
				RaveRect bbox = Rave.util.getBBox(context);
				// Storing every box here lets labelBBox reuse it during execute instead of
				// measuring again.
				self._labelCacheBounds.put(self._keyAccessor != null ? self._keyAccessor.getValue(datum) : datum, bbox);
	
				if(self._labelHeight == 0) self._labelHeight = bbox.height;
	
				//We need to update to the max boundaries
				LabelUIInfo labelUIInfo = self._labelUIInfo(false).getValue(context, datum, index, indexOfSeries);
				// Centered labels sit inside the shape and never add spill-over.
				if(labelUIInfo.position == LABEL_POSITION_CENTER) return;
				
				if(self._transpose) 
				{	//horizontal bar
					// A rotated label lies on its side, so its extent along a horizontal bar is
					// the box height rather than the width.
					double width = (self._rotateItemLabel) ? bbox.height : bbox.width;
					if(labelUIInfo.position == LABEL_POSITION_OUTSIDE_END ) 
					{
						// Spill-over only grows. For example, with endRange 400, x 390 and width
						// 30, it becomes 20 unless it is already larger. The start side is tested
						// with the label reaching back by the same width.
						if(endRange + self._labelSpillOver < labelUIInfo.x.doubleValue() + width)
							self._labelSpillOver = labelUIInfo.x.doubleValue() + width - endRange;
						if(startRange - self._labelSpillOver > labelUIInfo.x.doubleValue() - width)
							self._labelSpillOver = startRange - (labelUIInfo.x.doubleValue() - width);
					}
				} 
				else 
				{
					// For vertical bars, a label's vertical extent is its cached width when
					// rotated and the shared label height otherwise.
					double height = self._rotateItemLabel ? self.labelBBox(context, datum).width : self._labelHeight;
	
					if(labelUIInfo.position == LABEL_POSITION_OUTSIDE_END ) 
					{
						// Both ends of the range are tested, with the label's extent taken on each
						// side of y.
						if(startRange - self._labelSpillOver > labelUIInfo.y.doubleValue() - height)
							self._labelSpillOver = startRange - (labelUIInfo.y.doubleValue() - height);
						if(endRange + self._labelSpillOver < labelUIInfo.y.doubleValue() + height)
							self._labelSpillOver =  labelUIInfo.y.doubleValue() + height - endRange;
					}
				} //end if vertical bar
			}
		});
	
		dummyGroup.remove();
	
		// A positive spill-over gets 4 plus half a label height of padding. For example, 20 with
		// 12-high labels returns 30.
		if(_labelSpillOver > 0)
			 	_labelSpillOver += 4.0 + (_labelHeight * 0.5); //enough padding for the label to prevent the featuer from bleeding over
	
		return _labelSpillOver;
	}

	/**
	 * Returns the cached box for the datum's key, measuring and storing it on a miss; data with
	 * equal keys share one box.
	 */
	private RaveRect labelBBox(SceneNode context, Object datum) 
	{
		Object key = _keyAccessor != null ? _keyAccessor.getValue(datum) : datum;
		if(_labelCacheBounds.containsKey(key)) return _labelCacheBounds.get(key);
		RaveRect bbox = Rave.util.getBBox(context);
		_labelCacheBounds.put(key, bbox);
		return bbox;
	}
	
	/**
	 * When no shape enters, existing shapes animate to new geometry. When any shape enters, the
	 * whole call uses the entry effect. In both cases fill, border, overlap dropping and the
	 * render callback are applied at the end.
	 */
	protected void execute(Selector g)
    {
		preExecute();
		
		Selector elementSelector = 	g.selectAll(_elementLayerClass);
		Selector labelSelector = g.selectAll(_labelLayerClass);

		// When the group is itself the element layer, or no element sublayer exists, shapes and
		// labels are drawn straight into the group.
		if(g.classed(_elementLayerClass) || elementSelector.size() == 0 || elementSelector.size() == 0)
		{
            elementSelector = g; 
            labelSelector = g;
		}
		
		// If data, any accessor or either scale is missing, both layers are emptied rather than
		// drawn in part.
		if(_data == null ||  
				_independent1Accessor == null ||
				_independent2Accessor == null ||
				_independentScale == null ||
				_dependent1Accessor == null ||
				_dependent2Accessor == null ||
				_dependentScale == null)
		{
			elementSelector.selectAll("*").remove();
			labelSelector.selectAll("*").remove();
			return;
		}
		
		// The join uses key(), so shapes keep their identity across calls; shapes whose datum is
		// gone are removed at once, without animation.
		Selector shapes = elementSelector.selectAll(".element-shape").data(_data, key());
		shapes.exit().remove();
		
        final Selector shapesEnter = shapes.enter();
        
        // Entering rects start collapsed. Height is always 0, and on a linear dependent scale the
        // dependent side sits at the scaled base. With "XY_CTS" or "YX_CTS" the independent
        // coordinate starts at the scale center of the first independent value, with zero size on
        // that axis.
        shapesEnter.append("rect")
            .attr("class", "element-shape")
            .attr("x", rectangleCoord(true, true, true))
            .attr("width", rectangleSize(true, true, true))
            .attr("y", rectangleCoord(false,true, true))
            .attr("height", 0)
            .style("fill", (ValueFunction)_colorPalette);


	    // With labels off, the label join gets an empty array, so exit() removes any labels left
	    // over from an earlier call.
	    boolean labelsOn = _itemLabel && _labelAccessor != null;
		Object[] labelData = labelsOn ? _data : new Object[0]; //tell them there are no labels to be found
		Selector labels = labelSelector.selectAll(".element-label").data(labelData, key());
		labels.exit().remove();
		
		// A single entering shape puts every label in entry layout, so new labels take
		// base-relative positions.
		final boolean isEnter = shapesEnter.size() != 0;
		final IntervalComponentImpl self = this;
	
	    // New labels are placed at once from the layout. During entry they stay almost invisible
	    // until labelCallBackFn moves their opacity to 1; on a plain update they start at full
	    // opacity. When rotated, the transform shifts the label down by translateY and then turns
	    // it -90 degrees about its anchor point.
	    labels.enter().append("text")
	    	.attr("class", "element-label")
	    	.each(new CallbackFunction<SceneNode>() 
	    	{
				@Override
				public void run(SceneNode context, Object datum, int index,	int indexOfCurrentAssociatedSeries) 
				{
					LabelUIInfo labelUIInfo = self._labelUIInfo(isEnter).getValue(context, datum, index, indexOfCurrentAssociatedSeries);

					Rave.select(context)
						.attr("x", labelUIInfo.x)
						.attr("y", labelUIInfo.y) 
						.attr("dy", labelUIInfo.dy)
						.attr("dx", labelUIInfo.dx)
						.style("text-anchor", labelUIInfo.anchor)
						.attr("opacity", shapesEnter.size() == 0 ? 1 : 0.000001)
						.attr("transform",  (self._rotateItemLabel) ?
												"translate(" + (0) + "," + labelUIInfo.translateY 
												+ ")rotate(-90," + labelUIInfo.x + "," + labelUIInfo.y 
												+ ")" : null); 

				}
			});

	    // Text is set on all joined labels, new and old. labelCallBackFn may blank it later when a
	    // label does not fit.
	    labels.text(labelFormatter());
	    
	    if(labelsOn)
	    {
	    	// The style utility is configured again on every call, since font, contrast and shadow
	    	// may have changed since the last execute.
	    	this._labelStyleUtil.labelFont(_labelFontStyle);
	    	
	    	if(_labelContrast)
	    		_labelStyleUtil.labelFillColor(getLabelFill());
	    	else
	    		_labelStyleUtil.labelFillColor(null);
	    	
	    	_labelStyleUtil.labelShadow(_labelShadow);
	    	
			labels.call(_labelStyleUtil);
			
			// The font checker extension is looked up at run time; when it is absent, labels are
			// left as styled.
			FontChecker fontChecker = (FontChecker) Rave.capabilities.extension("fontchecker");
			if(fontChecker != null)
				labels.call((RunFunction) fontChecker);
			
        	_dropOverlap.configureForDataLabels(_bounds);
		}

		
	    // A change is detected only after the first call, because the initial -1 never counts as a
	    // change.
	    boolean labelOrientationChanged = (_lastWasRotated != -1 && (ObjectConverter.toBoolean(_lastWasRotated) != _rotateItemLabel));
	    _lastWasRotated = ObjectConverter.toNumber(_rotateItemLabel);
	    
	    
	    //functions to callback to update the labels
	    final CallbackFunction<SceneNode> labelCallBackFn = new CallbackFunction<SceneNode>() 
	    {
			public void run(SceneNode context, Object datum, int index, int indexOfCurrentAssociatedSeries)
			{
				LabelUIInfo labelUIInfo = _labelUIInfo(false).getValue(context, datum, index, indexOfCurrentAssociatedSeries);
				
				Selector label = Rave.select(context);

				if(labelOrientationChanged)
				{
					label
					.attr("dy", labelUIInfo.dy)
					.attr("dx", labelUIInfo.dx)
					.style("text-anchor", labelUIInfo.anchor)
					.attr("transform",  (_rotateItemLabel) ?
							"translate("+(0)+","+labelUIInfo.translateY+")rotate(-90,"+labelUIInfo.x+","+labelUIInfo.y+")" : null);
				}
				
				// Centered labels always keep their text. At other positions the text is blanked
				// when the label is larger than the bar along the dependent axis in its current
				// orientation.
				if(labelUIInfo.position != LABEL_POSITION_CENTER)
				{
					if(_rotateItemLabel)
						label.text((labelUIInfo.rotatedLabelFitsShape) ? labelUIInfo.text : "");
					else 
						label.text((labelUIInfo.labelFitsShape) ? labelUIInfo.text : "");
				}

				
				Selection<?> labelTransition = Rave.transition((Selection) label)
					.attr("opacity", 1)
					.attr("y", labelUIInfo.y) 
					.attr("x", labelUIInfo.x);
				
				if(!labelOrientationChanged)
				{
					labelTransition.attr("dy", labelUIInfo.dy)
						.attr("dx", labelUIInfo.dx)
						.style("text-anchor", labelUIInfo.anchor)
						.attr("transform",  (_rotateItemLabel) ?
								"translate("+(0)+","+labelUIInfo.translateY+")rotate(-90,"+labelUIInfo.x+","+labelUIInfo.y+")" : null);
				}
			}
		};

		
		// Both start as plain selections, so the entry branch writes attributes straight onto the
		// elements unless a transition is taken from them.
		Selection<?> t = (Selection) shapes;
		Selection<?> t2 = (Selection) labels;
		
	    // Update path: shapes animate to the new geometry with the per-datum _delay, and labels
	    // animate through labelCallBackFn.
	    if(shapesEnter.size() == 0)
	    {
	    	t = Rave.transition((Selection) shapes);
	    	// The delay is set only when Rave.transition returned an object distinct from the
	    	// selection.
	    	if(t != shapes && _delay != null)
	    		((Transition)t).delay(_delay);
	    	
	    	// Do labels
	    	t2 = Rave.transition((Selection) labels);
		    t2.each(labelCallBackFn);
	        // With no special transition, position and size on both axes animate together.
	        if(_specialTransition == null) 
	        {
				t.attr("x", rectangleCoord(true, false, false))
				.attr("width",  rectangleSize(true, false, false))
				.attr("y", rectangleCoord(false, false, false))
				.attr("height", rectangleSize(false, false, false));
	        }
			else
			{
				// "XY_CTS" and "XY_STC" animate y and height first, then x and width in a chained
				// transition; any other non-null value uses the reverse order.
				if(isXYanimation())
				{
					t.attr("y", rectangleCoord(false, false, false))
					.attr("height", rectangleSize(false, false, false))
					.transition()
					.attr("x", rectangleCoord(true, false, false))
					.attr("width", rectangleSize(true, false, false));
				}
				else
				{
					t
					.attr("x", rectangleCoord(true, false, false))
					.attr("width", rectangleSize(true, false, false))
					.transition()
					.attr("y", rectangleCoord(false, false, false))
					.attr("height", rectangleSize(false, false, false));
				}
			}
		}
	    else 
	    {
	    	// With the "none" effect, shapes and labels get their final geometry and layout
	    	// straight on the selections. A positive total entry time also creates delayed
	    	// zero-length transitions on both.
	    	if("none".equals(this._entryEffect))
	    	{
				if(this._entryDuration + this._entryDelay > 0)
				{
					t.transition().delay(_entryDuration + _entryDelay).duration(0);
					t2.transition().delay(_entryDuration + _entryDelay).duration(0);
				}

	    		t.attr("x",rectangleCoord(true, false, false))
				.attr("width", rectangleSize(true, false, false))
				.attr("y", rectangleCoord(false, false, false))
				.attr("height", rectangleSize(false, false, false));

				t2.each(labelCallBackFn);
	    	}
	    	else
	    	{
            	// Collects the data in shape order so the stagger delay can look up each datum's
            	// position.
            	final ArrayEx<Object> dataKeys = new ArrayEx<Object>();
            	shapes.each(new CallbackFunction<SceneNode>() 
            	{
            		@Override
            		public void run(SceneNode context, Object datum, int index,	int indexOfCurrentAssociatedSeries) 
            		{
            			dataKeys.add(datum);
            		}
				});

		    	// Stagger splits the entry duration across shapes with integer division, e.g. 1000
		    	// over 3 shapes gives 333 each.
		    	final int duration = _entryStagger ? _entryDuration/dataKeys.length() : _entryDuration;
		    	final boolean stagger = _entryStagger;
		    	final int delay = _entryDelay;
			    // When staggered, the datum at index i waits i times (duration + delay): with 250
			    // and 100, index 2 waits 700. Unstaggered data, and data not found by indexOf,
			    // wait only the delay.
			    ValueFunction<SceneNode, Object> delayFn = new ValueFunction<SceneNode, Object>()
				{
			    	@Override
			    	@SwiftMethodOverload(skipParameters = 1)
					public Object getValue(SceneNode context, Object datum, int index, int indexOfCurrentAssociatedSeries) 
					{
			    		if(stagger)
			    		{
			    			int indexofKey = dataKeys.indexOf(datum);
			    			if(indexofKey > -1)
			    				return indexofKey * (duration + delay);
			    		}
						return delay;
					}
				};
			    
			    // Horizontal bars set y and height at once and grow x and width; vertical bars set
			    // x and width at once and grow y and height. Either way, the dependent axis grows.
			    if(_transpose)
			    {
			    	t
				    	.attr("y", rectangleCoord(false, false, false))
				    	.attr("height", rectangleSize(false, false, false))
					    .transition()
					    .duration(duration)
					    .delay(delayFn)
					    .attr("x", rectangleCoord(true, false, false))
						.attr("width", rectangleSize(true, false, false));
			    }
			    else
			    {
			    	t
			    		.attr("x", rectangleCoord(true, false, false))
			    		.attr("width", rectangleSize(true, false, false))
			    		.transition()
			    		.duration(duration)
			    		.delay(delayFn)
			    		.attr("y", rectangleCoord(false, false, false))
			    		.attr("height", rectangleSize(false, false, false));
			    }

			    // Labels take the same duration and delay function as the shapes, so each one
			    // arrives with its bar.
			    t2 = (Selection<?>)t2.transition()
			    .duration(duration)
			    .delay(delayFn)
		    	.each(labelCallBackFn); 
		    }
	    }

	    // On update t is a transition; on entry it is the plain selection, so fill and border are
	    // then set directly.
	    t.style("fill", (ValueFunction)_colorPalette);
        updateBorder(t, _borderWidth, _borderColor);

        // Overlap dropping runs on a transition of the labels, with true passed as its extra
        // argument.
        Rave.transition(t2).call(_dropOverlap, true);
        
		// The callback gets the shapes tagged "elements" and the labels tagged "labels".
		if(_renderCallback != null)
		{
			t.call(_renderCallback, "elements");
			t2.call(_renderCallback, "labels");
		}
        
    }

	/**
	 * Without a custom formatter, a datum whose scaled dependent extent is under 0.001 shows an
	 * empty string; for example, both dependent values scaling to 120 give width 0 and no text.
	 * With a formatter, a null label value yields null.
	 */
	private ValueFunction<Object, String> labelFormatter() 
	{
		final IntervalComponentImpl self = this;
	    ValueFunction<Object, String> labelFormatter = _labelFormatter == null ?
	  		  new ValueFunction<Object, String>() 
	  		  {
	  			  public String getValue(Object context, Object data, int index, int indexOfCurrentAssociatedSeries) 
	  			  {
	  				  double upper1 = ObjectConverter.toDouble(self._dependentScale.upper(self._dependent1Accessor.getValue(data))); //handles nulls
					  double upper2 = ObjectConverter.toDouble(self._dependentScale.upper(self._dependent2Accessor.getValue(data)));
					  double lower1 = ObjectConverter.toDouble(self._dependentScale.lower(self._dependent1Accessor.getValue(data)));
					  double lower2 = ObjectConverter.toDouble(self._dependentScale.lower(self._dependent2Accessor.getValue(data)));
	  				  return Math.max(upper1,upper2) - Math.min(lower1,lower2) < 0.001 ? "" : ObjectConverter.toString(self._labelAccessor.getValue(data));
	  			  }
	  		  }
	  		  :	
	  		  new ValueFunction<Object, String>() 
	  		  {
	  			  public String getValue(Object context, Object data, int index, int indexOfCurrentAssociatedSeries) 
	  			  {
	  				  Object v = self._labelAccessor.getValue(data);
	  				  return v == null ? null : self._labelFormatter.getValue(context, v, index, indexOfCurrentAssociatedSeries);
	  			  }
	  		  };
	  	return labelFormatter;
	}

	/**
	 * An inherited key function takes precedence. Otherwise the key accessor is wrapped, and null
	 * is returned when neither exists.
	 */
	private ValueFunction<Object, Object> key()
	{
		final IntervalComponentImpl self = this;
		if(this.getKey() != null)
			return this.getKey();
		
		ValueFunction<Object, Object> key = (_keyAccessor == null) ? null : new ValueFunction<Object, Object>()
		{
				public Object getValue(Object context, Object datum, int ix, int gix) 
				{
					return self._keyAccessor.getValue(datum);
				}
		};		
		return key;
	}
	
	/**
	 * Returns a function that builds one label's LabelUIInfo. enter is passed as fromBase so new
	 * labels start where new shapes start. Boxes come from labelBBox, and _labelHeight is filled
	 * on first use.
	 */
	private ValueFunction<SceneNode, LabelUIInfo> _labelUIInfo(final boolean enter)
	{
		final IntervalComponentImpl self = this;
		final ValueFunction<Object, String> labelFormatter = labelFormatter();
		return new ValueFunction<SceneNode, LabelUIInfo>() 
		{
			@Override
			public LabelUIInfo getValue(SceneNode context, Object data, int index, int indexOfCurrentAssociatedSeries) 
			{
				LabelUIInfo labelUIInfo  = self.new LabelUIInfo();
				labelUIInfo.text = labelFormatter.getValue(context, data, index, indexOfCurrentAssociatedSeries);
	
				// A fixed position beats a function; with neither, the default CENTER stays.
				if(self._itemLabelPosition != null)
					labelUIInfo.position  = self._itemLabelPosition;
				else if(self._itemLabelPositionFn != null)
					labelUIInfo.position = self._itemLabelPositionFn.getValue(context, data, index, indexOfCurrentAssociatedSeries);
				
				double labelWidth = 0.0;

				RaveRect bbox = self. labelBBox(context, data);
				
				if(self._labelHeight == 0) self._labelHeight = bbox.height;
				labelWidth = bbox.width;
				
				// Fit tests compare against the bar's size along the dependent axis. For example,
				// a label 40 wide and 12 high on a bar 30 wide does not fit flat but does fit
				// rotated, since 12 < 30.
				if(self._transpose) 
				{
					Number rectWidth = (Number)self.rectangleSize(true, false, false).getValue(context, data, index, indexOfCurrentAssociatedSeries);
					labelUIInfo.labelFitsShape = labelWidth < rectWidth.doubleValue();
					labelUIInfo.rotatedLabelFitsShape = self._labelHeight < rectWidth.doubleValue();
				}
				else 
				{
					Number rectHeight = (Number)self.rectangleSize(false, false, false).getValue(context, data, index, indexOfCurrentAssociatedSeries);
					//Area VS Bar items can be large sized rectangles. We need to tell it to use the label size as a proxy
					labelUIInfo.labelFitsShape = self._labelHeight < rectHeight.doubleValue(); //for area charts
					labelUIInfo.rotatedLabelFitsShape = labelWidth < rectHeight.doubleValue();
				}
				
				// Only the second dependent value decides this; a negative bar gets its label
				// edges, offsets and anchors mirrored.
				boolean isNegativeEnd = ObjectConverter.toDouble(self._dependent2Accessor.getValue(data)) < 0;
				
	
				// The coordinate across the bar is the midpoint of its independent extent; the
				// switch below sets the dependent-axis coordinate.
				if(self._transpose) 
				{	//horizontal bar
					labelUIInfo.dy = ".3em";
					labelUIInfo.y = (Number)self.rectangleCenter(false, enter, enter).getValue(context, data, index, indexOfCurrentAssociatedSeries);
				} 
				else 
				{
					labelUIInfo.anchor = "middle";
					labelUIInfo.dx = "0em";
					labelUIInfo.x = (Number)self.rectangleCenter(true, enter, enter).getValue(context, data, index, indexOfCurrentAssociatedSeries);
				}
				
				// Rotated labels drop the text-anchor, and horizontal ones shift by half their
				// width in the rotate transform.
				if(self._rotateItemLabel)
				{
					labelUIInfo.anchor = null;
					if(self._transpose) {
						labelUIInfo.translateY = labelWidth * 0.5;
						labelUIInfo.dx = "0em";
					}
				}
	
				switch(labelUIInfo.position)
				{
					// Outside end: horizontal bars anchor at the larger x edge when positive and
					// the smaller when negative; vertical bars use the smaller y edge when
					// positive and the larger when negative. Offsets then move the text off that
					// edge.
					case LABEL_POSITION_OUTSIDE_END:
						if(self._transpose) {
							labelUIInfo.x = (Number)self.rectangleCoord(true, enter, enter, !isNegativeEnd).getValue(context, data, index, indexOfCurrentAssociatedSeries);
							if(self._rotateItemLabel)
							{
								labelUIInfo.dy = isNegativeEnd ? "-.3em" : "1.1em";
							}
							else
							{
								labelUIInfo.dx = isNegativeEnd ? "-.3em" : ".3em";
								labelUIInfo.anchor = isNegativeEnd ? "end" : "start";
							}
						} else {
							labelUIInfo.y = (Number)self.rectangleCoord(false, enter, enter, isNegativeEnd).getValue(context, data, index, indexOfCurrentAssociatedSeries);
							if(self._rotateItemLabel)
							{
								labelUIInfo.dx = isNegativeEnd ? "-.3em" : ".3em";
								labelUIInfo.dy = ".3em";
								labelUIInfo.translateY = isNegativeEnd ? labelWidth : 0;
							}
							else
							{
								labelUIInfo.dy = isNegativeEnd ? "1.1em" : "-.3em";
							}
						}
					break;
					// Center uses the midpoint on both axes; rotated vertical labels shift by half
					// their width so the turned text centers there.
					case LABEL_POSITION_CENTER:
						if(self._transpose) {
							labelUIInfo.x = (Number)self.rectangleCenter(true, enter, enter).getValue(context, data, index, indexOfCurrentAssociatedSeries);
							if(self._rotateItemLabel)
							{
								labelUIInfo.dy = "0em";
							}
							else
							{
								labelUIInfo.dx = "0em";
								labelUIInfo.anchor = "middle";
							}
						} else {
							labelUIInfo.y = (Number)self.rectangleCenter(false, enter, enter).getValue(context, data, index, indexOfCurrentAssociatedSeries);
							if(self._rotateItemLabel)
							{
								labelUIInfo.dx = "0em";
								labelUIInfo.dy = ".3em";
								labelUIInfo.translateY = labelWidth * 0.5;
							}
							else
							{
								labelUIInfo.dy = ".3em";
							}
						}
					
					break;
					// Inside end uses the same edge as outside end but reverses dx, dy and the
					// anchor. Rotated vertical labels shift by the full label width, negated for
					// negative bars.
					case LABEL_POSITION_INSIDE_END:
						if(self._transpose) {
							labelUIInfo.x = (Number)self.rectangleCoord(true, enter, enter, !isNegativeEnd).getValue(context, data, index, indexOfCurrentAssociatedSeries);
							if(self._rotateItemLabel)
							{
								labelUIInfo.dy = isNegativeEnd ? "1.1em" : "-.3em";
							}
							else
							{
								labelUIInfo.dx = isNegativeEnd ? ".3em" : "-.3em";
								labelUIInfo.anchor = isNegativeEnd ? "start" : "end";
							}
						} else { //vertica bar
							labelUIInfo.y = (Number)self.rectangleCoord(false, enter, enter, isNegativeEnd).getValue(context, data, index, indexOfCurrentAssociatedSeries);
							if(self._rotateItemLabel)
							{
								labelUIInfo.dx = "-.3em";
								labelUIInfo.dy = ".3em";
								labelUIInfo.translateY = isNegativeEnd ? -labelWidth : labelWidth;
							}
							else
							{
								labelUIInfo.dy = isNegativeEnd ? "-.3em" : "1.1em";
							}
						}
		
					break;
					// Inside base uses the base-side coordinate with the same offsets as outside
					// end. On a linear dependent scale that is the scaled first dependent value,
					// or the second when it is positive and below the first.
					case LABEL_POSITION_INSIDE_BASE:
						if(self._transpose) {
							labelUIInfo.x = (Number)self.rectangleCoord(true, true, enter).getValue(context, data, index, indexOfCurrentAssociatedSeries);
							if(self._rotateItemLabel)
							{
								labelUIInfo.dy = isNegativeEnd ? "-.3em" : "1.1em";
							}
							else
							{
								labelUIInfo.dx = isNegativeEnd ? "-.3em" : ".3em";
								labelUIInfo.anchor = isNegativeEnd ? "end" : "start";
							}
						} else {
							labelUIInfo.y = (Number)self.rectangleCoord(false, true, enter).getValue(context, data, index, indexOfCurrentAssociatedSeries);
							if(self._rotateItemLabel)
							{
								labelUIInfo.dy = ".3em";
								labelUIInfo.dx = isNegativeEnd ? "-.3em" : ".3em";
								labelUIInfo.translateY = isNegativeEnd ? labelWidth : 0;
							}
							else
							{
								labelUIInfo.dy = isNegativeEnd ? "1.1em" : "-.3em";
							}
						}
						break;
				} //end switch
	
				return labelUIInfo;
			} //end get value function
		};
	}
		
	/**
	 * Labels at centered, inside-base and inside-end positions, or any label when no position is
	 * configured, get a color that contrasts with the bar's palette color. Outside-end labels keep
	 * the default label color.
	 */
	private ValueFunction<SceneNode, String> getLabelFill() 
	{
		final IntervalComponentImpl self = this;
	
		final String labelColor = getDefaultLabelColor(this._labelFontStyle);
		
		ValueFunction<SceneNode, String> labelFill = new ValueFunction<SceneNode, String>()
		{
			@Override
			public String getValue(SceneNode context, Object data, int index, int indexOfCurrentAssociatedSeries) 
			{
				if(self._itemLabelPosition == null && self._itemLabelPositionFn == null) 
					return ColorUtil.getContrastColor(self._colorPalette.getValue(context, data, index, indexOfCurrentAssociatedSeries), labelColor).toString();
				
				Integer labelPosition = self._itemLabelPosition;
				if(labelPosition == null && self._itemLabelPositionFn != null)
					labelPosition = self._itemLabelPositionFn.getValue(context, data, index, indexOfCurrentAssociatedSeries);

				if(LABEL_POSITION_CENTER == labelPosition || 
						LABEL_POSITION_INSIDE_BASE == labelPosition || 
						LABEL_POSITION_INSIDE_END == labelPosition)
					return ColorUtil.getContrastColor(self._colorPalette.getValue(context, data, index, indexOfCurrentAssociatedSeries), labelColor).toString();
				return labelColor;
			}
		};
		return labelFill;
	}
	
	/**
	 * Takes the lower edge (useMax false).
	 */
	private ValueFunction<Object, Number> rectangleCoord(final boolean xdim, final boolean fromBase, final boolean enter)
	{
		return  rectangleCoord(xdim, fromBase, enter, false);
	}
	
	/**
	 * Picks the dependent scale when xdim equals _transpose. There are three modes: the base of a
	 * linear dependent axis when fromBase is set; the scale center of the first value when enter
	 * is set and isCTShandling is true; otherwise the smaller lower bound, or with useMax the
	 * larger upper bound. For example, if a1 maps to 100..140 and a2 to 120..160, the default is
	 * 100 and useMax gives 160.
	 */
	private ValueFunction<Object, Number> rectangleCoord(final boolean xdim, final boolean fromBase, final boolean enter, final boolean useMax)
	{
		final boolean useDependent = (xdim == _transpose);
		final CoordinateScaleImpl scale = useDependent ? _dependentScale : _independentScale; 
		final SingleValueFunction<Object, Object> a1 = useDependent ? _dependent1Accessor : _independent1Accessor;
		final SingleValueFunction<Object, Object> a2 = useDependent ? _dependent2Accessor : _independent2Accessor;
	
		if(fromBase && useDependent && _dependentScale.isLinear()) 
		{
			return new ValueFunction<Object, Number>() { //NULL checks also handled here
				public Number getValue(Object context, Object data, int index, int indexOfCurrentAssociatedSeries) 
				{
					//returns the min point for a rectangle
					double base = ObjectConverter.toDouble(a1.getValue(data));
					double value = ObjectConverter.toDouble(a2.getValue(data));
					// For example, base 50 and value 20 give lower(20); base 50 and value -20 give
					// lower(50).
					if(value > 0 && base > value) return scale.lower(value);
					return scale.lower(base);
					}
			};
		} 
		else if(enter && isCTShandling())
		{
			return new ValueFunction<Object, Number>() {
				public Number getValue(Object context, Object data, int index, int indexOfCurrentAssociatedSeries) {
					return scale.center(a1.getValue(data));
				}
			};
			
		}
		else 
		{
			return new ValueFunction<Object, Number>() 
			{
				public Number getValue(Object context, Object data, int index, int indexOfCurrentAssociatedSeries) 
				{
					return useMax 
							? Math.max( ObjectConverter.toDouble(scale.upper(a1.getValue(data))) , ObjectConverter.toDouble(scale.upper(a2.getValue(data))) )
							: Math.min( ObjectConverter.toDouble(scale.lower(a1.getValue(data))) , ObjectConverter.toDouble(scale.lower(a2.getValue(data))) );
				}
			};
		}
	}
	
	/**
	 * Size is the larger upper bound minus the smaller lower bound, so the order of the two values
	 * does not matter; 100..140 and 120..160 give 60. Base mode and center-entry mode give 0, so
	 * entering rects start collapsed.
	 */
	private ValueFunction<Object, Number> rectangleSize(final boolean xdim, final boolean fromBase, final boolean enter)
	{
		final boolean useDependent = (xdim == _transpose);
		final CoordinateScaleImpl scale = useDependent ? _dependentScale : _independentScale; 
		
		if((fromBase && useDependent && _dependentScale.isLinear()) || (enter && isCTShandling())) {
			return new ValueFunction<Object, Number>() {
				public Number getValue(Object context, Object data, int index, int indexOfCurrentAssociatedSeries) {
					return 0;
				}
			};
		} else {
			final SingleValueFunction<Object, Object> a1 = useDependent ? _dependent1Accessor : _independent1Accessor;
			final SingleValueFunction<Object, Object> a2 = useDependent ? _dependent2Accessor : _independent2Accessor;
			return new ValueFunction<Object, Number>() {
				public Number getValue(Object context, Object data, int index, int indexOfCurrentAssociatedSeries) {
					return Math.max( ObjectConverter.toDouble(scale.upper(a1.getValue(data))) , ObjectConverter.toDouble(scale.upper(a2.getValue(data))) )
							-
							 Math.min( ObjectConverter.toDouble(scale.lower(a1.getValue(data))) , ObjectConverter.toDouble(scale.lower(a2.getValue(data))) );
				}
			};
		}
	}

	/**
	 * True for "XY_CTS" and "XY_STC"; the update path then animates y and height before x and
	 * width.
	 */
	private final boolean isXYanimation()
	{
		return "XY_CTS".equals(this._specialTransition) || "XY_STC".equals(this._specialTransition); 
	}
	
	/**
	 * True for "XY_CTS" and "YX_CTS"; in entry mode, coordinates then use the scale center of the
	 * first accessor's value, and sizes are zero.
	 */
	private final boolean isCTShandling() //x or y axis entry handling
	{
		return "XY_CTS".equals(this._specialTransition) || "YX_CTS".equals(this._specialTransition);
	}
	
	// midpoint of the rectangle along the given dimension
	private ValueFunction<Object, Number> rectangleCenter(final boolean xdim, final boolean fromBase, final boolean enter) 
	{
		// In base mode on a linear dependent axis, every label shares one point: the scaled 0, or
		// on a logarithmic scale the scaled first domain value, since 0 has no logarithm.
		final boolean useDependent = (xdim == _transpose);
		final CoordinateScaleImpl scale = useDependent ? _dependentScale : _independentScale;
		
		if(fromBase && useDependent && _dependentScale.isLinear()) 
		{
			Number value = _dependentScale.isLogarithmic() ? scale.lower(scale.scale().domain().get(0) ) : scale.lower(0.0);
			return new ValueFunction<Object, Number>() 
			{
				public Number getValue(Object context, Object data, int index, int indexOfCurrentAssociatedSeries) {
					return value;
			    }
			};
		}
		else
		{
			final SingleValueFunction<Object, Object> a1 = useDependent ? _dependent1Accessor : _independent1Accessor;
			final SingleValueFunction<Object, Object> a2 = useDependent ? _dependent2Accessor : _independent2Accessor;

			if(enter && isCTShandling())
				
				return new ValueFunction<Object, Number>() {
					public Number getValue(Object context, Object data, int index, int indexOfCurrentAssociatedSeries) {
						return ObjectConverter.toDouble(scale.center(a1.getValue(data)));
				    }
				};
			else
			{
				return new ValueFunction<Object, Number>() 
				{
					public Number getValue(Object context, Object data, int index, int indexOfCurrentAssociatedSeries) {
						double val = (Math.max(ObjectConverter.toDouble(scale.upper(a1.getValue(data))), ObjectConverter.toDouble(scale.upper(a2.getValue(data))))
								+ Math.min(ObjectConverter.toDouble(scale.lower(a1.getValue(data))), ObjectConverter.toDouble(scale.lower(a2.getValue(data))))) / 2.0;
						
						// A NaN midpoint becomes 0, so the label always gets a numeric coordinate.
						if(Double.isNaN(val))
							val = 0;
						
						return val;
					}
				};
			}
		}
	}

	/* Structural Methods */
	
	public IntervalComponentImpl data(Object[] data)
	{
		_data = data;
		return this;
	}
	
	public IntervalComponentImpl keyAccessor(SingleValueFunction<Object, Object> keyAccessor)
	{
		_keyAccessor = keyAccessor;
		return this;
	}
	
	public IntervalComponentImpl independent1Accessor(SingleValueFunction<Object, Object> independent1Accessor)
	{
		_independent1Accessor = independent1Accessor;
		return this;
	}
	
	public IntervalComponentImpl independent2Accessor(SingleValueFunction<Object, Object> independent2Accessor)
	{
		_independent2Accessor = independent2Accessor;
		return this;
	}
	
	public IntervalComponentImpl independentScale(CoordinateScaleImpl independentScale)
	{
		_independentScale = independentScale;
		return this;
	}
	
	public IntervalComponentImpl dependent1Accessor(SingleValueFunction<Object, Object> dependent1Accessor)
	{
		_dependent1Accessor = dependent1Accessor;
		return this;
	}
	
	public IntervalComponentImpl dependent2Accessor(SingleValueFunction<Object, Object> dependent2Accessor)
	{
		_dependent2Accessor = dependent2Accessor;
		return this;
	}
	
	public IntervalComponentImpl dependentScale(CoordinateScaleImpl dependentScale)
	{
		_dependentScale = dependentScale;
		return this;
	}
	
	public IntervalComponentImpl colorPalette(Palette colorPalette)
	{
		_colorPalette = colorPalette;
		return this;
	}
	
	public IntervalComponentImpl labelAccessor(SingleValueFunction<Object, Object> labelAccessor)
	{
		_labelAccessor = labelAccessor;
		return this;
	}

    public IntervalComponentImpl labelFormatter(ValueFunction<Object, String> labelFormatter)
    {
    	_labelFormatter = labelFormatter;
    	return this;
    }

	
	public IntervalComponentImpl transpose(boolean transpose)
	{
		_transpose = transpose;
		return this;
	}
	
	public IntervalComponent itemLabel(boolean itemLabel)
	{
		_itemLabel = itemLabel;
		return this;
	}

	/**
	 * Setting a function clears the fixed position, which makes calculateLabelSpillOver return
	 * zero.
	 */
	public IntervalComponent itemLabelPosition(ValueFunction<Object, Integer> labelPosition) 
	{
		_itemLabelPosition  = null;
		_itemLabelPositionFn = labelPosition;
		return this;
	}
	
	/**
	 * Clears any position function. A value outside the LABEL_POSITION constants matches no case
	 * in the switch, so the label keeps its default offsets.
	 */
	public IntervalComponent itemLabelPosition(int labelPosition)
	{
		_itemLabelPosition = labelPosition;
		_itemLabelPositionFn = null;
		return this;
	}

	public IntervalComponentImpl rotateItemLabel(boolean rotate) {
		_rotateItemLabel = rotate;
		return this;
	}
	
	public IntervalComponentImpl specialTransition(String specialTransition)  {
		this._specialTransition = specialTransition;
		return this;
	}

    /**
     * Applies only to update transitions; entry timing comes from entryOptions.
     */
    public IntervalComponentImpl delay(ValueFunction<Object, Number> delayFunction)
    {
        this._delay = delayFunction;
        return this;
    }
    
    /**
     * Bad input is ignored field by field. An effect other than "none" or "grow", or a negative
     * delay or duration, keeps the earlier value, while the stagger flag is always taken.
     */
    public IntervalComponentImpl entryOptions(String entryEffect, int entryDelay,
			boolean entryStagger, int entryDuration) 
    {
		if("none".equals(entryEffect) || "grow".equals(entryEffect))
			this._entryEffect = entryEffect;
		
		if(entryDelay >= 0)this._entryDelay = entryDelay;
		if(entryDuration >= 0)this._entryDuration = entryDuration;
		this._entryStagger = entryStagger;

		return this;
	}

	public IntervalComponent borderWidth(String width) {
		this._borderWidth = width;
		return this;
	}
		
	public IntervalComponent borderColor(String color) {
		this._borderColor = color;
		return this;
	}

	/**
	 * Replaces the whole style map, which execute hands to the style utility on every call with
	 * labels on.
	 */
	public IntervalComponentImpl labelFont(OMap<String, Object> labelFontStyle)
	{
		_labelFontStyle = labelFontStyle;
		return this;		
	}

	/**
	 * Given to the label dropper on each execute that has labels on.
	 */
	public IntervalComponentImpl bounds(RectStruct bounds) {
		_bounds = bounds;
		return this;		
	}
	
	/**
	 * Must be a selector string, such as the default ".element-label-group", because execute
	 * passes it to selectAll.
	 */
	public IntervalComponentImpl labelLayerClassName(String className) {
		_labelLayerClass = className;
		return this;
	}

	public IntervalComponentImpl elementLayerClassName(String className) {
		_elementLayerClass = className;
		return this;
	}

	public IntervalComponentImpl labelContrast(boolean labelContrast) {
		_labelContrast = labelContrast;
		return this;
	}
	
	public IntervalComponentImpl labelShadow(boolean labelShadow) {
		_labelShadow = labelShadow;
		return this;
	}
	
}
