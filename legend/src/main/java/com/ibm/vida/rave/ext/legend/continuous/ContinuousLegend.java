/*
 * Draws a color legend for a continuous scale into each group of a selection, in one of three
 * styles: a gradient-filled rectangle ("continuous"), a row of solid-colored rectangles
 * ("stagger"), or a line with tick marks ("axis"). legend() runs a fixed pipeline per group: it
 * measures the available space, derives orientation-specific attribute names and shape sizes,
 * computes tick positions, builds tick lines and labels, measures them, draws the shape,
 * translates everything into place, drops overlapping labels, then checks the fit and truncates
 * labels or removes the entries. Small private holder classes carry these intermediate results
 * from one step to the next, so getOrientationValues must run before getTickPlacementValues, and
 * both before the tick entries and shapes are built. A counter kept in the Rave context gives each
 * gradient its own id, and any extra entries are drawn by a swatch legend placed beside or below
 * the main shape.
 */
package com.ibm.vida.rave.ext.legend.continuous;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorGroup;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.legend.AbstractLegend;
import com.ibm.vida.rave.ext.legend.ExtraLegendEntry;
import com.ibm.vida.rave.ext.legend.RaveLegend;
import com.ibm.vida.rave.ext.legend.swatch.SwatchLegend;
import com.ibm.vida.rave.ext.position.RavePosition;
import com.ibm.vida.rave.ext.position.drop.DropOverlap;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;

import java.util.List;

/**
 * \~english Class providing functionality for creation of continuous color legends.
 */
public class ContinuousLegend extends AbstractLegend<ContinuousLegend> {
	/**
	 * Accepted values for method(String); any other value falls back to DEFAULT_METHOD, the
	 * gradient style.
	 */
	@InlineStringConstant
	private static final String AXIS_METHOD="axis";
	@InlineStringConstant
	private static final String STAGGER_METHOD="stagger";
	@InlineStringConstant
	private static final String CONTINUOUS_METHOD="continuous";
	@InlineStringConstant
	private static final String DEFAULT_METHOD=CONTINUOUS_METHOD;
	/**
	 * Stroke color for tick lines and the axis line unless a shape border color is set, which then
	 * replaces it for both.
	 */
	@InlineStringConstant
	private static final String AXIS_DEFAULT_COLOR="black";
	/**
	 * Prefix for gradient element ids; a per-context counter is appended so each gradient gets a
	 * distinct id.
	 */
	@InlineStringConstant
	private static final String GRADIENT_ID="legendGradient";
	/**
	 * In the axis style ticks start this far from the axis line instead of past the full shape
	 * thickness.
	 */
	private static final int AXIS_DEFAULT_MINOR_DIMENSION_LEN=1;
	/**
	 * Room reserved for tick labels is this many times the width of a measured "0" glyph.
	 */
	private static final int MAX_TICK_LABEL_DIGITS=6;
	/**
	 * Upper bound on the shape's thickness (the dimension across the color range) when it is
	 * computed from available space.
	 */
	private static final int MINOR_SHAPE_MAX_LENGTH=40;
	/**
	 * Passed to minDataLen in the constructor; the stagger style also collapses to a single
	 * rectangle when fewer than this many rectangles would fit.
	 */
	private static final int MIN_DATA_COUNT=2;
	/**
	 * Stagger style fits one rectangle per this many units of shape length, but never more than
	 * MAX_STAGGER_SQUARE_COUNT.
	 */
	private static final double DEFAULT_STAGGER_RECT_SIDE_LEN=20;
	private static final int MAX_STAGGER_SQUARE_COUNT=15;
	/**
	 * Stagger tick values are truncated to this many decimal places before use as label data.
	 */
	private static final int PREFERRED_DECIMAL_PLACES_COUNT=4;
	@InlineStringConstant
	private static final String GRADIENT_ID_COUNT_KEY="GRADIENT_ID_COUNT_KEY";
	
	/**
	 * Attribute names and lengths chosen per orientation so one set of drawing code serves both;
	 * "major" runs along the color range and "minor" is the shape's thickness.
	 */
	private static class OrientationValues{
		/**
		 * Distance from the shape origin, across the major axis, where tick lines begin.
		 */
		double tickShift;
		double shape_major_dimension_len;
		double shape_minor_dimension_len;
		String shape_major_dimension;
		String shape_minor_dimension;
		String shape_changing_coord2;
		String shape_const_coord2;
		String tick_len_coord1;
		String tick_len_coord2;
		String tick_place_coord1;
		String tick_place_coord2;
		String label_place_coord;
		String label_shift_coord;
		String label_adjust_dy_value;
		String label_anchor;
		Dim shapeRectSize;
		/**
		 * Output range used to place ticks: [0, major length] when horizontal, [major length, 0]
		 * when vertical so larger values sit nearer the top.
		 */
		ArrayEx<Object> tickPlacementScaleRange;
	}
	
	/**
	 * Data extent, the tick values to draw, and the function that turns a tick datum and its index
	 * into a position along the major axis.
	 */
	private static class TickPlacementValues{
		List<Object> extent;
		ValueFunction tickPlacementValueFunction;
		Object[] ticksPlacementData;
	}
	
	private static class TickEntrySelectors{
		Selector tickEntry;
		Selector tick;
		Selector text;
	}
	
	/**
	 * Measurements of the drawn labels and ticks; the label lists are parallel and in document
	 * order, so index 0 is the first label and the last index the last one.
	 */
	private static class TickEntryBBoxes{
		double largestLabelWidth=0;
		double largestLabelHeight=0;
		ArrayEx<RaveRect> tickBboxes=new ArrayEx<RaveRect>();
		ArrayEx<RaveRect> labelBboxes=new ArrayEx<RaveRect>();
		final ArrayEx<String> labelTexts = new ArrayEx<String>();
		ArrayEx<Point> labelBboxesPoints=new ArrayEx<Point>();
	}
	
	private static class ShapeSelectors{
		Selector shapeSelector;
		Selector boundsSelector;
	}
	
	/**
	 * Mutable holder so increments survive between legend calls that share the same Rave context.
	 */
	private static class GradientIdCount {
		int idCount;
		GradientIdCount() {
			idCount=0;
		}
	}

