/*
 * Draws one box-and-whisker glyph for each BoxplotDatum, using a data join keyed by the datum key,
 * so each key keeps its scene group across renders. Setters store configuration. execute then
 * removes groups whose key is gone, builds the child shapes of new groups, and updates geometry
 * and styles of the joined groups, animated when a duration is set. Shapes are not styled
 * directly: the base fill, stroke and width are stored as node properties, and applyShapeStyles
 * derives the drawn style from those plus the highlight and selection properties. The interaction
 * methods therefore only change properties and restyle. _dataChanged and _duration are reset at
 * the end of every execute.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.component.BoxplotComponent;
import com.ibm.vida.rave.bundles.data.BoxplotDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.palette.Palette;

public class BoxplotComponentImpl
	extends KeyedBundleComponentImpl<BoxplotComponentImpl>
	implements BoxplotComponent
{

	/**
	 * Used only for its node, so toggleSelect and deselectAll can reach the boxplot nodes under
	 * it, not just the nodes they are passed.
	 */
	private final BundleContext _context;
	
	/**
	 * While null, or while either scale or the y accessor is null, execute removes every boxplot
	 * group and draws nothing.
	 */
	private ArrayEx<BoxplotDatum> _data;
	private CoordinateScaleImpl _xScale;
	private CoordinateScaleImpl _yScale;
	/**
	 * Reads the y value from an original data entry. It is applied to the outlier entries to
	 * classify and position them.
	 */
	private SingleValueFunction<Object, Object> _originalDataYAccessor;
	private Palette _colorPalette;
	/**
	 * Installed on the palette so each glyph takes the color of its first original data entry.
	 */
	private SingleValueFunction<Object, Object> _originalDataColorAccessor;

	private String _effect;
	/**
	 * Milliseconds of the next transition. execute resets it to 0, so a transition covers only one
	 * render.
	 */
	private int _duration;
	
	/**
	 * Full box width in pixels. It keeps the Java default 0.0 until boxplotSize is called, and
	 * that setter clamps it to at least 2.
	 */
	private double _boxplotSize; 

	/**
	 * Set by data() and cleared at the end of execute. While true, setStyleProperties wipes
	 * highlight and selection state.
	 */
	private boolean _dataChanged;
	
	// shape styles
	private final StyleStructs.ShapeStyle _boxStyle;
	/**
	 * A null field in any of these style holders means the palette-derived default, or no value,
	 * is used in setStyleProperties.
	 */
	private final StyleStructs.LineStyle _whiskerStyle, _medianStyle; 
	private final StyleStructs.ShapeStyle _meanStyle;		
	private final StyleStructs.ShapeStyle _outlierStyle, _extremeStyle;
	/**
	 * Thickness in pixels of the mean cross arms, taken from the strokeWidth given to meanStyle.
	 * It starts at 1.0.
	 */
	private double _meanWidth;

	
	/**
	 * Caps the outlier circle radius. The mean cross arm length is this value plus 1.
	 */
	public static final double BOXPLOT_OUTLIER_MAX_RADIUS = 4;
	
	//----------------------------------------------------------------------------------------
	//
	// ValueFunctions
	//
	//----------------------------------------------------------------------------------------

	private final ValueFunction<Object,Object> _boxplotDatumKeyAccessor = new ValueFunction<Object,Object>()
	{
		// Key for the group data join: a datum with a known key updates its existing group instead
		// of creating a new one.
		@Override
		@SwiftMethodOverload(skipParameters={1})
		public Object getValue(Object element, Object data, int index, int groupIndex)
		{
			return  ((BoxplotDatum) data).key();
		}	
	};

	// ----------------------------------------------------------------------------------
	// inline string constants
	// ----------------------------------------------------------------------------------
	
	@InlineStringConstant
	private static final String BOXPLOT_ELEMENT             = "boxplot-element";
	/**
	 * Class names on scene nodes; the selectors and the class tests in the style and selection
	 * methods depend on these exact strings.
	 */
	@InlineStringConstant
	private static final String BOXPLOT_BOXCONTAINER        = "boxplot-boxcontainer";
	@InlineStringConstant
	private static final String BOXPLOT_BOX                 = "boxplot-box";
	@InlineStringConstant
	private static final String BOXPLOT_WHISKER             = "boxplot-whisker";
	@InlineStringConstant
	private static final String BOXPLOT_MEDIAN              = "boxplot-median";
	@InlineStringConstant
	private static final String BOXPLOT_MEAN                = "boxplot-mean";
	@InlineStringConstant
	private static final String BOXPLOT_POINT               = "boxplot-point";
	@InlineStringConstant
	private static final String BOXPLOT_OUTLIER_POINT       = "boxplot-outlier-point";
	@InlineStringConstant
	private static final String BOXPLOT_EXTREME_POINT       = "boxplot-extreme-point";
	@InlineStringConstant
	private static final String BOXPLOT_WHISKER_UL          = "boxplot-upperwhiskerline";
	@InlineStringConstant
	private static final String BOXPLOT_WHISKER_UB          = "boxplot-upperwhiskerbar";
	@InlineStringConstant
	private static final String BOXPLOT_WHISKER_LL          = "boxplot-lowerwhiskerline";
	@InlineStringConstant
	private static final String BOXPLOT_WHISKER_LB          = "boxplot-lowerwhiskerbar";
	/**
	 * The ORIGINAL_* properties hold each node's resolved base style, from which the drawn style
	 * is recomputed on every interaction.
	 */
	@InlineStringConstant
	private static final String ORIGINAL_FILL               = "__rave_originalstyle_fill";
	@InlineStringConstant
	private static final String ORIGINAL_STROKE             = "__rave_originalstyle_stroke";
	@InlineStringConstant
	private static final String ORIGINAL_STROKEWIDTH        = "__rave_originalstyle_strokewidth";
	@InlineStringConstant
	private static final String ORIGINAL_DASHARRAY          = "__rave_originalstyle_strokedasharray";
	@InlineStringConstant
	private static final String ORIGINAL_OPACITY            = "__rave_originalstyle_opacity";
	/**
	 * Any non-null value marks a node as highlighted.
	 */
	@InlineStringConstant
	private static final String HIGHLIGHT_PROPERTY          = "__rave_highlight";
	/**
	 * Value "1" means selected and "0" means unselected. null means the node has no selection
	 * state and is drawn normally.
	 */
	@InlineStringConstant
	private static final String SELECTION_PROPERTY          = "__rave_selection";
	@InlineStringConstant
	private static final String SELECTION_SELECTED          = "1";
	@InlineStringConstant
	private static final String SELECTION_UNSELECTED        = "0";
	/**
	 * SVG path commands used to build the mean cross outline.
	 */
	@InlineStringConstant
	private static final String PATH_MOVE                   = "M";
	@InlineStringConstant
	private static final String PATH_LINE                   = "L";
	@InlineStringConstant
	private static final String PATH_CLOSE                  = "Z";
	@InlineStringConstant
	private static final String PATH_SEP                    = ",";
	
	
	/**
	 * Starts with no data, effect "none", duration 0 and empty style holders. Until scales, data
	 * and y accessor are set, execute only clears.
	 */
	public BoxplotComponentImpl(BundleContext context)
	{
		super();
		_context = context;

		_data = null;
		_xScale = null;
		_yScale = null;
		_originalDataYAccessor = null;
		_colorPalette = null;
		_originalDataColorAccessor = null;

		_effect = "none";
		_duration = 0;

		_dataChanged = false;

		_boxStyle     = new StyleStructs.ShapeStyle();
		_whiskerStyle = new StyleStructs.LineStyle();
		_medianStyle  = new StyleStructs.LineStyle();
		_meanStyle    = new StyleStructs.ShapeStyle();
		_meanWidth    = 1.0;
		
		_outlierStyle = new StyleStructs.ShapeStyle();
		_extremeStyle = new StyleStructs.ShapeStyle();
	}
	
	@Override
	public String type() 
	{
		return "BoxplotComponent";
	}

	/**
	 * Flags the data as changed so the next render resets highlight and selection state.
	 */
	public final BoxplotComponentImpl data(ArrayEx<BoxplotDatum> data) 
	{
		_data = data;
		_dataChanged = true;
		return this;
	}
	
	public final BoxplotComponentImpl xScale(CoordinateScaleImpl xScale) 
	{
		_xScale = xScale;
		return this;
	}

	public final BoxplotComponentImpl yScale(CoordinateScaleImpl yScale) 
	{
		_yScale = yScale;
		return this;
	}

	public final BoxplotComponentImpl yAccessor(SingleValueFunction<Object, Object> yAccessor) 
	{
		_originalDataYAccessor = yAccessor;
		return this;
	}

	public final BoxplotComponentImpl colorAccessor(SingleValueFunction<Object, Object> colorAccessor) 
	{
		_originalDataColorAccessor = colorAccessor;
		return this;
	}

	public final BoxplotComponentImpl colorPalette(Palette colorPalette) 
	{
		_colorPalette = colorPalette;
		return this;
	}
	
	public final BoxplotComponentImpl effect(String effect) 
	{
		_effect = effect;
		return this; 
	}
	
	/**
	 * Negative or zero values become 0, for example -100 gives 0, which disables any transition.
	 */
	public final BoxplotComponentImpl duration(int duration) 
	{
		_duration = (duration > 0) ? duration : 0;
		return this;
	}
	
	/**
	 * For example 1.0 becomes 2.0 and 20 stays 20, which gives a box half width of 10 in
	 * updateBoxplot.
	 */
	public final BoxplotComponentImpl boxplotSize(double boxplotSize)
	{
		_boxplotSize = Math.max(2.0, boxplotSize);
		return this;
	}

	public final BoxplotComponentImpl boxStyle(String fill, String stroke, String strokeWidth) 
	{
		_boxStyle._fill = fill;
		_boxStyle._stroke = stroke;
		_boxStyle._strokeWidth = strokeWidth;
		return this;
	}	

	public final BoxplotComponentImpl whiskerStyle(String stroke, String strokeWidth) 
	{
		_whiskerStyle._stroke = stroke;
		_whiskerStyle._strokeWidth = strokeWidth;
		return this;
	}	

	public final BoxplotComponentImpl medianStyle(String stroke, String strokeWidth) 
	{
		_medianStyle._stroke = stroke;
		_medianStyle._strokeWidth = strokeWidth;
		return this;
	}	

	/**
	 * The stroke argument becomes the fill of the solid mean cross, and the strokeWidth argument
	 * sets the cross thickness rather than an outline width.
	 */
	public final BoxplotComponentImpl meanStyle(String stroke, String strokeWidth) 
	{
		_meanStyle._fill = stroke;
		_meanStyle._stroke = null;
		if (stroke != null)
		{
			// transparent black stroke unless the color is very light
			RGB strokeRGB = Rave.rgb(stroke);
			// Example: "#ffffff" has R=255, so the stroke stays null and no outline color is set;
			// "#336699" passes, giving a fully transparent black stroke.
			if (strokeRGB.getR() < 240 && strokeRGB.getG() < 240 && strokeRGB.getB() < 240)
			{
				_meanStyle._stroke = (Rave.rgba(0,0,0, 0.0)).toString();
			}
		}		
		_meanStyle._strokeWidth = null;
		
		// A null width leaves _meanWidth at its previous value, which is 1.0 initially.
		if (strokeWidth != null)
		{
			_meanWidth = CSSConverter.convertCSSSizeToPixelNumber(strokeWidth, 0.0, 0.0);
		}
		
		return this;
	}	

	public final BoxplotComponentImpl outlierStyle(String fill, String stroke, String strokeWidth) 
	{
		_outlierStyle._fill = fill;
		_outlierStyle._stroke = stroke;
		_outlierStyle._strokeWidth = strokeWidth;
		return this;
	}
	
	public final BoxplotComponentImpl extremeStyle(String fill, String stroke, String strokeWidth) 
	{
		_extremeStyle._fill = fill;
		_extremeStyle._stroke = stroke;
		_extremeStyle._strokeWidth = strokeWidth;
		return this;
	}

	// ----------------------------------------------------------------------------------
	//
	// Bundle Component Implementation
	//
	// ----------------------------------------------------------------------------------

	@Override
	protected void execute(Selector g) 
	{
		preExecute();			

		// Any missing required input clears the whole component instead of drawing partially.
		if (_data == null || _xScale == null || _yScale == null || _originalDataYAccessor == null)
		{
			// make sure to remove all elements when no good data is available
			g.selectAll("g." + BOXPLOT_ELEMENT).remove();
			return;
		}

		// Joins on BoxplotDatum.key() so enter, update and exit are decided by key, not by
		// position in the array.
		Selector boxplotGroups = g.selectAll("g." + BOXPLOT_ELEMENT).data(_data, _boxplotDatumKeyAccessor);
		boxplotGroups.exit().remove(); // remove all groups not in data set
		
		// enter new groups - register new group, create box and whisker elements, calculate position
		enterBoxplotGroups(boxplotGroups.enter());
		
		// update styles and animation of all groups
		updateBoxplotGroups(boxplotGroups);
		
        // Inherited hook, called once with the joined groups and the label "elements" after
        // geometry and styles are set.
        if (_renderCallback != null)
		{
			boxplotGroups.call(_renderCallback, new Object[] {"elements"});
        }
		
		// Both resets must come last: the enter and update passes above read _dataChanged and
		// _duration.
		_dataChanged = false;
		_duration = 0; //always turn off transitions after using one
    }
	
	
	/**
	 * Builds the child shapes of each new group and places them. With the grow effect the glyph
	 * starts collapsed at its median.
	 */
	private void enterBoxplotGroups(Selector groups)
	{
		final BoxplotComponentImpl self = this;
		// grow needs both the "grow" effect and a positive duration. "grow" with duration 0 draws
		// the final shape immediately.
		final boolean grow = "grow".equals(_effect) && (_duration > 0); 
		
		groups.append("g").attr("class", BOXPLOT_ELEMENT).
		       each(new CallbackFunction<SceneNode>()
		{
			@Override
			public void run(final SceneNode node, final Object data, final int i, final int j)
			{
				// create all underlying shapes (without attributes)
				Selector g = Rave.select(node);
				BoxplotDatum d = (BoxplotDatum)data;

				// The box, whiskers, median and mean go in this container, which logicalShape
				// treats as one selectable unit.
				Selector c = g.append("g").classed(BOXPLOT_BOXCONTAINER, true); // container for vertical components (group start at 0)
				
				// Every child carries "element-shape" so applyShapeStyles and updateSelectionState
				// reach it. The distinct second classes let updateBoxplot select each child.
				c.append("rect").classed("element-shape", true).
				               classed(BOXPLOT_BOX, true);
				c.append("line").classed("element-shape", true).
				               classed(BOXPLOT_WHISKER, true).classed(BOXPLOT_WHISKER_UB, true);
				c.append("line").classed("element-shape", true).
				               classed(BOXPLOT_WHISKER, true).classed(BOXPLOT_WHISKER_UL, true);
				c.append("line").classed("element-shape", true).
				               classed(BOXPLOT_WHISKER, true).classed(BOXPLOT_WHISKER_LL, true);
				c.append("line").classed("element-shape", true).
				               classed(BOXPLOT_WHISKER, true).classed(BOXPLOT_WHISKER_LB, true);
				c.append("line").classed("element-shape", true).
				               classed(BOXPLOT_MEDIAN, true);
				c.append("path").classed("element-shape", true).
	                           classed(BOXPLOT_MEAN, true);
				
				// outliers not added to the container
				self.updateOutliers(g, d);

				// Must follow updateOutliers, whose outlier and extreme classes select the circles
				// styled here. It must also precede updateBoxplot, which ends by applying these
				// properties.
				self.setStyleProperties(g, d);

				self.updateBoxplot((Selection<?>) g, d, grow);
			}
		});
	}
	
	
	/**
	 * Refreshes outliers, style properties and geometry of every joined group, optionally through
	 * a transition.
	 */
	private void updateBoxplotGroups(Selector groups)
	{
		final BoxplotComponentImpl self = this;
		final boolean grow = (_duration > 0) && "grow".equals(_effect);
		// Any effect other than "none" animates. For example effect "fade" with duration 300
		// animates without the grow snap.
		final boolean doTransition = (_duration > 0) && !"none".equals(_effect);
		
		groups.each(new CallbackFunction<SceneNode>()
		{
			@Override
			public void run(final SceneNode node, final Object data, final int i, final int j)
			{
				Selector g = Rave.select(node);
				BoxplotDatum d = (BoxplotDatum)data;
				
				self.updateOutliers(g, d);
				self.setStyleProperties(g, d);
				
				// in "grow" transition mode, before applying the lines attributes, shrink to median
				if (grow)
				{
					// Grow first snaps the glyph to its median without a transition, so the
					// transition below expands it from there.
					self.updateBoxplot((Selection<?>) g, d, grow);
				}
				// The transition runs on a copy of _duration, which execute zeroes afterwards.
				self.updateBoxplot(doTransition ? (Selection<?>) g.transition().duration(self._duration) : (Selection<?>) g, d, false); 
			}
		});
	}

	
	// add outlier circles and classify them as outlier or extreme points
	final void updateOutliers(Selector g, BoxplotDatum d)
	{
		final BoxplotComponentImpl self = this;
		
		// Joins the datum's outlier entries to circles using the inherited key function. New
		// entries get a circle and vanished entries lose theirs.
		Selector outliers = g.selectAll("circle." + BOXPLOT_POINT).data(d.outliers(), getKey());
		outliers.enter().
	             append("circle").classed("element-shape", true).classed(BOXPLOT_POINT, true);
		
		outliers.exit().remove();
		
		// set outlier/extreme class on all points
		final double lowerExtreme = d.lowerExtreme(); 
		final double upperExtreme = d.upperExtremum();
		g.selectAll("circle." + BOXPLOT_POINT).
		  classed(BOXPLOT_OUTLIER_POINT, new ValueFunction<Object,Boolean>()
		  {
				@Override
				@SwiftMethodOverload(skipParameters={1})
				public Boolean getValue(Object element, Object data, int index, int groupIndex)
				{
						double yv = ObjectConverter.toDouble(self._originalDataYAccessor.getValue(data));
						// Written with negations so a NaN value counts as an outlier. The extreme
						// test below is then false, so each point gets exactly one of the two
						// classes.
						return !(yv < lowerExtreme) && !(yv > upperExtreme); 
				}
		  }).
		  classed(BOXPLOT_EXTREME_POINT, new ValueFunction<Object,Boolean>()
	      {
				@Override
				@SwiftMethodOverload(skipParameters={1})
				public Boolean getValue(Object element, Object data, int index, int groupIndex)
				{
						double yv = ObjectConverter.toDouble(self._originalDataYAccessor.getValue(data));
						return (yv < lowerExtreme) || (yv > upperExtreme); 
				}
	      });
	}


	// update box and whisker attributes and apply style
	final void updateBoxplot(Selection<?> g, BoxplotDatum d, boolean grow)
	{
		final BoxplotComponentImpl self = this;
		
		// position container
		g.attr("transform", "translate(" + _xScale.center(d.x()) + ",0)");
		
		// With grow every vertical position collapses to the median pixel, so the box has height 0
		// and the whiskers have length 0.
		double median    = _yScale.center(d.median()).doubleValue();
		double lowerFence = grow ? median : _yScale.center(d.lowerFence()).doubleValue();
		double lowerHinge = grow ? median : _yScale.center(d.lowerHinge()).doubleValue();
		double mean       = grow ? median : _yScale.center(d.mean()).doubleValue();
		double upperHinge = grow ? median : _yScale.center(d.upperHinge()).doubleValue(); 
		double upperFence = grow ? median : _yScale.center(d.upperFence()).doubleValue(); 
		
		// Example: boxplotSize 20 gives box half width 10, whisker bar half width 8, median half
		// width 9 and outlier radius min(4, 10) = 4.
		double rectHalfWidth    = _boxplotSize / 2.0;
		double whiskerHalfWidth = 0.8 * rectHalfWidth;
		double medianHalfWidth  = rectHalfWidth - 1.0;
		
		double outlierRadius = Math.min(BOXPLOT_OUTLIER_MAX_RADIUS, rectHalfWidth);

		
		// box
		Selection<?> s = g.select("rect." + BOXPLOT_BOX);
		// min and abs keep the box valid whichever way the y scale runs. For example hinges at 200
		// and 120 give y 120 and height 80.
		s.attr("x", -rectHalfWidth).
		  attr("y", Math.min(lowerHinge, upperHinge)).
		  attr("width", 2.0 * rectHalfWidth).
		  attr("height", Math.abs(upperHinge-lowerHinge));
		
		// whisker
		s = g.select("line." + BOXPLOT_WHISKER_UB);
		// Horizontal bar at the upper fence, 80% as wide as the box.
		s.attr("x1",-whiskerHalfWidth).
		  attr("x2", whiskerHalfWidth).
		  attr("y1", upperFence).
		  attr("y2", upperFence);

		s = g.select("line." + BOXPLOT_WHISKER_UL);
		// Vertical stem on the axis from the upper hinge to the upper fence.
		s.attr("x1",0).
		  attr("x2",0).
		  attr("y1",upperHinge).
		  attr("y2",upperFence);

		s = g.select("line." + BOXPLOT_WHISKER_LB);
		// Horizontal bar at the lower fence, 80% as wide as the box.
		s.attr("x1",-whiskerHalfWidth).
		  attr("x2", whiskerHalfWidth).
		  attr("y1",lowerFence).
		  attr("y2",lowerFence);
		
		s = g.select("line." + BOXPLOT_WHISKER_LL);
		// Vertical stem on the axis from the lower hinge to the lower fence.
		s.attr("x1",0).
		  attr("x2",0).
		  attr("y1",lowerHinge).
		  attr("y2",lowerFence);

		s = g.selectAll("line." + BOXPLOT_WHISKER);

		// median
		s = g.select("line." + BOXPLOT_MEDIAN);
		s.attr("x1", -medianHalfWidth).
		  attr("x2", medianHalfWidth).
		  attr("y1", median).
		  attr("y2", median);

        // mean
		s = g.select("path." + BOXPLOT_MEAN);
		// During grow, mean equals the median, so the cross starts on the median line.
		s.attr("d", meanPath(mean, rectHalfWidth));

		// outlier circles don't grow - are moved to the median position at start of transition
		s = g.selectAll("circle." + BOXPLOT_POINT);
		// Circles sit at the origin and are placed through transform, so a transition moves them
		// along y by interpolating the translate.
		s.attr("cx", 0).
		  attr("cy", 0).
		  attr("r",  outlierRadius);
		
		if (grow) 
		{
			// all outlier are transitioning from the median
			s.attr("transform", "translate(0," + median + ")");
		} 
		else
		{
			// outliers are positioned at their value
			s.attr("transform", new ValueFunction<Object,Object>()
			{
				@Override
				@SwiftMethodOverload(skipParameters={1})
				public Object getValue(Object element, Object data, int index, int groupIndex)
				{
					// Each circle's y comes from its own original entry through the y accessor and
					// the y scale.
					return "translate(0," + ObjectConverter.toDouble(self._yScale.center(self._originalDataYAccessor.getValue(data))) + ")";
				}
			});
		}
		
		// Restyles every child, outlier circles included, from the properties set by
		// setStyleProperties.
		applyShapeStyles(g.selectAll(".element-shape"));
	}
	
	
	// generates the svg path data attribute of the cross-shaped mean symbol centered at the mean,
	// with arm length meanHalfWidth and arm thickness based on _meanWidth
	private String meanPath(double _mean, double _rectHalfWidth)
	{
		// Example: _meanWidth 1 and half width 10 give arm length min(5, 10) = 5 and offset 0.5 +
		// 0.5 = 1. This makes a 12 by 12 cross whose arms are 2 pixels thick.
		double meanStrokeWidth = 0.5;
		double meanHalfWidth = Math.min(BOXPLOT_OUTLIER_MAX_RADIUS + 1.0, _rectHalfWidth); // outlier radius + 1
		double outlineOffset = _meanWidth * 0.5 + meanStrokeWidth;

		// Traces the cross outline clockwise through twelve corners. Doubles are concatenated in
		// Java's text form, for example -1.0.
		String path = PATH_MOVE + -outlineOffset + PATH_SEP + (_mean - meanHalfWidth - outlineOffset) + // move to 1
				PATH_LINE + outlineOffset + PATH_SEP + (_mean - meanHalfWidth - outlineOffset) + // line to 2
				PATH_LINE + outlineOffset + PATH_SEP + (_mean - outlineOffset) + // line to 3
				PATH_LINE + (outlineOffset + meanHalfWidth) + PATH_SEP + (_mean - outlineOffset) + // line to 4
				PATH_LINE + (outlineOffset + meanHalfWidth) + PATH_SEP + (_mean + outlineOffset) + // line to 5
				PATH_LINE + outlineOffset + PATH_SEP + (_mean + outlineOffset) + // line to 6
				PATH_LINE + outlineOffset + PATH_SEP + (_mean + meanHalfWidth + outlineOffset) + // line to 7
				PATH_LINE + -outlineOffset + PATH_SEP + (_mean + meanHalfWidth + outlineOffset) + // line to 8
				PATH_LINE + -outlineOffset + PATH_SEP + (_mean + outlineOffset) + // line to 9
				PATH_LINE + (-outlineOffset - meanHalfWidth) + PATH_SEP + (_mean + outlineOffset) + //line to 10
				PATH_LINE + (-outlineOffset - meanHalfWidth) + PATH_SEP + (_mean - outlineOffset) + // line to 11
				PATH_LINE + -outlineOffset + PATH_SEP + (_mean - outlineOffset) + // line to 12
				PATH_CLOSE; // finish path (12 to 1)

		return path;
	}


	// initialize all style property values 
	final void setStyleProperties(Selector g, BoxplotDatum d)
	{	
		// reset selection & highlight state when data changes
		if (_dataChanged)
		{
			g.selectAll("*").property(HIGHLIGHT_PROPERTY, null).
				             property(SELECTION_PROPERTY, null);
		}
		
		// Fallback color used when no palette is set.
		Object normalSceneStroke = "#4b8400";
		if (_colorPalette != null)
		{
			if (_originalDataColorAccessor != null)
			{
				// Sets the accessor on the shared palette before each lookup, because the palette
				// computes its value through that accessor.
				_colorPalette.setAccessor(_originalDataColorAccessor);
				// The glyph's color comes only from the first original data entry.
				Object datum = d.originalDataList().get(0); // use style of first data entry
				normalSceneStroke = _colorPalette.getValue(null, datum, 0, 0);
			}
			else
			{
				normalSceneStroke = _colorPalette.getValue(null, null, 0, 0);
			}
		}
		// The box defaults to the palette color for fill and stroke. The median and mean get no
		// default color, so they show color only if styled.
		setShapeStyleProperties(g.select("rect." + BOXPLOT_BOX),       _boxStyle, normalSceneStroke, normalSceneStroke );
		setLineStyleProperties(g.selectAll("line." + BOXPLOT_WHISKER), _whiskerStyle, normalSceneStroke );
		setLineStyleProperties(g.select("line." + BOXPLOT_MEDIAN),     _medianStyle, null );
		setShapeStyleProperties(g.select("path." + BOXPLOT_MEAN),     _meanStyle, null, null );

		// Outliers default to an unfilled circle with a colored stroke, while extremes are also
		// filled. Both rely on the classes just set by updateOutliers.
		setShapeStyleProperties(g.selectAll("circle." + BOXPLOT_OUTLIER_POINT), _outlierStyle, null, normalSceneStroke );
		setShapeStyleProperties(g.selectAll("circle." + BOXPLOT_EXTREME_POINT), _extremeStyle, normalSceneStroke, normalSceneStroke );
	}
		
	// write style properties to the nodes
	final void setShapeStyleProperties(Selector g, 
									   StyleStructs.ShapeStyle style,
			                           Object defaultFill, 
			                           Object defaultStroke)
	{
		 // Explicit style values win over the defaults. Stroke width has no default, and opacity
		 // is reset to null on every call.
		 g.property(ORIGINAL_FILL, style._fill != null ? style._fill : defaultFill).
	       property(ORIGINAL_STROKE, style._stroke != null ?  style._stroke : defaultStroke).
	       property(ORIGINAL_STROKEWIDTH, style._strokeWidth).
	       property(ORIGINAL_OPACITY, null);
	}

	final void setLineStyleProperties(Selector g, 
									  StyleStructs.LineStyle style,
									  Object defaultStroke)
	{
		 // Lines never get a fill property, so shapeFill returns null for them.
		 g.property(ORIGINAL_FILL, null).
	       property(ORIGINAL_STROKE, style._stroke != null ?  style._stroke : defaultStroke).
	       property(ORIGINAL_STROKEWIDTH, style._strokeWidth).
	       property(ORIGINAL_OPACITY, null);
	}

	
	//----------------------------------------------------------------------------------------
	//
	// Selection Interactions
	//
	//----------------------------------------------------------------------------------------
	public final void highlight(Selector g)
	{
		// Highlights only nodes that are not already highlighted, so an existing non-null value is
		// left as it is.
		final BoxplotComponentImpl self = this; // make sure we have a correct reference in anonymous classes
		
		g.each(new CallbackFunction<SceneNode>()
		{
			@Override
			public void run(final SceneNode node, final Object data, final int j, final int k) 
			{
				// Maps the touched child to its box container, or to itself for a point, so the
				// whole logical shape changes together.
				SceneNode shape = self.logicalShape(node);
				if (shape != null && shape.getProperty(HIGHLIGHT_PROPERTY) == null) 
				{
					self.updateSelectionState(shape, HIGHLIGHT_PROPERTY, SELECTION_SELECTED);
				}
			}
		});
	}
	
	public final void unhighlight(Selector g)
	{
		final BoxplotComponentImpl self = this; // make sure we have a correct reference in anonymous classes
		
		g.each(new CallbackFunction<SceneNode>()
		{
			@Override
			public void run(final SceneNode node, final Object data, final int j, final int k) 
			{
				SceneNode shape = self.logicalShape(node);
				// Removes the highlight only where one is set, restoring the base style.
				if (shape != null && shape.getProperty(HIGHLIGHT_PROPERTY) != null) 
				{
					self.updateSelectionState(shape, HIGHLIGHT_PROPERTY, null);
				}
			}
		});
	}
	
	/**
	 * Toggles selection of invoking shapes and marks all shapes without a selection state as unselected.
	 */
	public final void toggleSelect(Selector g)
	{
		final BoxplotComponentImpl self = this; // make sure we have a correct reference in anonymous classes
		g.each(new CallbackFunction<SceneNode>()
		{
			@Override
			public void run(final SceneNode node, final Object data, final int j, final int k) 
			{
				SceneNode shape = self.logicalShape(node);
				if (shape != null)
				{
					// A selected shape becomes "0" and any other state becomes "1", so a shape
					// with no state is selected on its first toggle.
					self.updateSelectionState(shape, SELECTION_PROPERTY, SELECTION_SELECTED.equals(shape.getProperty(SELECTION_PROPERTY)) ? SELECTION_UNSELECTED : SELECTION_SELECTED);
				}
			}
		});
		
		// mark shapes without a selection state as unselected
		Selector all = _context.node.selectAll(".boxplot-boxcontainer, .boxplot-point");
		// Scans every box and point under the context node, not only those in g. Once any shape is
		// selected, all the rest dim to unselected.
		all.each(new CallbackFunction<SceneNode>()
		{
			@Override
			public void run(final SceneNode target, final Object data, final int i, final int j) 
			{
				if (target.getProperty(SELECTION_PROPERTY) == null)
				{
					self.updateSelectionState(target, SELECTION_PROPERTY, SELECTION_UNSELECTED);
				}
			}
		});
	}
	
	public final void deselectAll(Selector g)
	{
		final BoxplotComponentImpl self = this;
		// The g argument is not used. Every boxplot shape under the context node loses its
		// selection state and returns to full opacity.
		Selector all = _context.node.selectAll(".boxplot-boxcontainer, .boxplot-point");
		all.each(new CallbackFunction<SceneNode>()
		{
			@Override
			public void run(final SceneNode target, final Object data, final int i, final int j)
			{
				if (target.getProperty(SELECTION_PROPERTY) != null)
				{
					self.updateSelectionState(target, SELECTION_PROPERTY, null);
				}
			}
		});
	}
	
	/**
	 * Returns the unit that selection acts on: a point returns itself, a child of a box container
	 * returns the container, and anything else returns null.
	 */
	final SceneNode logicalShape(SceneNode node)
	{		
		if (node == null)
		{
			return null;
		}
		else if (node.containsClass(BOXPLOT_POINT))
		{
			return node; // outlier point
		}
		else
		{
			SceneNode parent = node.getParentNode();
			
			if (parent != null && parent.containsClass(BOXPLOT_BOXCONTAINER))
			{
				return parent; // box/whisker container
			}
			else
			{
				return null; // node is not part of a boxplot
			}
		}
	}
	
	/**
	 * A container stores the value itself and then recurses into each element-shape child, which
	 * stores it and is restyled. The container itself is never styled.
	 */
	final void updateSelectionState(SceneNode node, String property, String value)
	{
		final BoxplotComponentImpl self = this; // make sure we have a correct reference in anonymous classes
		final String _property = property;
		final String _value = value;

		node.setProperty(_property, _value);
		
		if (node.containsClass("boxplot-boxcontainer"))
		{
			// apply to children
			Rave.select(node).selectAll(".element-shape").each(new CallbackFunction<SceneNode>()
			{
				@Override
				public void run(final SceneNode child, final Object data, final int i, final int j)
				{
					self.updateSelectionState(child, _property, _value);
				}
			});
		}
		else
		{
			// apply to single shape
			applyShapeStyles((Selection<?>) Rave.select(node));
		}
	}

	/**
	 * Styles are computed per node at call time from its properties, so calling this again after a
	 * property change is enough to redraw.
	 */
	final void applyShapeStyles(Selection<?> s)
	{
		final BoxplotComponentImpl self = this; // make sure we have a correct reference in anonymous classes
		
		s.style("fill", new ValueFunction<SceneNode,Object>()
		{
			@Override
			@SwiftMethodOverload(skipParameters={1})
			public Object getValue(SceneNode node, Object data, int index, int groupIndex) 
			{
				return self.shapeFill(node);
			}
		}).
		style("stroke", new ValueFunction<SceneNode,Object>()
		{
			@Override
			@SwiftMethodOverload(skipParameters={1})
			public Object getValue(SceneNode node, Object data, int index, int groupIndex) 
			{
				return self.shapeStroke(node);
			}
		}).
		style("stroke-width", new ValueFunction<SceneNode,Object>()
		{
			@Override
			@SwiftMethodOverload(skipParameters={1})
			public Object getValue(SceneNode node, Object data, int index, int groupIndex) 
			{
				return self.shapeStrokeWidth(node);
			}
		}).
		style("opacity", new ValueFunction<SceneNode,Object>()
		{
			@Override
			@SwiftMethodOverload(skipParameters={1})
			public Object getValue(SceneNode node, Object data, int index, int groupIndex) 
			{
				return self.shapeOpacity(node);
			}
		});
	}	

	/**
	 * Only the box and extreme points, the shapes drawn with a fill by default, brighten when they
	 * are highlighted or selected.
	 */
	final Object shapeFill(SceneNode node)
	{
		Object fill = node.getProperty(ORIGINAL_FILL);
		
		if ((node.getProperty(HIGHLIGHT_PROPERTY)  != null || SELECTION_SELECTED.equals(node.getProperty(SELECTION_PROPERTY))) && 
			(node.containsClass(BOXPLOT_BOX) || node.containsClass(BOXPLOT_EXTREME_POINT)))
		{
			fill = Rave.rgb(fill).brighter(0.2).toString();
		}
		
		return fill;
	}

	
	/**
	 * The box, whiskers and points darken their stroke when highlighted or selected; the median
	 * and mean keep their base stroke.
	 */
	final Object shapeStroke(SceneNode node)
	{	
		Object stroke = node.getProperty(ORIGINAL_STROKE);
		
		if ((node.getProperty(HIGHLIGHT_PROPERTY)  != null || SELECTION_SELECTED.equals(node.getProperty(SELECTION_PROPERTY))) && 
			(node.containsClass(BOXPLOT_BOX) || node.containsClass(BOXPLOT_WHISKER) || node.containsClass(BOXPLOT_POINT)))
		{
			stroke = Rave.rgb(stroke).darker(0.3).toString();
		}
		
		return stroke;
	}
	
	
	final Object shapeStrokeWidth(SceneNode node)
	{
		// Highlighted or selected boxes, whiskers and points draw a fixed 2px stroke, and other
		// shapes keep their configured width.
		Object strokeWidth = (node.getProperty(HIGHLIGHT_PROPERTY) != null || SELECTION_SELECTED.equals(node.getProperty(SELECTION_PROPERTY))) &&
								(node.containsClass(BOXPLOT_BOX) || node.containsClass(BOXPLOT_WHISKER) || node.containsClass(BOXPLOT_POINT)) ? "2px" : node.getProperty(ORIGINAL_STROKEWIDTH);
		
		return strokeWidth;
	}		
	
	
	final Object shapeOpacity(SceneNode node)
	{
		// Only an explicit "0" dims to 0.3. A selected shape or one with no state uses the stored
		// opacity, which the style setters reset to null.
		Object fillopacity = SELECTION_UNSELECTED.equals(node.getProperty(SELECTION_PROPERTY)) ? 0.3 : node.getProperty(ORIGINAL_OPACITY);
		
		return fillopacity;
	}


}
