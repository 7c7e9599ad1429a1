/*
 * Splits an overall rectangle into a legend band, a padded chart area, four axis edge bands and
 * the inner plot element. layout() first cuts the legend from one side of the overall rectangle,
 * capped at a share of that side. It then insets the chart area by padding, sizes the axis bands
 * from each registered axis sizable's preferred and spillover sizes, and derives the element
 * rectangle from what is left. Every output rectangle is a final field changed in place, so
 * overall() must be set before layout(), and the accessors return the same objects that each later
 * pass updates.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.ChartLayoutComponent;
import com.ibm.vida.rave.bundles.component.ChartLayoutSizable;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;

/**
 * Setters return this so calls can be chained; padding setters store raw values that layout()
 * resolves against the current overall size on every pass.
 */
public class ChartLayoutComponentImpl extends BundleComponentImpl<ChartLayoutComponentImpl> implements ChartLayoutComponent{
	
	/**
	 * Caps on an axis band as a share of the chart area's height or width: 0.4 when two or more
	 * axes share an orientation, 0.5 when only one does.
	 */
	public static final double MAX_AXIS_PERCENT = 0.4;
	public static final double MAX_AXIS_PERCENT_SINGLE_PER_ORIENTATION = 0.5;
	/**
	 * Caps on the legend as a share of the overall side it is laid across; the larger cap applies
	 * when no axis sizables are registered.
	 */
	public static final double MAX_LEGEND_PERCENT = 0.3;
	public static final double MAX_LEGEND_PERCENT_NO_AXIS = 0.5;
	
	/**
	 * Either a single size applied to all four sides or a string of side:value pairs separated by
	 * semicolons; see evaluatePadding.
	 */
	private Object _padding;
	/**
	 * Resolved pixel paddings, written by evaluatePadding or at the end of a single-size pass and
	 * then used to shift the legend.
	 */
	private double _leftPadding;
	private double _topPadding;
	private double _rightPadding;
	private double _bottomPadding;
	
	/**
	 * Gap between legend and chart, used in place of the legend side's padding only when _padding
	 * is a side:value string.
	 */
	private Object _legendChartGap ;
	
	/**
	 * Extra per-side chart insets added on top of a single-size _padding; ignored when _padding is
	 * a side:value string.
	 */
	private Object _topChartPadding;
	private Object _leftChartPadding;
	private Object _bottomChartPadding;
	private Object _rightChartPadding;
	
	/**
	 * One of top, bottom, left or right; the setter ignores any other value.
	 */
	private String _legendPosition ;
	
	private ChartLayoutSizable _legendSizable;
	
	/**
	 * Null entries are kept but skipped when counting and sizing axes.
	 */
	private ArrayEx<ChartLayoutSizable> _axisSizables = new ArrayEx<ChartLayoutSizable>();
	
	
	/**
	 * Output rectangles filled in place by layout(); anyone holding one sees each new pass.
	 */
	private final RectStruct _overallRect;
	private final RectStruct _legendRect;
	private final RectStruct _chartRect;
	
	private final RectStruct _topRect;
	private final RectStruct _leftRect;
	private final RectStruct _bottomRect;
	private final RectStruct _rightRect;
	
	private final RectStruct _elementRect;
	
	/**
	 * When true and a legend sizable is set, the legend is resized to line up with the element
	 * rectangle along the legend's long side.
	 */
	private boolean _legendChartAlign;
	
	/**
	 * When true, the edge and element rectangle values are rounded to whole numbers; the legend
	 * and chart rectangles are not passed through optRound.
	 */
	private boolean _round;
	
	
	/*
	 * Set only for the duration of a preLayout() pass.
	 */
	private boolean _preLegendAtMax = false;
	private boolean _preAxesAtZero = false;
	
	@Override
	protected void execute(Selector selection){
		// The selection is not used; running the component only recomputes the rectangles.
		layout();
	}
	
