package com.ibm.vida.rave.bundles.views;

import com.ibm.vida.rave.bundles.components.AxesManager;
import com.ibm.vida.rave.bundles.components.BackgroundComponentImpl;
import com.ibm.vida.rave.bundles.components.ChartLayoutComponentImpl;
import com.ibm.vida.rave.bundles.components.ClipPathComponentImpl;
import com.ibm.vida.rave.bundles.components.LegendsManager;
import com.ibm.vida.rave.bundles.utilities.ColorUtil;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.context.RaveOperationalMode;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.palette.Palette;

/**
 * Base class for bundle views. setup() builds the shared components once, and preDraw() must run
 * at the start of every draw before the validation and layout helpers are used.
 */
public abstract class BundleView extends AbstractView
{
	protected BackgroundComponentImpl _backgroundComponent = null;
	protected ChartLayoutComponentImpl _layoutComponent = null;
	protected ClipPathComponentImpl _clip = null;
	protected AxesManager _axes = null;
	protected LegendsManager _legends = null;

	/**
	 * Each entry in this array represents a group that is created for the concrete view.
	 * It is filled in setup from getGroupStructure().
	 */
	private String[] _groupStructure = null;

	protected BundleView(BundleContext context)
	{
		super(context);
	}

	/**
	 * The group structure definition for a view.  <b><i>Note that the structure
	 * is always flat underneath the root  &lt;g&gt;.</i></b> This
	 * definition must be provided by each individual view implementation.
	 * 
	 * @return array of strings defining the groups to be created underneath the
	 *         root  &lt;g&gt;.
	 */
	protected abstract String[] getGroupStructure();
	
	/**
	 * The "chart" or "canvas" selector for this view.
	 * It is stored in the preDraw step and used by concrete views.
	 */
	protected Selector _chart = null;
	
	/**
	 * Data model used in validation.
	 * This is an optional cache that is only set if the validateDataModel method is called.
	 */
	protected DataModel dataModel = null;

	/**
	 * Zoom and pan parameters that can be set on the view and then reset via <code>resetZoom()</code>.
	 * These are null if zoom is not supported.
	 */
	protected double[] _zoomP = null;
	protected double[] _zoomS = null;
	
	/**
	 * Creates a percent format with the given number of decimals.
	 * Note that this is a format that falls back to a blank label instead of 0.00%.
	 * @param decimalsBasedOnThreshold the number of decimals in the .#% format
	 * @return the percent format
	 */
	public final static ValueFunction<Object,String> percentFormat(int decimalsBasedOnThreshold)
	{
		// For example, 2 decimals gives the format specifier ".2%".
		final String digits = "." + decimalsBasedOnThreshold + "%";
		final ValueFunction<Object,String> format = Rave.format.create(digits);
		final ValueFunction<Object,String> returnFormat = new ValueFunction<Object,String>()
		{
			@Override
			public String getValue(Object ctx, Object value, int ix, int gix)
			{
				// The value must be a non-null Double: other types fail the cast, and null fails
				// when unboxed for isNaN.
				final Double percent = (Double) value;
				// NaN yields a blank label rather than a formatted zero. The context and indices
				// are ignored and passed on as null, 0 and 0.
				return Double.isNaN(percent) ? "" : format.getValue(null, percent, 0, 0);
			}
		};
		return returnFormat;
	}
	

	@Override
	public void setup()
	{
		super.setup();
		
		_backgroundComponent = new BackgroundComponentImpl();
		_layoutComponent = new ChartLayoutComponentImpl();
		_layoutComponent.round(true);
		// The clip id is prefixed with the instance id, so each view instance gets its own clip
		// id.
		_clip = new ClipPathComponentImpl(context.instanceId() + "clipViewport");
		
		// When zoom is not supported, _zoomP and _zoomS stay null.
		if (isZoomSupported())
		{
			resetZoom();
		}
		
		// Legends are always created. validateDataModel() and prepareLayoutSizables() use _legends
		// without a null check.
		_legends = new LegendsManager(context, getLegendCount());
		
		// _axes stays null unless a view overrides isAxesManagerRequired().
		// prepareLayoutSizables() dereferences it whenever any axis flag is true.
		if (isAxesManagerRequired())
		{
			_axes = new AxesManager(context);
		}

		// The group structure is read once here. preDraw() reuses this array, so later changes in
		// getGroupStructure() are not seen.
		_groupStructure = getGroupStructure();
	}