	/**
	 * Returns the context's counter, creating and storing a zeroed one on first use.
	 */
	private static GradientIdCount getGradientIdCount() {
	 	GradientIdCount gradientIdCount=(GradientIdCount) RaveContextManager.INSTANCE.getRaveContext().getData(GRADIENT_ID_COUNT_KEY);
		if (gradientIdCount==null) {
			gradientIdCount = new GradientIdCount();
			RaveContextManager.INSTANCE.getRaveContext().putData(GRADIENT_ID_COUNT_KEY, gradientIdCount);
		}
		return gradientIdCount;
	}
	
	/**
	 * Length of each tick line, in the same units as the shape dimensions.
	 */
	private double _tickLen=6;
	/**
	 * Offset added to scale outputs in the axis style, both to tick positions and to the axis
	 * length.
	 */
	private double _startAt=0;
	private String _method=DEFAULT_METHOD;
	/**
	 * Optional fixed shape size; a width or height of zero or less is replaced by a value computed
	 * from available space.
	 */
	private Dim _shapeRectSize;
	
	public ContinuousLegend() {
		minDataLen(MIN_DATA_COUNT);
	}
	
	/**
	 * An unrecognized value silently resets to the continuous style; comparison is case-sensitive,
	 * so "Axis" also selects continuous.
	 */
	public ContinuousLegend method(String method){
		if (AXIS_METHOD.equals(method)||STAGGER_METHOD.equals(method)||CONTINUOUS_METHOD.equals(method)) {
			_method = method;
		}
		else {
			_method = DEFAULT_METHOD;
		}
		return this;
	}
	
	public String method(){
		return _method;
	}
	
	@SwiftMethodOverload(skipOverloads={"Bool"})
	public final ContinuousLegend ticklength(Object length){
		_tickLen = ObjectConverter.toDouble(length);
		return this;
	}
	
	public final double ticklength(){
		return _tickLen;
	}
	
	@SwiftMethodOverload(skipOverloads={"Bool"})
	public final ContinuousLegend startAt(Object startAt){
		_startAt = ObjectConverter.toDouble(startAt);
		return this;
	}
	
	public final double startAt(){
		return _startAt;
	}
	
	public Dim shapeRectSize() {
		return _shapeRectSize;
	}
	
	public ContinuousLegend shapeRectSize(Dim size) {
		_shapeRectSize = size;
		return this;
	}
	
	/**
	 * Subtracts room for ticks and labels from the available area, then sizes the shape. Example:
	 * horizontal, 300×100 available, tick length 6, padding 4, digit box 8×12: shape height room
	 * is 100-(6+4+12)=78 and width room is 300-6×8=252, giving a 252×40 shape (height capped at
	 * 40), major length 252, minor length 40, placement range [0,252] and tickShift 40 in the
	 * continuous style.
	 */
	private OrientationValues getOrientationValues(boolean isHorizontal, RaveRect digitBbox, double tickPadding, double availableWidth, double availableHeight) {
		double shapeAvailableHeight;
		double shapeAvailableWidth;
		if (isHorizontal) {
			shapeAvailableHeight = availableHeight - (_tickLen+tickPadding+digitBbox.height);
			shapeAvailableWidth = availableWidth - (MAX_TICK_LABEL_DIGITS * digitBbox.width);
		}
		else {
			shapeAvailableWidth = availableWidth - (_tickLen+tickPadding+(MAX_TICK_LABEL_DIGITS * digitBbox.width));
			shapeAvailableHeight = availableHeight - digitBbox.height;
		}
		
		OrientationValues vals=new OrientationValues();
		
		if (isHorizontal) {
			vals.shape_changing_coord2 = "x2";
			vals.shape_const_coord2 = "y2";
			vals.tick_len_coord1 = "y1";
			vals.tick_len_coord2 = "y2";
			vals.tick_place_coord1 = "x1";
			vals.tick_place_coord2 = "x2";
			vals.label_place_coord = "x";
			vals.label_shift_coord = "y";
			vals.label_anchor = "middle";
			vals.label_adjust_dy_value = ".7em";
			vals.shape_major_dimension = "width";
			vals.shape_minor_dimension = "height";
			
			// A new Dim is built from the preset size, so filling in missing dimensions does not
			// change the _shapeRectSize field.
			if (ObjectConverter.toBoolean(_shapeRectSize)) {
				vals.shapeRectSize = new Dim(_shapeRectSize.getWidth(),_shapeRectSize.getHeight());
				if (vals.shapeRectSize.getHeight() <= 0) {
					vals.shapeRectSize.setHeight((Math.min(shapeAvailableHeight, MINOR_SHAPE_MAX_LENGTH)));
				}
				if (vals.shapeRectSize.getWidth() <= 0) {
					vals.shapeRectSize.setWidth(shapeAvailableWidth);
				}
			}
			else {
				vals.shapeRectSize = new Dim(shapeAvailableWidth, Math.min(shapeAvailableHeight, MINOR_SHAPE_MAX_LENGTH));
			}
			
			// The axis length comes from the last element of the color scale's range read as a
			// number, plus _startAt, rather than from the available space.
			if (AXIS_METHOD.equals(_method)) {
				vals.shape_major_dimension_len = ((Number)scale().range().get(scale().range().size() - 1)).doubleValue();
				vals.shape_major_dimension_len += _startAt;
			}
			else {
				vals.shape_major_dimension_len = vals.shapeRectSize.getWidth();
			}
			vals.shape_minor_dimension_len = vals.shapeRectSize.getHeight();
			vals.tickPlacementScaleRange = new ArrayEx<Object>(0, vals.shape_major_dimension_len);
		}
		else {
			vals.shape_changing_coord2 = "y2";
			vals.shape_const_coord2 = "x2";
			vals.tick_len_coord1 = "x1";
			vals.tick_len_coord2 = "x2";
			vals.tick_place_coord1 = "y1";
			vals.tick_place_coord2 = "y2";
			vals.label_place_coord = "y";
			vals.label_shift_coord = "x";
			vals.label_anchor = "start";
			vals.label_adjust_dy_value = ".35em";
			vals.shape_major_dimension = "height";
			vals.shape_minor_dimension = "width";
			
			if (ObjectConverter.toBoolean(_shapeRectSize)) {
				vals.shapeRectSize = new Dim(_shapeRectSize.getWidth(),_shapeRectSize.getHeight());
				if (vals.shapeRectSize.getHeight() <= 0) {
					vals.shapeRectSize.setHeight(shapeAvailableHeight);
				}
				if (vals.shapeRectSize.getWidth() <= 0) {
					vals.shapeRectSize.setWidth(Math.min(shapeAvailableWidth, MINOR_SHAPE_MAX_LENGTH));
				}
			}
			else {
				vals.shapeRectSize = new Dim(Math.min(shapeAvailableWidth, MINOR_SHAPE_MAX_LENGTH), shapeAvailableHeight);
			}
			
			if (AXIS_METHOD.equals(_method)) {
				vals.shape_major_dimension_len = ObjectConverter.asDouble(scale().range().get(scale().range().size() - 1));
				vals.shape_major_dimension_len += _startAt;
			}
			else {
				vals.shape_major_dimension_len = vals.shapeRectSize.getHeight();
			}
			vals.shape_minor_dimension_len = vals.shapeRectSize.getWidth();
			vals.tickPlacementScaleRange = new ArrayEx<Object>(vals.shape_major_dimension_len, 0);
		}
		// Ticks start just past the filled shape, or one unit past the thin axis line.
		vals.tickShift = "axis".equals(_method) ? AXIS_DEFAULT_MINOR_DIMENSION_LEN : vals.shape_minor_dimension_len;
		return vals;
	}
	