	public ChartLayoutComponentImpl(){
		_padding = 0d;
		_topPadding = 0d;
		_leftPadding = 0d;
		_bottomPadding = 0d;
		_rightPadding = 0d;
		
		_topChartPadding = 0d;
		_leftChartPadding = 0d;
		_bottomChartPadding = 0d;
		_rightChartPadding = 0d;
		
		_legendChartGap = 0d;
		
		_legendPosition = "right";
		
		_overallRect = new RectStruct(0, 0, 0, 0);
		_legendRect = new RectStruct(0, 0, 0, 0);
		_chartRect = new RectStruct(0, 0, 0, 0);

		_topRect = new RectStruct(0, 0, 0, 0);
		_leftRect = new RectStruct(0, 0, 0, 0);
		_bottomRect = new RectStruct(0, 0, 0, 0);
		_rightRect = new RectStruct(0, 0, 0, 0);

		_elementRect = new RectStruct(0, 0, 0, 0);

		_legendChartAlign = true;
	}
	
	/**
	 * Runs one layout with the legend asking for as much room as its cap allows and/or with all
	 * axis bands at zero, then clears both flags so later layout() calls use preferred sizes
	 * again.
	 */
	public void preLayout(boolean legendAtMax, boolean axesAtZero){
		_preLegendAtMax = legendAtMax;
		_preAxesAtZero = axesAtZero;
		layout();
		_preLegendAtMax = false;
		_preAxesAtZero = false;
	}
	