	/**
	 * Called at the start of each draw.
	 * It cancels running transitions, creates the group structure
	 * defined at setup and stores the chart selector.
	 */
	protected final void preDraw(String chartId)
	{
		cancelTransitions(); // make sure transitions are canceled before new ones are set up
		// Groups are created on every draw, and this happens after transitions are interrupted.
		createGroupStructure(context.node, _groupStructure);
		// _chart is only valid after this call, and validateDataModel() relies on it.
		_chart = context.node.selectAll(chartId);
	}
	
	/**
	 * Resets any zoom transform parameters to the zoom not transformed state.
	 */
	protected void resetZoom()
	{
		// Offsets of zero and scales of one give the untransformed state. Each array holds four
		// entries.
		_zoomP = new double[]{0,0,0,0};
		_zoomS = new double[]{1,1,1,1};
	}
	
	/**
	 * Validates the dataModel and, if it is not valid, cleans up the given groups
	 * and hides the legends.
	 * 
	 * @param elementsToRemove - Error should remove the elements that are 
	 * part of the given groups from the chart element.
	 * @return true if the data is valid otherwise false
	 */
	protected final boolean validateDataModel(String... elementsToRemove)
	{
		// The field must be set before dataValid(), because the default implementation reads it.
		dataModel = context.dataModel();
		if (!dataValid())
		{
			for (String e : elementsToRemove)
			{
				// This removes the descendants of each matching group but keeps the group elements
				// themselves.
				_chart.selectAll(e).selectAll("*").remove();
			}
			// The legends are hidden and redrawn, so no legend from an earlier valid draw remains.
			_legends.visible(false).draw();
			
			return false;
		}
		return true;
	}
	
	/**
	 * Permits specialized validation on the data model.
	 * By default, the data model's own validation is used.
	 * 
	 * @return true if there is valid data otherwise false 
	 */
	protected boolean dataValid()
	{
		return dataModel.validate();
	}

	/**
	 * The number of legends used by the view.
	 * In case where more than one legend is required,
	 * the subclass should override this.
	 *  
	 * @return The number of legends, by default one
	 */
	protected int getLegendCount()
	{
		return 1;
	}

	/**
	 * Tells whether to create the AxesManager during setup.
	 * 
	 * @return boolean indicating whether AxesManager is required or not.
	 */
	protected boolean isAxesManagerRequired()
	{
		return false;
	}
	
	/**
	 * Tells whether a view's subclass supports zoom/pan functionality
	 * by directly changing it's internal zoom parameters.
	 * If supported, the zoom parameters are reset at setup.
	 * 
	 * @return boolean indicating whether zoom/pan is supported
	 */
	protected boolean isZoomSupported()
	{
		return true;
	}
	
	
	/**
	 * Returns the Property value for a context.
	 * 
	 * @param id PropertyId
	 * @return value for a property.
	 */
	protected final Object getProperty(String id)
	{
		return context.getPropertyValue(id);
	}

	/**
	 * Returns the default property value for a property.
	 * 
	 * @param id PropertyId
	 * @return default value for a property.
	 */
	protected final Object getPropertyDefault(String id)
	{
		return context.getPropertyDefault(id);
	}
	
	/**
	 * Gets the Boolean value of a property based on the property id
	 * @param id- the id whose value to be returned
	 * @return the boolean value of the property.
	 */
	protected final boolean getBooleanProperty(String id)
	{
		Object obj = getProperty(id);
		return ObjectConverter.toBoolean(obj);
	}
	
	/**
	 * Gets the Double value of a property based on the property id
	 * 
	 * @param id- the id whose value to be returned
	 * @return the double value of the property.
	 */
	protected final double getDoubleProperty(String id)
	{
		Object obj = getProperty(id);
		return ObjectConverter.toDouble(obj);
	}
	
	/**
	 * Gets the Integer value of a property based on the property id
	 * 
	 * @param id- the id whose value to be returned
	 * @return the int value of the property.
	 */
	protected final int getIntProperty(String id)
	{
		Object obj = getProperty(id);
		return ObjectConverter.toInt(obj);
	}
	
	/**
	 * Passes on the given property id to retreive the string value of that property.
	 * @param id - to be passed on to getProperty
	 * @return - the string value of a property based on the property id passed, null if the property value is null
	 */
	protected final String getStringProperty(String id)
	{
		Object obj = getProperty(id);
		// A null value is kept as null rather than converted.
		return obj == null ? null : ObjectConverter.toString(obj);
	}