	/**
	 * Places ticks along the major axis according to the style. With reverse() the extent is
	 * swapped, which mirrors the continuous placement scale, and the orientation flag is inverted,
	 * which switches the axis and stagger position formulas between measuring from the start and
	 * from the far end.
	 */
	private TickPlacementValues getTickPlacementValues(boolean isHorizontal, List<Object> ticksData, OrientationValues ov) {
		TickPlacementValues vals = new TickPlacementValues();
		vals.extent = Rave.extent(ticksData.toArray());
		if (reverse()){
			vals.extent = new ArrayEx<Object>(vals.extent.get(1),vals.extent.get(0));
		}
		boolean horizontal = reverse()?!isHorizontal:isHorizontal;
		
		LinearScale placementScale = Rave.scale.linear().domain(vals.extent).range(ov.tickPlacementScaleRange);
       
		// Captured by the anonymous value functions below so they read the legend's current scale
		// and _startAt when evaluated.
		final ContinuousLegend self = this;
		
		if (AXIS_METHOD.equals(_method)) {
			// Axis style: tick values come from the placement scale's nice ticks, but their
			// positions come from the legend's own scale() shifted by _startAt.
			vals.ticksPlacementData = placementScale.ticks.getValue().toArray();
			    if (horizontal) {
			    	vals.tickPlacementValueFunction = new ValueFunction<Object, Number>() {
    					@Override
    					public Number getValue(Object context, Object data, int index,
    							int groupIndex) {
    						Number val=((Number)self.scale().getValue(context, data, index, groupIndex)); 
    						return val.doubleValue()+self._startAt;
    					}
    				};
			    }
			    else {
			    	vals.tickPlacementValueFunction =  new ValueFunction<Object, Number>() {
    					@Override
    					public Number getValue(Object context, Object data, int index,
    							int groupIndex) {
    						Number val=((Number)self.scale().getValue(context, data, index, groupIndex)); 
    						// Vertical positions are measured back from the far end, so larger
    						// scale outputs land nearer the top.
    						return ov.shape_major_dimension_len - val.doubleValue() -self._startAt;
    					}
    				};
			    }
			    
			}
			else if (STAGGER_METHOD.equals(_method)) {
				double stagger_rect_major_dim_len;
				// Example: a 252-unit shape gives 12 rectangles; an extent of 0..100 then gives
				// step 100/13 ≈ 7.6923076, truncated to 7.6923 by fixTicksDecimalPlaces.
				int numRects = (int)(ov.shape_major_dimension_len / DEFAULT_STAGGER_RECT_SIDE_LEN);
				// Fewer than two rectangles fit, so one rectangle spans the whole length and the
				// two extent ends are the only ticks.
				if (numRects < MIN_DATA_COUNT) {
					numRects = 1;
					stagger_rect_major_dim_len = ov.shape_major_dimension_len;
					vals.ticksPlacementData = vals.extent.toArray();
				}
				else {
					if (numRects > MAX_STAGGER_SQUARE_COUNT) {
						numRects = MAX_STAGGER_SQUARE_COUNT;
					}
					double extentStart = ObjectConverter.toDouble(vals.extent.get(0));
					double extentEnd = ObjectConverter.toDouble(vals.extent.get(1));
					double diff = extentEnd - extentStart;
					
					if (diff == 0) { //Degenerate data case
						stagger_rect_major_dim_len = ov.shape_major_dimension_len;
						// All values equal: no ticks are produced, and legend() then stops after
						// drawing the title.
						vals.ticksPlacementData = new Object[0];
					}
					else {
						double step = diff / (numRects + 1);
						ArrayEx<Number> ticks = Rave.range(extentStart, extentEnd, step);
						fixTicksDecimalPlaces(ticks, PREFERRED_DECIMAL_PLACES_COUNT);
						// The last tick is forced to the exact extent end so the final label shows
						// the data maximum rather than a rounded or short value.
						if (ticks.get(ticks.size() - 1).doubleValue() != extentEnd) {
							ticks.set(ticks.size() - 1, extentEnd);
						}
						vals.ticksPlacementData = ticks.toArray();
						// Rectangles divide the length evenly between ticks, so each tick sits on
						// a rectangle boundary.
						stagger_rect_major_dim_len=ov.shape_major_dimension_len / (ticks.size()-1);
					}
				}
				if (horizontal) {
					vals.tickPlacementValueFunction = new ValueFunction<Object, Number>(){
						@Override
						public Number getValue(Object context, Object data,
								int index, int groupIndex) {
							// Positions depend on the tick's index, not its value: tick i sits at
							// i rectangle lengths along the axis.
							return stagger_rect_major_dim_len*index;
						}
					};
				}
				else {
					vals.tickPlacementValueFunction = new ValueFunction<Object, Number>(){
						@Override
						public Number getValue(Object context, Object data,
								int index, int groupIndex) {
							return ov.shape_major_dimension_len - stagger_rect_major_dim_len*index;
						}
					}; 
				}
			}
			else { // Continuous method
				// The placement scale itself is the position function, mapping each tick value
				// proportionally onto the shape length.
				vals.tickPlacementValueFunction = placementScale;
				vals.ticksPlacementData = ((Object[])(placementScale.ticks.getValue().toArray()));
			}
		return vals;
	}
	