	public void layout()
	{
		preExecute();
		
		// Chart and legend both start as the whole overall rectangle; the legend is then cut down
		// to one side and the chart shrunk by the same amount.
		copyRect(_chartRect, _overallRect);
		
		copyRect(_legendRect, _overallRect);
		
		double x = _overallRect.x, y = _overallRect.y, width = _overallRect.width, height = _overallRect.height;
		
		// With legendAtMax the legend requests the larger overall side, which for non-negative
		// sizes is never below its cap, so the legend ends exactly at the cap.
		double minWH = Math.max(width, height);
		
		
		// layout the legend
		boolean tbLegend = "top".equals(_legendPosition) || "bottom".equals(_legendPosition);

		//if there are axes present then the _legendSizable must calculate for MAX_LEGEND_PERCENT
		//However if there are no axes present at all then MAX_LEGEND_PERCENT_NO_AXIS should be
		//used to attempt to keep the legend within the bounding box
		double lMaxPercent = _axisSizables.size() == 0 ? MAX_LEGEND_PERCENT_NO_AXIS : MAX_LEGEND_PERCENT;
		// For example, a right legend in an 800 wide overall rectangle gets at most 240 with axes
		// present, or 400 without.
		double maxLegendSize = (tbLegend ? _legendRect.height : _legendRect.width) * lMaxPercent;
		double legendSize = _legendSizable != null ? 
				(_preLegendAtMax ? minWH : _legendSizable.getPreferredSize()) : 
				0;
			
		//apply maximums
		if(legendSize > maxLegendSize){ legendSize = maxLegendSize; }
		
		boolean isLegendTop = false;
		boolean isLegendBottom = false;
		boolean isLegendLeft = false;
		boolean isLegendRight = false;
		
		// Top and left legends push the chart's origin past the legend; bottom and right ones keep
		// the chart origin and move the legend to the far edge.
		if ("top".equals(_legendPosition)){
			
			_legendRect.height = legendSize;
			_chartRect.height -= _legendRect.height;
			_chartRect.y += _legendRect.height;
			
			isLegendTop = true;
		}
		else if ("bottom".equals(_legendPosition)){
			
			_legendRect.height = legendSize;
			_chartRect.height -= _legendRect.height;
			_legendRect.y = y + height - _legendRect.height;
			
			isLegendBottom = true;
		}
		else if ("left".equals(_legendPosition)){
			
			_legendRect.width = legendSize;
			_chartRect.width -= _legendRect.width;
			_chartRect.x += _legendRect.width;
			
			isLegendLeft = true;
		}
		else //default to legend right
		{
			
			_legendRect.width = legendSize;
			_chartRect.width -= _legendRect.width;
			_legendRect.x = x + width - _legendRect.width;
			
			isLegendRight = true;
		}
		
		// layout the chart
		
		if(evaluatePadding(_padding, width, height)){
			// Side:value padding: the legend's side is inset by the legend gap instead of its
			// parsed padding, but only when a legend sizable exists; the other sides use the
			// parsed values.
			double lrgap = evaluateSize(_legendChartGap, width);
			double tbgap = evaluateSize(_legendChartGap, height);
			
			double ct = isLegendTop && _legendSizable != null ? tbgap : _topPadding;
			double cl = isLegendLeft && _legendSizable != null ? lrgap : _leftPadding;
			double cb = isLegendBottom && _legendSizable != null ? tbgap : _bottomPadding;
			double cr = isLegendRight && _legendSizable != null ? lrgap : _rightPadding;
			
			inset(_chartRect, ct, cl, cb, cr);
		}
		else{
			// Single-size padding is resolved against width for left and right and against height
			// for top and bottom, plus the per-side chart paddings, then stored so the legend step
			// below reuses it.
			double lrpadding = evaluateSize(_padding, width); 		
			double tbpadding = evaluateSize(_padding, height);
		
			double ct = tbpadding + evaluateSize(_topChartPadding, height); 		
			double cl = lrpadding + evaluateSize(_leftChartPadding, width);
			double cb = tbpadding + evaluateSize(_bottomChartPadding, height);
			double cr = lrpadding + evaluateSize(_rightChartPadding, width);
		
			inset(_chartRect, ct, cl, cb, cr);
			
			_topPadding = tbpadding;
			_leftPadding = lrpadding;
			_bottomPadding = tbpadding;
			_rightPadding = lrpadding;
		}
		
		// The outer padding on the legend's side is placed between legend and overall edge: the
		// legend moves inward, the chart loses the same amount, and the legend is also inset by
		// the paddings across its other axis.
		if(_legendSizable != null){
			if(isLegendRight){
				
				_legendRect.x -= _rightPadding;
				_chartRect.width -= _rightPadding;
				
				_legendRect.y += _topPadding;
				_legendRect.height -= (_topPadding + _bottomPadding);
			}
			else if(isLegendLeft){
				
				_legendRect.x += _leftPadding;
				_chartRect.x += _leftPadding;
				_chartRect.width -= _leftPadding;
				
				_legendRect.y += _topPadding;
				_legendRect.height -= (_topPadding + _bottomPadding);
			}
			else if(isLegendTop){
				
				_legendRect.y += _topPadding;
				_chartRect.y += _topPadding;
				_chartRect.height -= _topPadding;
				
				_legendRect.x += _leftPadding;
				_legendRect.width -= _leftPadding + _rightPadding;
			}
			else{
				
				_legendRect.y -= _bottomPadding;
				_chartRect.height -= _bottomPadding;
				
				_legendRect.x += _leftPadding;
				_legendRect.width -= _leftPadding + _rightPadding;
			}
		}
		
		// From here on x, y, width and height describe the padded chart area, not the overall
		// rectangle.
		x = _chartRect.x;
		y = _chartRect.y;
		width = _chartRect.width;
		height = _chartRect.height;
		
		// lay out the four sides, start with 0 dimensions

		double bottomHeight = 0, topHeight = 0, leftWidth = 0, rightWidth = 0;
		
		//Used for spillover
		double topBottomSpillOver = 0, leftRightSpillOver = 0;
		
		// With axesAtZero no axis is consulted, so spillover stays zero too and every band ends up
		// zero sized.
		if(!_preAxesAtZero)
		{

			//count the number of horizontal and vertical axis displayed
			int horizontalAxes = 0, verticalAxes = 0;
			// Counted first so each axis can pick its cap; any orientation other than top or
			// bottom counts as vertical.
			for(int i=0;i<_axisSizables.size();i++)
			{
				ChartLayoutSizable currentAxis = _axisSizables.get(i);
				if(currentAxis != null){
					String currentOrientation = currentAxis.getSizableOrientation();
					if("top".equals(currentOrientation) || "bottom".equals(currentOrientation))
					{
						horizontalAxes++;
					}
					else
					{
						verticalAxes++;
					}
				}
			}
			
			// layout with axis sizable
			for(int i=0;i<_axisSizables.size();i++)
			{
				ChartLayoutSizable currentAxis = _axisSizables.get(i);
				
				if(currentAxis != null){
					String currentOrientation = currentAxis.getSizableOrientation();
					boolean topBottom = "top".equals(currentOrientation) || "bottom".equals(currentOrientation);
				
					double axisSize = currentAxis.getPreferredSize();
					// A horizontal axis's spillover widens the left and right bands and a vertical
					// axis's heightens the top and bottom bands; only the largest per direction is
					// kept.
					double spillOverSize = currentAxis.getSpillOverSize();
					
					if(topBottom)
					{
						//apply maximums
						double axisPc = (horizontalAxes > 1) ? MAX_AXIS_PERCENT : MAX_AXIS_PERCENT_SINGLE_PER_ORIENTATION;
						// For example, with a 300 high chart area and a single horizontal axis
						// preferring 200 the band is capped at 150; with two horizontal axes the
						// cap is 120.
						if(axisSize > _chartRect.height * axisPc){
							axisSize = _chartRect.height * axisPc;
						}
						
						// Several axes on the same side do not add up: the last one in the list
						// sets that side's band.
						if("top".equals(currentOrientation))
						{
							topHeight = axisSize;
						}
						else
						{
							bottomHeight = axisSize;
						}
						
						//calculate spill over
						if(spillOverSize > leftRightSpillOver)
						{
							leftRightSpillOver = spillOverSize;
						}
					}
					else
					{
						//apply maximums
						double axisPc = (verticalAxes > 1) ? MAX_AXIS_PERCENT : MAX_AXIS_PERCENT_SINGLE_PER_ORIENTATION;
						if(axisSize > _chartRect.width * axisPc){
							axisSize = _chartRect.width * axisPc;
						}
						
						if("left".equals(currentOrientation))
						{
							leftWidth = axisSize;
						}
						else
						{
							rightWidth = axisSize;
						}
						
						//calculate spill over
						if(spillOverSize > topBottomSpillOver)
						{
							topBottomSpillOver = spillOverSize;
						}
					}
				}
			}
			
		}

		//apply spillover
		if (leftRightSpillOver > leftWidth) { leftWidth = leftRightSpillOver; }
		if (leftRightSpillOver > rightWidth) { rightWidth = leftRightSpillOver; }
		if (topBottomSpillOver > topHeight) { topHeight = topBottomSpillOver; }
		if (topBottomSpillOver > bottomHeight) { bottomHeight = topBottomSpillOver; }
		
		//set even edges
		
		_leftRect.x = optRound(x);
		// Left and right bands span the full chart height and top and bottom bands the full width,
		// so they overlap at the corners.
		_leftRect.width = optRound(leftWidth);
		_leftRect.y = optRound(y);
		_leftRect.height = optRound(height);
		
		_rightRect.x = optRound(x+width-rightWidth);
		_rightRect.width = optRound(rightWidth);
		_rightRect.y = optRound(y);
		_rightRect.height = optRound(height);
				
		_topRect.y = optRound(y);
		_topRect.height = optRound(topHeight);
		_topRect.x = optRound(x);
		_topRect.width = optRound(width);	
		
		_bottomRect.y = optRound(y+height-bottomHeight);
		_bottomRect.height = optRound(bottomHeight);
		_bottomRect.x = optRound(x);
		_bottomRect.width = optRound(width);

		//Set inner element
		_elementRect.x = optRound(x + leftWidth);
		_elementRect.y = optRound(y + topHeight);
		// calculateDimension keeps the element from going negative when the bands together exceed
		// the chart area.
		_elementRect.width = optRound(calculateDimension(width, leftWidth, rightWidth));
		_elementRect.height = optRound(calculateDimension(height, topHeight, bottomHeight));
		
		if(_legendSizable != null && _legendChartAlign)
		{
			// A top or bottom legend takes the element's x and width; a left or right legend takes
			// its y and height.
			if(tbLegend)
			{
				_legendRect.x = _elementRect.x;
				_legendRect.width = _elementRect.width;
			}
			else
			{
				_legendRect.y = _elementRect.y;
				_legendRect.height = _elementRect.height;
			}
		}
		
	}
	