	/**
	 * Passes on the given property id to retreive the string value of that property.
	 * @param id - to be passed on to getProperty
	 * @return - the string value of a property based on the property id passed, null if the property
	 * is null or empty.
	 */
	protected final String getStringPropertyEmptyAsNull(String id)
	{
		String s = getStringProperty(id);
		// An empty string is treated the same as a missing value.
		return s == null || s.length() == 0 ? null : s;
	}

	/**
	 * This method is to get the px size from css size.
	 * @param id - the name of css property 
	 * @return - Double number in px, 0 if it cannot be converted
	 */
	protected final Double getCSSSizeToPixelNumber(String id)
	{
		Double cssSize = CSSConverter.convertCSSSizeToPixelNumber(context.getPropertyValue(id), 100, 10);
		// A missing or unconvertible size becomes 0.0.
		return cssSize == null ? 0 : cssSize;
	}
	
	/**
	 * Gets the duration for the transition depending upon the operational mode.
	 * In operational mode 1, it is 0; otherwise this value
	 * is obtained from the property effect.duration, and is 0 if the
	 * effect is null or "none".
	 * 
	 * @return the duration for applying the transition.
	 */
	protected final int getEffectDuration(String effect)
	{
		// In this mode transitions are disabled, whatever effect.duration is set to.
		if (RaveOperationalMode.MODE == 1)
		{
			return 0;
		}
		
		int duration = getIntProperty("effect.duration");
		
		// Negative durations are clamped to 0. A null or "none" effect also gives 0.
		if (duration < 0 || effect == null || "none".equals(effect))
		{
			duration = 0;
		}
		
		return duration;
	}

	/**
	 * This function returns the top padding.
	 * 
	 * @return the layout.chart.padding.top property.
	 */
	protected final Object getTopPadding()
	{
		return getProperty("layout.chart.padding.top");
	}

	/**
	 * This function returns the left padding.
	 * 
	 * @return the layout.chart.padding.left property.
	 */
	protected final Object getLeftPadding()
	{
		return getProperty("layout.chart.padding.left");
	}

	/**
	 * This function returns the bottom padding.
	 * 
	 * @return the layout.chart.padding.bottom property.
	 */
	protected final Object getBottomPadding()
	{
		return getProperty("layout.chart.padding.bottom");
	}

	/**
	 * This function returns the right padding.
	 * 
	 * @return the layout.chart.padding.right property.
	 */
	protected final Object getRightPadding()
	{
		return getProperty("layout.chart.padding.right");
	}

	/**
	 * This function returns the padding for the whole Layout.
	 * 
	 * @return the layout.padding property.
	 */
	protected final Object getLayoutPadding()
	{
		return getProperty("layout.padding");
	}

	/**
	 * This function returns the gap between the legend and chart.
	 * 
	 * @return the layout.legendchart.gap property.
	 */
	protected final Object getLegendChartGap()
	{
		return getProperty("layout.legendchart.gap");
	}

	/**
	 * This function determines the alignment of legend second position.
	 * 
	 * @return the layout.legendchart.align property.
	 */
	protected final Boolean getLegendChartAlign()
	{
		// The boxed result is never null, so booleanValue() in prepareLayoutComponent() is always
		// safe to call.
		return getBooleanProperty("layout.legendchart.align");
	}

	/**
	 * This function returns the position of legend,
	 * on the left ,right, top and bottom.
	 * 
	 * @return the legend.position property.
	 */
	protected final String getLegendPosition()
	{
		return getStringProperty("legend.position");
	}

	/**
	 * This method gets the palette from color.palette.
	 * @return The palette which is queried from the palette manager. Returns 
	 * the default palette if palette is not found.
	 */
	protected Palette getPalette()
	{
		return getPalette("color.palette");
	}
	
	/**
	 * This method gets the palette corresponding to the propertyName.
	 * @param paletteID property name to get the palette.
	 * @return The palette which is queried from the palette manager. Returns 
	 * the default palette if palette is not found.
	 */
	protected Palette getPalette(String paletteID)
	{
		final String id = getStringProperty(paletteID);
		Palette colorPalette = Library.palettes.getPalette(id);
		// A null or unknown id falls back to the default palette.
		return colorPalette == null ? Library.palettes.getDefaultPalette() : colorPalette;
	}



	/**
	 * Used only in dynamic palette, in other cases, its callers
	 * should use getPalette(). Uses the color.palette and
	 * color.dynamicPalette.min/mid/max properties.
	 * 
	 * @return The palette built from the min, mid and max colors, or
	 * the palette from color.palette if one of them is unset.
	 */
	protected Palette getDynamicPalette()
	{
		Palette colorPalette = getDynamicPalette("color.palette", "color.dynamicPalette.min", "color.dynamicPalette.mid", "color.dynamicPalette.max");
		return colorPalette;
	}