	/**
	 * Rewrites each tick in place with its value truncated by fixDecimalPlaces.
	 */
	private void fixTicksDecimalPlaces(ArrayEx<Number> ticks, int numPlaces) {
		for (int i = 0; i < ticks.size(); i++) {
			double tickValue = ticks.get(i).doubleValue();
			tickValue=fixDecimalPlaces(tickValue, numPlaces);
			ticks.set(i, tickValue);
		}
	}
	
	/**
	 * Truncates toward zero to numPlaces decimals, adding places until the result is nonzero.
	 * Examples with 4 places: 3.14159 becomes 31415/10000 = 3.1415; 0.00001234 is 0 at 10^4 and 1
	 * at 10^5, giving 0.00001. Zero returns at once because the loop would otherwise never end.
	 */
	private double fixDecimalPlaces(double val, int numPlaces) {
		if (val == 0) return 0.0;
		double f=Math.pow(10, numPlaces);
		while ((long)(val*f) == 0) {
			f=f*10;
		}
		return (long)(val*f)/f;
	}
	
	/**
	 * Appends one "legendEntry" group per tick datum, each holding a tick line and a label. Both
	 * line endpoints along the major axis use the same position function, so the line runs
	 * straight across the shape from tickShift to tickShift+tickLen; the label sits tickPadding
	 * beyond the tick end.
	 */
	private TickEntrySelectors getTickEntrySelectors(Selector gSelection, Object labelFormat, String tickColor, double tickPadding, OrientationValues ov, TickPlacementValues tv) {
		
		TickEntrySelectors ts = new TickEntrySelectors();
		
		ts.tickEntry = gSelection.selectAll(".legendEntry")
		.data(tv.ticksPlacementData)
		.enter()
		.append("g")
		.attr("class", "legendEntry");
		
		ts.tick = ts.tickEntry.append("line")
		.attr("class", "legendTickLine")
		.attr(ov.tick_len_coord1,ov.tickShift)
		.attr(ov.tick_len_coord2, ov.tickShift+_tickLen)
		.attr(ov.tick_place_coord1, tv.tickPlacementValueFunction)
		.attr(ov.tick_place_coord2, tv.tickPlacementValueFunction)
		.style("stroke", tickColor);
		
		ts.text = ts.tickEntry.append("text")
		.attr("class", "legendLabel")
		.attr(ov.label_place_coord, tv.tickPlacementValueFunction)
		.attr(ov.label_shift_coord, ov.tickShift + _tickLen + tickPadding)
		.attr("dy",  ov.label_adjust_dy_value)
        .attr("text-anchor", ov.label_anchor );
		
		if (entryFontStyle() != null) {
			ts.text.style(entryFontStyle());
		}
		
		// A ValueFunction formats each datum; any other format object is handed to text()
		// unchanged.
		if (labelFormat instanceof ValueFunction) {
			ts.text.text((ValueFunction)labelFormat);
		}
		else {
			ts.text.text(labelFormat);
		}
		return ts;
	}
	
	/**
	 * Reselects entries, ticks and labels by class after nodes may have been removed by collision
	 * handling or truncation, so later measurements see only what remains.
	 */
	private TickEntrySelectors updateTickEntrySelectors(Selector gSelection) {
		TickEntrySelectors ts = new TickEntrySelectors();
		ts.tickEntry = gSelection.selectAll(".legendEntry");
		ts.tick = gSelection.selectAll(".legendTickLine");
		ts.text = gSelection.selectAll(".legendLabel");
		return ts;
	}
	