	/**
	 * Returns what is left of size after removing both edges, floored at zero; for example 100
	 * with edges 30 and 80 gives 0, not -10.
	 */
	public static double calculateDimension(double size, double leadingEdge, double trailingEdge)
	{
		return Math.max(0d, size - (leadingEdge + trailingEdge));
	}
	
	/**
	 * Returns a new rectangle grown on each side by that side's amount, or null for a null input;
	 * the input is left unchanged.
	 */
	public static RectStruct outsetRect(RectStruct rect, double left, double top, double right, double bottom){
		
		if(rect == null){
			return null;
		}
		
		return new RectStruct(rect.x - left, rect.y - top, rect.width + left + right, rect.height + top + bottom);
	}

	/**
	 * Parses a side:value padding string into the four resolved paddings and returns true; returns
	 * false for null, empty, or a lone entry that does not split into exactly two parts, so the
	 * caller treats it as one size. Sides are zeroed before that last check, so any side not named
	 * stays zero.
	 */
	private boolean evaluatePadding(Object padding, double horExtend, double verExtent){
		if (padding == null){
			return false;
		}
		String paddingString = ObjectConverter.asString(padding)+"";
		
		if (paddingString.length() == 0){
			return false;
		}
		
		_topPadding = 0;
		_leftPadding = 0;
		_bottomPadding = 0;
		_rightPadding = 0;
		
		String[] items = paddingString.split(";");
		
		for (String item : items){
			String[] parts = item.split(":");
			
			// Among several entries, one that does not split into exactly two parts is ignored.
			if (items.length == 1 && parts.length != 2){
				//padding might be a number
				return false;
			}
			
			if (parts.length == 2){
				// A key matches the first of top, left, bottom or right it contains; for example
				// top:5;left:8 sets top against the height and left against the width and leaves
				// bottom and right at zero.
				if(parts[0].contains("top")){
					_topPadding = evaluateSize(parts[1], verExtent);
				}
				else if(parts[0].contains("left")){
					_leftPadding = evaluateSize(parts[1], horExtend);
				}
				else if(parts[0].contains("bottom")){
					_bottomPadding = evaluateSize(parts[1], verExtent);
				}
				else if(parts[0].contains("right")){
					_rightPadding = evaluateSize(parts[1], horExtend);
				}		
			}
		}
		
		return true;
	}
	