	/**
	 * This function gets the dynamic properties 
	 * from the property bundle and creates an palette object from it.
	 * 
	 * Only the min, mid, and max colors are used. 
	 * 
	 * @param paletteID The paletteID to be queried from palette manager in case 
	 * min, mid, max colors are unavailable. 
	 * @param minId The property name for the min color.
	 * @param midId The property name for the mid color.
	 * @param maxId The property name for the max color.
	 * @return The palette built from the min, mid and max colors, or the
	 * palette from getPalette(paletteID) if one of them is unset.
	 */
	protected Palette getDynamicPalette(String paletteID, String minId, String midId, String maxId)
	{
		// All three colors must be set, otherwise the named palette is used. Empty strings count
		// as set here, because getStringProperty() does not map them to null.
		Palette colorPalette = null;
		final String min = getStringProperty(minId);
		if (min != null)
		{
			final String mid = getStringProperty(midId);
			if (mid != null)
			{
				final String max = getStringProperty(maxId);
				if (max != null)
				{
					// The colors are kept in min, mid, max order.
					ArrayEx<String> fills = new ArrayEx<String>(new String[]{min, mid, max});
					colorPalette = getFillPalette(fills);
				}
			}
		}
		// A null result from getFillPalette() also falls back to the named palette.
		return (colorPalette == null) ? getPalette(paletteID) : colorPalette;
	}
	
	/**
	 * The prepareLayoutComponent() method initialize the layout component
	 * with the size, legend and padding settings of the view.
	 */
	protected void prepareLayoutComponent()
	{
		// The overall rect starts at the origin and spans the full context size.
		_layoutComponent
		.setPreExecute(context.getPreExecute())
		.overall(new RectStruct(0, 0, context.size.w, context.size.h))
		.legendPosition(getLegendPosition())
		.padding(getLayoutPadding())
		.chartPadding(
				getTopPadding(),
				getLeftPadding(),
				getBottomPadding(),
				getRightPadding()
				)
		.legendChartGap(getLegendChartGap())
		.legendChartAlign(getLegendChartAlign().booleanValue());
	}

	/**
	 * The prepareLayoutSizables(ChartLayoutComponent) method resets size contributions
	 * for legendSize or axisSizables.
	 * 
	 */
	protected void prepareLayoutSizables(ChartLayoutComponentImpl layoutComponent, boolean useX2, boolean useY1, boolean useX1, boolean useY2, boolean useLegend)
	{
		// Existing sizables are cleared first, so repeated calls do not pile up axes.
		layoutComponent
		.removeAxisSizables();
		// Axis indices are X1 = 0, X2 = 1, Y1 = 2, Y2 = 3. They are added in the order X1, Y1, X2,
		// Y2.
		if (useX1)
		{
			layoutComponent
			.addAxisSizable(_axes.axisComponent(0));
		}
		if (useY1)
		{
			layoutComponent
			.addAxisSizable(_axes.axisComponent(2));
		}
		if (useX2)
		{
			layoutComponent
			.addAxisSizable(_axes.axisComponent(1));
		}
		if (useY2)
		{
			layoutComponent
			.addAxisSizable(_axes.axisComponent(3));
		}

		// A null legend size removes the legend's share of the layout.
		layoutComponent
		.legendSize(
				useLegend
				? _legends
						: null
				);
	}
	
	/**
	 * Sets the update type to the "update nothing" value (4).
	 */
	protected final void resetUpdate()
	{
		// 4 is the "update nothing" value that isUpdateNothing() checks.
		this.updateType = 4;
	}
	
	/**
	 * Tells whether the update type is the "update nothing" value (4).
	 * @return true if that update type is set.
	 */
	protected final boolean isUpdateNothing()
	{
		return this.updateType == 4;
	}

    /**
	 * @return Returns true if the legend is to be shown otherwise false
	 */
    protected boolean isShowLegend()
    {
        return getBooleanProperty("legend.display");
    }
	
	/**
	 * This method interrupts any running transitions
	 * on the nodes of the view.
	 *
	 */
	private final void cancelTransitions()
	{
		// This interrupts transitions on every descendant of the view's root node.
		context.node.selectAll("*").interrupt();
	}