	/**
	 * Walks every label and every tick line once, recording each label's box, text and x/y
	 * attributes and tracking the largest label width and height seen.
	 */
	private TickEntryBBoxes getTickEntryBBoxes(TickEntrySelectors ts){
		
		final TickEntryBBoxes tb = new TickEntryBBoxes();
		
		ts.text.each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode context, Object data, int index,
					int groupIndex) {
				RaveRect labelBbox = context.getBBox();
				
				if (labelBbox.width > tb.largestLabelWidth){
					tb.largestLabelWidth = labelBbox.width;
				}
				
				if (labelBbox.height > tb.largestLabelHeight){
					tb.largestLabelHeight = labelBbox.height;
				}
				
				tb.labelBboxes.add(labelBbox);
				
				tb.labelTexts.add(context.getText());
				tb.labelBboxesPoints.add(new Point(ObjectConverter.toDouble(context.getAttribute("x")),ObjectConverter.toDouble(context.getAttribute("y"))));
			}
		});
		
		ts.tick.each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode context, Object data, int index,
					int groupIndex) {
				tb.tickBboxes.add(context.getBBox());
			}
		});
		return tb;
	}
	
	private ShapeSelectors getShapeSelectors(boolean isHorizontal, Selector gSelection, OrientationValues ov, final TickPlacementValues tv,final List<Object> ticksData, String axisColor, String borderColor) {
		ShapeSelectors ss = new ShapeSelectors();
		// Axis style: a single line from the origin along the major axis.
		if (AXIS_METHOD.equals(_method)) {
			ss.shapeSelector = gSelection.append("line")
			.attr("class","legendShape")
			.attr("x1", 0)
			.attr("y1", 0)
			.attr(ov.shape_changing_coord2, ov.shape_major_dimension_len)
			.attr(ov.shape_const_coord2, 0)
			.style("stroke", axisColor);
		}
		else if (STAGGER_METHOD.equals(_method)) {
			Double[] staggerRectData;
			if (tv.ticksPlacementData.length > 1) {
				staggerRectData = new Double[tv.ticksPlacementData.length - 1];
				double tickValue = ObjectConverter.toDouble(tv.ticksPlacementData[0]);
				for (int i = 1; i < tv.ticksPlacementData.length; i++) {
					double nextTickValue = ObjectConverter.toDouble(tv.ticksPlacementData[i]);
					staggerRectData[i - 1] = (tickValue + nextTickValue) / 2.0;
					tickValue = nextTickValue;
				}
			}
			else {
				// A single tick yields a single rectangle colored at that value; legend() has
				// already stopped when there are no ticks.
				staggerRectData = new Double[] { ObjectConverter.toDouble(tv.ticksPlacementData[0]) };
			}
			// Samples the legend scale at each data value, then builds a copy of the scale whose
			// domain and range are exactly those sample pairs for coloring the midpoints.
			ArrayEx<Object> colors = new ArrayEx<Object>();
			for (int i = 0; i < ticksData.size(); i++) {
				Object color = scale().getValue(null, ticksData.get(i), -1, -1);
				colors.add(color);
			}
			AbstractScale colorScale=scale().copy();
			colorScale.domain(ticksData);
			colorScale.range(colors);
			
			final ArrayEx<String> staggerRectColor = new ArrayEx<String>();
			
			if (isHorizontal) {
				for(int i = 0; i < staggerRectData.length;i++) {
					staggerRectColor.add(colorScale.getValue(null, staggerRectData[i], -1, -1).toString());
				}
			}
			else {
				// Vertical rectangles are laid out from the top, so colors are collected from the
				// highest midpoint down.
				for (int i = staggerRectData.length - 1; i >= 0; i--) {
					staggerRectColor.add(colorScale.getValue(null, staggerRectData[i], -1, -1).toString());
				}
			}
			
			if (reverse()) {
				staggerRectColor.reverse();
			}
			
			// Rectangle i is one rectangle length long and placed at i lengths along the major
			// axis through the "x" or "y" attribute.
			final double stagger_rect_major_dim_len=ov.shape_major_dimension_len / staggerRectData.length;
			ss.shapeSelector = gSelection.selectAll(".legendShape")
			.data(staggerRectData)
			.enter()
			.append("rect")
			.attr("class","legendShape")
			.attr(ov.shape_major_dimension, stagger_rect_major_dim_len)
			.attr(ov.shape_minor_dimension, ov.shape_minor_dimension_len)
			.style("fill",new ValueFunction<SceneNode, String>(){
				@Override
				public String getValue(SceneNode context, Object data,
						int index, int groupIndex) {
					return staggerRectColor.get(index);
				}
			})
			.attr(ov.label_place_coord, new ValueFunction<SceneNode, Double>(){
				@Override
				public Double getValue(SceneNode context, Object data,
						int index, int groupIndex) {
					return stagger_rect_major_dim_len*index;
				}
			});
			// The border is a separate unfilled rectangle covering the full shape, since the
			// individual rectangles carry no stroke.
			if (borderColor != null) {
				ss.boundsSelector = gSelection.append("rect")
				.attr("class", "legendStaggerBorder")
				.attr(ov.shape_minor_dimension, ov.shape_minor_dimension_len)
				.attr(ov.shape_major_dimension, ov.shape_major_dimension_len)
				.style("fill-opacity", 0)
				.attr("stroke", borderColor);	
			}
		}
		else {
			// The counter is incremented on every gradient drawn, so several continuous legends in
			// one context never reuse an id.
			GradientIdCount gradientIdCount = getGradientIdCount();
			String gradientID = GRADIENT_ID + (gradientIdCount.idCount++);
			Selector gradient = gSelection.append("defs").append("linearGradient")
			.attr("id", gradientID)
			.attr("x1", "0%")
			.attr("y1", "0%")
			.attr(ov.shape_const_coord2, "0%")
			.attr(ov.shape_changing_coord2, "100%")
			.attr("spreadMethod", "pad");
			
			if (isHorizontal) {
				// Each stop offset is the data value's percentage position within the extent. With
				// extent 0..200, value 50 gets 25% horizontally; vertically the range runs 100→0,
				// giving 75%, and data are visited backwards so stops are appended in rising
				// offset order.
				LinearScale stopsScale = Rave.scale.linear().domain(tv.extent).range(new ArrayEx<Object>(0,100));
				for (int i = 0; i < ticksData.size(); i++) {
					Number stop = (Number)stopsScale.getValue(null, ticksData.get(i), -1, -1);
					gradient.append("stop")
					.attr("offset", stop.doubleValue() + "%")
					.attr("stop-color", scale().getValue(null, ticksData.get(i), -1, -1))
					.attr("stop-opacity", 1);
				}
			}
			else {
				LinearScale stopsScale = Rave.scale.linear().domain(tv.extent).range(new ArrayEx<Object>(100,0));
				for (int i = ticksData.size() - 1; i >= 0; i--){
					Number stop = (Number)stopsScale.getValue(null, ticksData.get(i), -1, -1);
					gradient.append("stop")
					.attr("offset", stop.doubleValue() + "%")
					.attr("stop-color", scale().getValue(null, ticksData.get(i), -1, -1))
					.attr("stop-opacity", 1);
				}
			}
			
			ss.shapeSelector = gSelection.append("rect")
			   .attr("class","legendShape")
			   .attr(ov.shape_minor_dimension, ov.shape_minor_dimension_len)
			   .attr(ov.shape_major_dimension, ov.shape_major_dimension_len);
			   if (borderColor != null) {
				   ss.shapeSelector.attr("stroke", borderColor);
			   }
			   ss.shapeSelector.style("fill","url(#"+gradientID+")");
		}
		return ss;
	}
	
	/**
	 * Shifts the shape, border and tick entries together by one translate. A horizontal legend
	 * moves right by half the first label's width when that half exceeds the label's x, e.g. a
	 * 30-wide label at x 0 gives a shift of 15; a vertical one moves down by half the last label's
	 * height under the same kind of test.
	 */
	private void transformShapes(boolean isHorizontal, TickEntryBBoxes tb, OrientationValues ov, TickEntrySelectors ts, ShapeSelectors ss, Selector titleSelector, double titleVerticalShift) {
		double label_vertical_shift=0.0;
		double label_horizontal_shift=0.0;
		if (isHorizontal) {
			if ((tb.labelBboxes.get(0).width / 2.0) - tb.labelBboxesPoints.get(0).getX() > 0) {
				label_horizontal_shift = tb.labelBboxes.get(0).width / 2.0;
			}
		}
		else {
			if ((tb.labelBboxes.get(tb.labelBboxes.size()-1).height / 2.0) - tb.labelBboxesPoints.get(tb.labelBboxesPoints.size()-1).getY() > 0) {
				label_vertical_shift = tb.labelBboxes.get(tb.labelBboxes.size()-1).height / 2.0;
			}
		}	
		
		double horizontal_shift=entryInsets().left + insets().left + label_horizontal_shift;
		double vertical_shift=titleVerticalShift - insets().bottom + label_vertical_shift + entryInsets().top;
		String transformStr="translate("+horizontal_shift+","+vertical_shift+")";
		
		if (ObjectConverter.toBoolean(ss.boundsSelector)) {
			ss.boundsSelector.attr("transform", transformStr);
		}
		
		ss.shapeSelector.attr("transform", transformStr);
		ts.tickEntry.attr("transform", transformStr);
		
		alignContinuousLegendTitleHorizontally(isHorizontal, horizontal_shift, ov, titleSelector);
	}
	
	/**
	 * Picks a title shift from titleAlignment(), then passes alignTitleHorizontally the larger of
	 * the title width and the legend width plus that shift; "start" uses 0, "end" adds right
	 * insets only when the title is wider than the legend, and any other alignment uses twice the
	 * shift minus the left inset.
	 */
	private void alignContinuousLegendTitleHorizontally(boolean isHorizontal, double horizontal_shift, OrientationValues ov, Selector titleSelector) {
		if (titleSelector != null) {
			RaveRect titleBbox = titleSelector.node().getBBox();
			
			double legendProperWidth = isHorizontal?ov.shape_major_dimension_len:ov.shape_minor_dimension_len;
			
			double title_horizontal_shift = horizontal_shift;
			
			if ("start".equals(titleAlignment())){
				title_horizontal_shift = 0;
			}
			else if ("end".equals(titleAlignment())){
				title_horizontal_shift = horizontal_shift +(titleBbox.width > legendProperWidth ? titleInsets().right + insets().right:0);
			}
			else {
				title_horizontal_shift = 2 * horizontal_shift - insets().left;
			}
			legendProperWidth = legendProperWidth + title_horizontal_shift;
			double w = Math.max(titleBbox.width, legendProperWidth);
		    alignTitleHorizontally(titleSelector, w);
		}
	}
	
	/**
	 * Clears the x, dy and width attributes left on tspans by TextFlow and restores the label's dy
	 * and anchor, so truncated labels stay aligned with untouched ones.
	 */
	private void cleanUpTextFlowSettings(Selector text, OrientationValues ov) {
		text.selectAll("tspan")
		.attr("x", null)
		.attr("dy", null)
		.attr("width", null);
		text.attr("dy",  ov.label_adjust_dy_value)
		.attr("text-anchor", ov.label_anchor );
	}
	
	/**
	 * Major extent is the shape length plus half the width (or height) of the first and last
	 * labels when half that size plus the label's position reaches the shape length. Minor extent
	 * adds tick, padding and the largest label to tickShift: 40+12+6+4 = 62 for the earlier
	 * example.
	 */
	private Dim getLegendProperDim(boolean isHorizontal, OrientationValues ov, TickEntryBBoxes tb, double tickPadding) {
		double legend_shape_width;
		double legend_shape_height;
		
		if (isHorizontal) {
			legend_shape_width = ov.shape_major_dimension_len;
			if (((tb.labelBboxes.get(0).width / 2.0) + tb.labelBboxesPoints.get(0).getX()) >= ov.shape_major_dimension_len) {
				legend_shape_width = legend_shape_width + (tb.labelBboxes.get(0).width / 2.0);
			}
			if (((tb.labelBboxes.get(tb.labelBboxes.size() - 1).width / 2.0) + tb.labelBboxesPoints.get(tb.labelBboxesPoints.size() - 1).getX()) >= ov.shape_major_dimension_len) {
				legend_shape_width = legend_shape_width + (tb.labelBboxes.get(tb.labelBboxes.size() - 1).width / 2.0);
			}
			legend_shape_height =  ov.tickShift + tb.largestLabelHeight + _tickLen + tickPadding;
		}
		else {
			legend_shape_height = ov.shape_major_dimension_len;
			if (((tb.labelBboxes.get(0).height / 2.0) + tb.labelBboxesPoints.get(0).getY()) >= ov.shape_major_dimension_len) {
				legend_shape_height = legend_shape_height + (tb.labelBboxes.get(0).height / 2.0);
			}
			if (((tb.labelBboxes.get(tb.labelBboxes.size() - 1).height / 2.0) + tb.labelBboxesPoints.get(tb.labelBboxesPoints.size() - 1).getY()) >= ov.shape_major_dimension_len) {
				legend_shape_height = legend_shape_height + (tb.labelBboxes.get(tb.labelBboxes.size() - 1).height / 2.0);
			}
			legend_shape_width = ov.tickShift + tb.largestLabelWidth + _tickLen + tickPadding;
		}
		
		return new Dim(legend_shape_width, legend_shape_height);
	}
	
	/**
	 * Records the space used, then checks the measured legend against the available area. Too
	 * wide: labels are truncated without wrapping and remeasured. Still too big: tick entries,
	 * shape and border are removed, a truncation indicator is added and false is returned.
	 * Otherwise entries are reselected, remeasured and translated again.
	 */
	private boolean verifyResults(Selector gSelection, Selector titleSelector, double titleVerticalShift, boolean isHorizontal, double tickPadding, OrientationValues ov, TickEntryBBoxes tb, TickEntrySelectors ts, ShapeSelectors ss, double availableWidth, double availableHeight, TextFlow textFlow){
		TickEntryBBoxes _tb = tb;
		TickEntrySelectors _ts = ts;
		Dim legendDim = getLegendProperDim(isHorizontal, ov, _tb, tickPadding);
		Insets entryInsets = entryInsets();
		if (isHorizontal) {
			// Horizontal legends accumulate height into _spaceUsed; vertical ones replace it with
			// their width when that is larger.
			_spaceUsed += legendDim.getHeight() + (entryInsets.top + entryInsets.bottom);
		}
		else {
			if (legendDim.getWidth() > _spaceUsed) {
				_spaceUsed = legendDim.getWidth() + (entryInsets.left + entryInsets.right);
			} 
		}
		if (legendDim.getWidth() > availableWidth || legendDim.getHeight() > availableHeight) {
			if (legendDim.getWidth() > availableWidth) {
				// Try truncation first
				textFlow.wrap(false);
				if (isHorizontal) {
					// Twice the overflow rounded up, split between first and last labels in
					// proportion to their overhanging halves. Overflow 7.3 gives 16; halves of 15
					// and 5 give ratio 0.75, so the first label loses ceil(12)=12 and the last
					// ceil(4)=4.
					double extraWidth = Math.ceil(legendDim.getWidth() - availableWidth) * 2;
					if (((tb.labelBboxes.get(0).width / 2.0) + tb.labelBboxesPoints.get(0).getX()) >= ov.shape_major_dimension_len) {
						double halfFirstlabel=(tb.labelBboxes.get(0).width / 2.0);
						double halfLastLabel=0.0;
						if (((tb.labelBboxes.get(tb.labelBboxes.size() - 1).width / 2.0) + tb.labelBboxesPoints.get(tb.labelBboxesPoints.size() - 1).getX()) > ov.shape_major_dimension_len) {
							halfLastLabel=(tb.labelBboxes.get(tb.labelBboxes.size() - 1).width / 2.0);
						}
						// When the last label does not overhang its half is 0, the ratio is 1 and
						// the whole reduction falls on the first label.
						double firstLabelRatio = halfFirstlabel/(halfFirstlabel + halfLastLabel);
						double firstLabelReduction = Math.ceil(firstLabelRatio * extraWidth);
						Selector firstLabelSelection = Rave.select(ts.text.node());
						textFlow.extent((int)(tb.labelBboxes.get(0).width - firstLabelReduction), (int)tb.largestLabelHeight);
						textFlow.flow(firstLabelSelection);
						cleanUpTextFlowSettings(firstLabelSelection, ov);
						if (extraWidth - firstLabelReduction > 0) {
							double lastLabelReduction = Math.ceil(extraWidth - firstLabelReduction);
							Selector lastLabelSelection = Rave.select(ts.text.get(0).get(ts.text.size() - 1));
							textFlow.extent((int)(tb.labelBboxes.get(tb.labelBboxes.size() - 1).width - lastLabelReduction), (int)tb.largestLabelHeight);
							textFlow.flow(lastLabelSelection);
							cleanUpTextFlowSettings(lastLabelSelection, ov);
						}
					}
				}
				else {
					// Every label is truncated by the amount of overflow; a largest label of 50
					// with a 120-wide legend in 100 units of room is cut to 30.
					double truncationWidth = tb.largestLabelWidth - (legendDim.getWidth() - availableWidth);
					textFlow.extent((int)truncationWidth, (int)tb.largestLabelHeight);
					textFlow.flow(ts.text);
					cleanUpTextFlowSettings(ts.text, ov);
				}
				// Translation is recomputed before remeasuring because the shift depends on the
				// first or last label's size.
				transformShapes(isHorizontal, _tb, ov, _ts, ss, titleSelector, titleVerticalShift);
				
				_tb = getTickEntryBBoxes(_ts);
				legendDim = getLegendProperDim(isHorizontal, ov, _tb, tickPadding);
			} 
			//If truncating is not enough
			if (legendDim.getWidth() > availableWidth || legendDim.getHeight() > availableHeight) {
				alignTitleHorizontally(titleSelector);
				_ts.tickEntry.remove();
				ss.shapeSelector.remove();
				if (ss.boundsSelector != null) {
					ss.boundsSelector.remove();
				}
				addTruncationIndicator(gSelection, titleVerticalShift, availableWidth, availableHeight, textFlow);
				return false;
			}
			_ts = updateTickEntrySelectors(gSelection);
			_tb = getTickEntryBBoxes(_ts);
			transformShapes(isHorizontal, _tb, ov, _ts, ss, titleSelector, titleVerticalShift);
		}
		return true;
	}
	
	@Override
	protected List<Object> getDataFromScale() {
		if (scale() == null){
			return null;
		}
		return scale().domain();
		
	}

	@Override
	public void legend(Selector g) {
		final ContinuousLegend self = this;
		
		g.each(new CallbackFunction<SceneNode>() { // Loop over groups

			@Override
			public void run(SceneNode context, Object data, int index, int groupIndex) {
				self._spaceUsed = 0.0;
				
				Selector gSelection = self.prepareLegendGroup(context);
				
				self.prepareLegendBounds(gSelection);
				Object labelFormat = self.getLabelFormat();
				TextFlow textFlow = self.createTextFlowComponent();
				
				Selector titleSelector = self.prepareLegendTitle(gSelection, textFlow);
				
				// A title node without a parent stops drawing for this group entirely, without
				// aligning it.
				if (titleSelector != null && titleSelector.node().getParentNode() == null) {
					return;
				}
				
				double titleVerticalShift = self.calculateTitleVerticalShift(titleSelector);
				
				double tickPadding = ObjectConverter.toDouble(self.labelPadding());
				
				boolean isHorizontal = "horizontal".equals(self.orient());
				
				double availableWidth = self.size().getWidth() - self.insets().left - self.insets().right - self.entryInsets().left - self.entryInsets().right;
				// Height excludes the space the title takes, but not the outer insets, which the
				// title shift is expected to cover.
				double availableHeight = self.size().getHeight() - titleVerticalShift - self.entryInsets().top - self.entryInsets().bottom - 0;
				
				if (availableHeight <=0 || availableWidth <=0) {
					self.alignTitleHorizontally(titleSelector);
					return;
				}
				
				if (!ObjectConverter.toBoolean(self.scale())) {
					self.alignTitleHorizontally(titleSelector);
					return;
				}
				List<Object> ticksData = self.getData();
				
				if (ticksData == null) {
					self.alignTitleHorizontally(titleSelector);
					return;
				}
				
				ticksData = self.sanitizeData(ticksData);
				
				RaveRect digitBbox = self.getSingleDigitBbox(gSelection);
				
				OrientationValues ov = self.getOrientationValues(isHorizontal,digitBbox,tickPadding,availableWidth,availableHeight);
				
				String tickColor = AXIS_DEFAULT_COLOR;
				String axisColor = AXIS_DEFAULT_COLOR;
				String borderColor = null;
				
				if (ObjectConverter.toBoolean(self.shapeBorderColor())){
					// The border color is normalized through Rave.rgb and also replaces the
					// default tick and axis colors.
					borderColor = Rave.rgb(self.shapeBorderColor()).toString();
					tickColor = borderColor;
					axisColor = borderColor;
				}
				
				TickPlacementValues tv = self.getTickPlacementValues(isHorizontal, ticksData, ov);
				
				// No ticks to draw, for example the stagger style with identical values, so only
				// the title remains.
				if (tv.ticksPlacementData == null || tv.ticksPlacementData.length == 0) {
					self.alignTitleHorizontally(titleSelector);
					return;
				}
				TickEntrySelectors ts = self.getTickEntrySelectors(gSelection, labelFormat, tickColor,  tickPadding, ov, tv);
				
				TickEntryBBoxes tb = self.getTickEntryBBoxes(ts);
				
				if (tb.labelBboxes.size() == 0) {
					self.alignTitleHorizontally(titleSelector);
					return;
				}
				
				ShapeSelectors ss = self.getShapeSelectors(isHorizontal,gSelection,ov,tv, ticksData,axisColor,borderColor);
				
				self.transformShapes(isHorizontal, tb, ov, ts, ss, titleSelector, titleVerticalShift);
				
				// Overlapping labels are dropped first, then entries are reselected and remeasured
				// so removed labels no longer count toward the size check.
				self.handleCollidingLabels(ts);
				
				ts = self.updateTickEntrySelectors(gSelection);
				tb = self.getTickEntryBBoxes(ts);
				
				self.verifyResults(gSelection, titleSelector, titleVerticalShift, isHorizontal, tickPadding, ov, tb, ts, ss, availableWidth, availableHeight, textFlow);
				// The swatch area is sized from tb as measured before verifyResults, since that
				// method keeps its remeasured boxes in its own locals.
				self.createSwatchExtraEntries(gSelection,self.size().getWidth(),self.size().getHeight(),self.getLegendProperDim(isHorizontal, ov, tb, tickPadding).getWidth(),self.getLegendProperDim(isHorizontal, ov, tb, tickPadding).getHeight(), availableWidth, availableHeight, self.insets(), titleVerticalShift);
			}
		});
	}
	
	/**
	 * Measures a temporary "0" label in the legend's font context and removes it, giving the
	 * per-digit size used to reserve label space.
	 */
	private RaveRect getSingleDigitBbox(Selector gSelection) {
		Selector selector=gSelection.append("text").text("0");
		RaveRect digitBbox=selector.node().getBBox();
		selector.remove();
		return digitBbox;
	}
	
	/**
	 * Only when dataValues() is set, drops values outside the scale domain's extent and converts
	 * kept values to doubles. Domain 0..10 and data [-5, 3, 12] give [3.0]; if every value is out
	 * of range the domain itself is used, and an empty list is returned unchanged.
	 */
	private List<Object> sanitizeData(List<Object> ticksData) {
		if (dataValues() != null) {
			boolean hasInvalidValues = false;
			List<Object> domainExtent = Rave.extent(scale().domain().toArray());
			double minVal = ObjectConverter.toDouble(domainExtent.get(0));
			double maxVal = ObjectConverter.toDouble(domainExtent.get(1));
			ArrayEx<Object> newData = new ArrayEx<Object>();
			for (int i = 0; i < ticksData.size(); i++) {
				double val = ObjectConverter.toDouble(ticksData.get(i));
				if (val > maxVal || val < minVal)	{
					hasInvalidValues = true;
				}
				else {
					newData.add(val);
				}
			}
			if (newData.size() > 0) {
				return newData;
			}
			else {
				if (hasInvalidValues) {
					return scale().domain();
				}
			}
		}
		return ticksData;
	}

	/**
	 * Uses the "position" extension's drop-overlap with remove(true) on the label selection.
	 */
	private void handleCollidingLabels(TickEntrySelectors ts) {
		RavePosition ravePosition=(RavePosition) Rave.capabilities.extension("position");
		DropOverlap dropOverlap=ravePosition.drop();
		dropOverlap.remove(true).dropOverlap(ts.text);
	}

	/**
	 * Reserves the area to the right of a vertical legend or below a horizontal one, then draws
	 * the extra entries there as a swatch legend whose category scale uses the entry keys as its
	 * domain; color, size and shape are copied only when they were set on the entry.
	 */
	private void createSwatchExtraEntries(Selector gSelection, double overallWidth, double overallHeight, double legendWidth, double legendHeight, double availableWidth, double availableHeight, Insets insets, double verticalTitleShift) {
		final ContinuousLegend self=this;
		RectStruct extraLegendRect = null;
		
		if (self.orient().equals("vertical")) {
			extraLegendRect = new RectStruct(insets.left*2 + legendWidth, overallHeight - availableHeight, availableWidth - legendWidth, legendHeight);
		}
		else {
			extraLegendRect = new RectStruct(overallWidth - availableWidth, insets.top*2 + legendHeight + verticalTitleShift,legendWidth, availableHeight - legendHeight);
		}
		
		if (!self._extraLegendEntries.empty()) {
			List<Object> swatchData = new ArrayEx<Object>();
			for (Object key : self._extraLegendEntries.keys()) {
				swatchData.add(key);
			}
			RaveLegend rl = (RaveLegend)Rave.capabilities.extension("legend");
			SwatchLegend swatchLegend = rl.swatch()
					.size(new Dim(extraLegendRect.width, extraLegendRect.height))
					.orient(self.orient())
					.scale(Rave.scale.category20b().domain(swatchData));
			for (int i = 0; i < self._extraLegendEntries.size(); i++) {
				ExtraLegendEntry ele = swatchLegend.extraEntry(self._extraLegendEntries.keys().get(i));
				if (self._extraLegendEntries.get(self._extraLegendEntries.keys().get(i)).colorSet()) {
					ele.color(self._extraLegendEntries.get(self._extraLegendEntries.keys().get(i)).color());
				}
				if (self._extraLegendEntries.get(self._extraLegendEntries.keys().get(i)).sizeSet()) {
					ele.size(self._extraLegendEntries.get(self._extraLegendEntries.keys().get(i)).size());
				}
				if (self._extraLegendEntries.get(self._extraLegendEntries.keys().get(i)).shapeSet()) {
					ele.shape(self._extraLegendEntries.get(self._extraLegendEntries.keys().get(i)).shape());
				}
			}
			Selector swatchLegendSelector = gSelection.append("g")
					.attr("class", "extraLegend")
					.attr("transform", "translate(" + extraLegendRect.x + "," + extraLegendRect.y + ")")
					.attr("width", extraLegendRect.width)
					.attr("height", extraLegendRect.height)
					.call(swatchLegend);
			// When the swatch legend drew no entries, every "extraLegend" group in this legend
			// group is removed.
			if (swatchLegendSelector.selectAll(".legendEntry").size() == 0) {
				gSelection.selectAll(".extraLegend").remove();
			}
		}
	}
}