	public RectStruct legendRect()
	{
		// Returns the live rectangle, not a copy; its values change on the next layout.
		return _legendRect;
	}
	
	public RectStruct chartRect()
	{
		return _chartRect;
	}
	
	public RectStruct topRect()
	{
		return _topRect;
	}
	
	public RectStruct leftRect()
	{
		return _leftRect;
	}
	
	public RectStruct bottomRect()
	{
		return _bottomRect;
	}
	
	public RectStruct rightRect()
	{
		return _rightRect;
	}
	
	public RectStruct elementRect(){
		return _elementRect;
	}
	
	public final ChartLayoutComponentImpl overall(RectStruct rect){
		
		// Copies the values, so later changes to the caller's rectangle do not reach the layout.
		copyRect(_overallRect, rect);
		
		return this;
	}
	
	@Override
	public Object padding(){
		return _padding;
	}
	
	@Override
	public final boolean legendChartAlign(){
		return _legendChartAlign;
	}
	
 	
	@Override
	public final Object legendChartGap(){
		return _legendChartGap;
	}
	
	@Override
	public Object topPadding()
	{
		// Returns the raw per-side chart padding as set, not the resolved pixel value held in
		// _topPadding.
		return _topChartPadding;
	}
	
	@Override
	public Object leftPadding()
	{
		return _leftChartPadding;
	}
	
	@Override
	public Object bottomPadding()
	{
		return _bottomChartPadding;
	}
	
	@Override
	public Object rightPadding()
	{
		return _rightChartPadding;
	}
	