	/**
	 * Helper method to set the rect for the canvas and the element area
	 * with the chart and element background colors.
	 * 
	 * Its use allows concrete implementation to decide how large the element area, which is not
	 * necessarily the same as the chart area, must be.
	 * 
	 * @param elementRect the rect of the element, differing from the canvas for concrete implementations
	 * and defining the area into which the data is drawn.
	 * @param duration of the transition
	 */
	protected final void setBackgroundProperties(RectStruct elementRect, int duration)
    {
        // One component serves both rects. It is first sized to the whole canvas with the chart
        // color.
        _backgroundComponent
        .setPreExecute(context.getPreExecute())
        .size(context.size)
        .backgroundColor(getStringProperty("background.chart.color"));
        
        context.node.selectAll("rect.background.chart")
        .transition()
        .duration(duration)
        .call(_backgroundComponent);
        
        // The same component is then reconfigured with the element rect and the element color for
        // the second rect.
        _backgroundComponent
        .setPreExecute(context.getPreExecute())
        .rect(elementRect)
        .backgroundColor(getStringProperty("background.elements.color"));
        context.node.selectAll("rect.background.elements")
        .transition()
        .duration(duration)
        .call(_backgroundComponent);
        
    }
    
	/**
	 * Returns the entry which would serve for dataLabel formatting and dataLabel string
	 * value retrieval.
	 * 
	 * @param dataSet
	 *            dataSet object used to retrieve entry to be used
	 * @param slotId1
	 *            1st dataSlot entry to be searched in given dataSet
	 * @param slotId2
	 *            2nd dataSlot entry to be searched in given dataSet
	 * @return DataSlotEntry If slotId1's entry is Null then only slotId2's entry is
	 *         returned other entry will be returned.
	 */
	protected DataSlotEntry getEntryForDataLabelFormatter(DataSet dataSet, String slotId1, String slotId2)
	{
		// The entry for slotId1 is preferred. The fallback entry for slotId2 may still be null.
		DataSlotEntry entry = dataSet.slot(slotId1).entry();
		return entry != null ? entry : dataSet.slot(slotId2).entry();
	}
	/**
	 * This method is responsible for making the 
	 * label style contrasting according to the back ground color set by the user.
	 * @param _contrast whether the label color should contrast with the background
	 * @param _labelFont the CSS font of the label
	 * @return the label style
	 */
	protected OMap<String, Object> getBackgroundConstrastLabelStyle(boolean _contrast, String _labelFont)
	{
		// Without contrast, the parsed font style is returned unchanged.
		return _contrast ? getLabelStyleContrastingWithBackground(_labelFont) : FontPropertyParser.parseCSSFont(_labelFont);
	}

	/**
	 * Parses the label font and sets its fill to a color contrasting
	 * with the element or chart background.
	 * 
	 * @param _labelFont the CSS font of the label
	 * @return the label style
	 */

	private OMap<String, Object> getLabelStyleContrastingWithBackground(String _labelFont)
	{
		OMap<String, Object> labelFontStyle = FontPropertyParser.parseCSSFont(_labelFont);
		// need to see if the label font style has a fill color
		// if it doesn't, then it might have a "color" color
		// if neither, then use black for the default label color
		Object defaultFillColor = null;
		// An explicit "fill" takes precedence over "color". If parsing gave no map, an empty one
		// is created so a fill can still be added.
		if (labelFontStyle != null)
		{
			defaultFillColor = labelFontStyle.get("fill");
			if (defaultFillColor == null)
				defaultFillColor = labelFontStyle.get("color");
		}
		else
		{
			labelFontStyle = new OMap<String, Object>();
		}
		if (defaultFillColor == null)
		{
			// Black is the last fallback for the label color.
			defaultFillColor = "#000000";
		}
		// Use element color if it is not transparent else use the chart color;
		// if that is transparent too, keep the default fill color.
		Object backgroundColor = getStringProperty("background.elements.color");
		RGB elementColorRGB = Rave.rgb(backgroundColor);
		// An alpha of 0 marks a transparent element background, so the chart background color is
		// tried instead.
		if (elementColorRGB.getA() == 0)
		{
			backgroundColor = getStringProperty("background.chart.color");
		}
		elementColorRGB = Rave.rgb(backgroundColor);
		// If the chart background is transparent as well, the default fill is used unchanged.
		// Otherwise a color contrasting with that background is chosen.
		labelFontStyle.put("fill", elementColorRGB.getA() == 0 ? defaultFillColor : ColorUtil.getContrastColor(backgroundColor, defaultFillColor));

		return labelFontStyle;
	}

}