	@Override
	public String legendPosition()
	{
		return _legendPosition;
	}

	@Override
	public ChartLayoutComponent topPadding(Object padding)
	{
		this._topChartPadding = padding;
		
		return this;
	}

	@Override
	public ChartLayoutComponent leftPadding(Object padding)
	{
		_leftChartPadding = padding;
		
		return this;
	}

	@Override
	public ChartLayoutComponent bottomPadding(Object padding)
	{
		this._bottomChartPadding = padding;
		
		return this;
	}

	@Override
	public ChartLayoutComponent rightPadding(Object padding)
	{
		_rightChartPadding = padding;
		
		return this;
	}
	
	@Override
	public String type() {
		return "ChartLayoutComponent";
	}

	@Override
	public ChartLayoutComponent padding(Object padding)
	{
		_padding = padding;
		
		return this;
	}
	
	@Override
	public ChartLayoutComponent chartPadding(Object top, Object left, Object bottom, Object right){
		
		_topChartPadding = top;
		_leftChartPadding = left;
		_bottomChartPadding = bottom;
		_rightChartPadding = right;
		
		return this;
	}

	@Override
	public final ChartLayoutComponent legendChartAlign(boolean align){
		_legendChartAlign = align;
		
		return this;
	}
	
 	
	@Override
	public final ChartLayoutComponent legendChartGap(Object gap){
		_legendChartGap = gap;
		
		return this;
	}
	
	@Override
	public ChartLayoutComponent legendPosition(String position)
	{
		// Any other value leaves the current position unchanged.
		if("top".equals(position) || "bottom".equals(position) || "left".equals(position) || "right".equals(position)){
			_legendPosition = position;
		}
		return this;
	}

	@Override
	public ChartLayoutComponent legendSize(ChartLayoutSizable sizable)
	{
		// A null sizable removes the legend: it gets zero size and no gap, shift or alignment
		// adjustments.
		_legendSizable = sizable;
		return this;
	}
	
	@Override
	public ChartLayoutComponent removeAxisSizables(){
		
		_axisSizables.clear();
		
		return this;
	}
	
	@Override
	public ChartLayoutComponent addAxisSizable(ChartLayoutSizable sizable){
		
		// Null is accepted and later skipped by layout(); order matters because the last axis per
		// side wins.
		_axisSizables.add(sizable);
		
		return this;
	}
	
	
	
	@Override
	public ChartLayoutComponent round(boolean value){
		
		_round = value;
		
		return this;
	}
	
	final double optRound(double value){
		// Math.round yields a long, widened back to double here.
		return _round ? Math.round(value) : value;
	}
	
	
	/**
	 * Copies field by field into an existing rectangle and returns it, so the output objects keep
	 * their identity.
	 */
	static final RectStruct copyRect(RectStruct to, RectStruct from){
		to.x = from.x;
		to.y = from.y;
		to.width = from.width;
		to.height = from.height;
		
		return to;
	}

	/**
	 * Negative amounts count as zero, and each axis is inset only if both its amounts fit; for
	 * example a 100 wide rectangle with left 60 and right 50 keeps its x and width.
	 */
	static final RectStruct inset(RectStruct rect, double top, double left, double bottom, double right){
		
		double ileft = Math.max(0, left);
		double iright = Math.max(0, right);
		
		if(ileft + iright <= rect.width){
			rect.x += ileft;
			rect.width -= (ileft + iright);
		}
		
		double itop = Math.max(0, top);
		double ibottom = Math.max(0, bottom);
		if(itop + ibottom <= rect.height){
			rect.y += itop;
			rect.height -= (itop + ibottom);
		}
		
		return rect;
	}
	
	/**
	 * Converts a size value to pixels against extent and clamps it to the range 0 to extent; a
	 * null result from the converter gives 0, and 250 against an extent of 200 gives 200.
	 */
	static final double evaluateSize(Object value, double extent){

		Double v = CSSConverter.convertCSSSizeToPixelNumber(value, extent, 10.0);
		
		double d = v != null ? (double)v : 0d;
		
		return Math.max(0,  Math.min(d, extent));

	}
}
