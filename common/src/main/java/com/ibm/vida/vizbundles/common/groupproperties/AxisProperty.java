package com.ibm.vida.vizbundles.common.groupproperties;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.data.IRSCatDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSFormatter;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.RSDataItemType;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSColorProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for axis-related visualization properties
 * It provides access to all axis properties and show/hide flags via property-named functions properly managing property active state
 * NOTE: Do not calculate unnecessary properties for lengthy visualization properties: check active state before calculating the properties
 */
public class AxisProperty {
	private final IRSValueProperty<Boolean> _showTitleProp;
	private final IRSValueProperty<Boolean> _showLineProp;
	private final IRSValueProperty<IRSColor> _lineColorProp;
	private final IRSValueProperty<String> _titleProp;
	private final IRSValueProperty<Font> _titleFontProp;
	private final IRSValueProperty<IRSColor> _titleColorProp;
	
	private final IRSValueProperty<Boolean> _showTicksProp;
	private final IRSColorProperty _tickColorProp;
	private final IRSValueProperty<Boolean> _showTickLabelsProp;
	private final IRSValueProperty<Font> _tickLabelFontProp;
	private final IRSValueProperty<String> _tickLabelModeProp;
	private final IRSValueProperty<Number> _tickLabelRotateAngle;
	private final IRSValueProperty<IRSColor> _tickLabelColorProp;
	
	private final IRSValueProperty<Number> _tickIntervalProp;
	
	private final IRSValueProperty<Boolean> _showGridLineProp;
	private final IRSValueProperty<IRSColor> _gridLineColor;
	private final IRSValueProperty<String> _gridLinePattern;
	
	private final IRSValueProperty<Boolean> _logarithmicProp;

	/**
	 * Both flags stay false until setSmall is called; they suppress parts of the axis regardless
	 * of property values.
	 */
	private boolean _smallAxisLength;
	private boolean _smallVizCategory;
	
	private IRSSlot _slot;
	private List<IRSTuple> _domainTuples;

	/**
	 * Only the size is set, so Font.merge keeps it where the property font leaves size unset and
	 * lets the property supply every other field.
	 */
	private static final Font DEFAULT_FONT = Font.create(null, Length.parse("0.75em"), null, null);
	private static final Font DEFAULT_FONT_SMALL = Font.create(null, Length.parse("0.65em"), null, null);

	/**
	 * Each key is the prefix plus a fixed suffix; prefix "x" reads "x.title.visible". Any lookup
	 * may come back null, and every read goes through getValue, which treats null as inactive.
	 */
	public AxisProperty(String _propBasePrefix, IRSProperties _properties) {
		_showTitleProp = _properties.getBoolean(_propBasePrefix + ".title.visible");
		_showLineProp = _properties.getBoolean(_propBasePrefix + ".line.visible");
		_lineColorProp = _properties.getColor(_propBasePrefix + ".line.color");
		_titleProp = _properties.getString(_propBasePrefix + ".title");
		_titleFontProp = _properties.getFont(_propBasePrefix + ".title.font");
		_titleColorProp = _properties.getColor(_propBasePrefix + ".title.color");
		
		_showTicksProp = _properties.getBoolean(_propBasePrefix + ".ticks.visible");
		_tickColorProp = _properties.getColor(_propBasePrefix + ".ticks.color");
		_showTickLabelsProp = _properties.getBoolean(_propBasePrefix + ".ticks.labels.visible");
		_tickLabelFontProp = _properties.getFont(_propBasePrefix + ".ticks.labels.font");
		_tickLabelColorProp = _properties.getColor(_propBasePrefix + ".ticks.labels.color");
		_tickLabelModeProp = _properties.getEnum(_propBasePrefix + ".ticks.labels.layoutMode");
		_tickLabelRotateAngle = _properties.getNumber(_propBasePrefix + ".ticks.labels.rotateAngle");
		
		_tickIntervalProp = _properties.getNumber(_propBasePrefix + ".tickInterval");
		
		_showGridLineProp = _properties.getBoolean(_propBasePrefix + ".gridLines.visible");
		_gridLineColor = _properties.getColor(_propBasePrefix + ".gridLines.color");
		_gridLinePattern = _properties.getString(_propBasePrefix + ".gridLines.dashPattern");
		
		_logarithmicProp = _properties.getBoolean(_propBasePrefix + ".logarithmic");

		_smallAxisLength = false;
		_smallVizCategory = false;
	}

	/**
	 * The slot must hold at least one data item, because item 0 is read without a check. Domain
	 * tuples are cached only when item 0 is categorical.
	 */
	public AxisProperty setSlot(IRSSlot _slot) {
		this._slot = _slot;
		
		List<IRSDataItem> dataItems = this._slot.getDataItems();
		if(dataItems.get(0).getType() == RSDataItemType.Cat){
			IRSCatDataItem catDataItem = (IRSCatDataItem)dataItems.get(0);
			this._domainTuples = catDataItem.getTuples();
		}
		
		return this;
	}

	public AxisProperty setSmall(boolean _smallAxisLength, boolean _smallVizCategory) {
		this._smallAxisLength = _smallAxisLength;
		this._smallVizCategory = _smallVizCategory;
		return this;
	}

	/**
	 * Retrieves the caption of the slot
	 * @return caption string
	 */
	private String slotCaption() {
		// An unmapped or absent slot gives an empty caption rather than null.
		if(_slot != null && _slot.isMapped()) {
			IRSDataItem dataItem = _slot.getDataItem(0);
			return dataItem.combineCaptions(RSFormatKind.Label);
		}
		return "";
	}

	/**
	 * Toggles active flag for all axis-related properties
	 * NOTE: Do not toggle if the property is undefined
	 * @param _flag Active flag boolean value
	 */
	private void toggleActiveFlag(boolean _flag) {
		// _tickLabelRotateAngle and _logarithmicProp are not in this list, so enableAll and
		// disableAll leave their active state unchanged.
		List<IRSValueProperty<?>> propArr = new ArrayList<IRSValueProperty<?>>();
		propArr.add(_showTitleProp); propArr.add(_showLineProp); propArr.add(_lineColorProp); 
		propArr.add(_titleProp); propArr.add(_titleFontProp); propArr.add(_titleColorProp);
		propArr.add(_showTicksProp); propArr.add(_tickColorProp); propArr.add(_showTickLabelsProp);
		propArr.add(_tickLabelFontProp); propArr.add(_tickLabelColorProp); propArr.add(_tickLabelModeProp);
		propArr.add(_tickIntervalProp); propArr.add(_showGridLineProp); propArr.add(_gridLineColor);
		propArr.add(_gridLinePattern);
		
		propArr.forEach((IRSValueProperty<?> _prop) -> {
			if(_prop != null) _prop.setActive(_flag);
		});
	}

	public void disableAll() {
		toggleActiveFlag(false);
	}

	public void enableAll() {
		toggleActiveFlag(true);
	}

	/**
	 * Returns whether the axis title should be visible or not
	 * @return true if the axis title should be displayed. If active flag is false, it returns false
	 */
	public boolean showTitle() {
		// A small visualization category hides the title even when the property says visible; a
		// small axis length does not.
		return !_smallVizCategory && getValue(_showTitleProp, false);
	}

	/**
	 * Returns whether the axis line should be visible or not
	 * @return true if the axis line should be displayed. If active flag is false, it returns false
	 */
	public boolean showLine() {
		// A small axis length hides the line, ticks and tick labels, but not the title or
		// gridlines.
		return !_smallAxisLength && getValue(_showLineProp, false);
	}

	/**
	 * Returns the axis line color in CSS expression
	 * @return axis line color
	 */
	public String lineColor() {
		IRSColor value = getValue(_lineColorProp, null);
		return Rave2Common.colorToString(value);
	}

	/**
	 * Returns the axis title. If title property is active and not empty, returns the property value. Otherwise, retrieves the caption from the slot.
	 * @return axis title
	 */
	public String title() {
		String title = getValue(_titleProp, null);
		// An inactive, unset or empty title all fall back to the slot caption.
		return (title == null || title.isEmpty()) ? slotCaption() : title;
	}

	/**
	 * Returns the axis title font style property
	 * Axis title font style property consists of title font and title text color
	 * @return axis title font style property as an object map. The title font will be applied after merging into the default title font
	 */
	public OMap<String, Object> titleFont() {
		Font titleFont = getValue(_titleFontProp, null);
		// The default size is 0.65em for a small axis and 0.75em otherwise; the property font
		// overrides any field it sets.
		Font defaultFont = _smallAxisLength ? DEFAULT_FONT_SMALL : DEFAULT_FONT;

		return Rave2Common.composeFontStyleProperty(Font.merge(defaultFont, titleFont), getValue(_titleColorProp, null));
	}

	/**
	 * Returns the axis title font style property
	 * Axis title font style property consists of title font and title text color
	 * @return axis title font as a CSS expression string. The title font will be applied after merging into the default title font
	 */
	public String titleFontCssString() {
		Font titleFont = getValue(_titleFontProp, null);
		Font defaultFont = _smallAxisLength ? DEFAULT_FONT_SMALL : DEFAULT_FONT;

		return Rave2Common.composeFontStylePropertyString(Font.merge(defaultFont, titleFont), getValue(_titleColorProp, null));
	}

	/**
	 * Returns whether the axis ticks (geometry) should be visible or not
	 * @return true if the axis ticks (geometry) should be displayed. If active flag is false, it returns false
	 */
	public boolean showTicks() {
		return !_smallAxisLength && getValue(_showTicksProp, false);
	}

	/**
	 * Returns the axis tick color in CSS expression
	 * @return axis tick color
	 */
	public String tickColor() {
		IRSColor tickColor = getValue(_tickColorProp, null);
		return Rave2Common.colorToString(tickColor);
	}

	public CustomFormatter tickFormat() {
		// With no slot there is nothing to format, and the caller gets null.
		if(_slot == null)
			return null;
		
		CustomFormatter tickFormatter = null;
		
		List<IRSDataItem> dataItems = _slot.getDataItems();
		// For continuous data the logarithmic formatter takes precedence. The label formatter of
		// item 0 is used only when the log formatter is null.
		if(dataItems.get(0).getType() == RSDataItemType.Cont) {
			tickFormatter = getTickLogFormatter();
			if(tickFormatter == null) {
				IRSContDataItem contDataItem = (IRSContDataItem)dataItems.get(0);
				IRSFormatter formatter = contDataItem.getFormatter(RSFormatKind.Label);

				tickFormatter = new CustomFormatter() {
					public String getValue(Object context, Object value, int index, int groupIndex, CustomFormatInfo info, boolean simplified) {
						return formatter.format(value);
					}
				};
			}
		}

		// If slot semantic is categorical
		if(dataItems.get(0).getType() == RSDataItemType.Cat) {
			// The tuples are copied into a local here, so a later setSlot does not change
			// formatters already handed out. Keys are compared as strings in a linear scan, and an
			// unmatched value gives an empty label.
			List<IRSTuple> domainTuples = _domainTuples;
			
			tickFormatter = new CustomFormatter() {
				public String getValue(Object context, Object value, int index, int groupIndex, CustomFormatInfo info, boolean simplified) {
					for(int i = 0; i < domainTuples.size(); i++) {
						IRSTuple tuple = domainTuples.get(i);
						if(value.toString().equals(tuple.getKey()))
							return tuple.getCaption(RSFormatKind.Label);
					}
					return "";
				}
			};
		}

		return tickFormatter;
	}

	private CustomFormatter getTickLogFormatter() {
		// Returns null when the logarithmic property is inactive or false, so tickFormat falls
		// back to the plain label formatter.
		if(!getValue(_logarithmicProp, false)) {
			return null;
		}

		List<IRSDataItem> dataItems = _slot.getDataItems();
		if(dataItems.get(0).getType() == RSDataItemType.Cont) {
			IRSContDataItem contDataItem = (IRSContDataItem)dataItems.get(0);
			IRSFormatter formatter = contDataItem.getFormatter(RSFormatKind.Label);
			return new CustomFormatter() {
				public String getValue(Object context, Object value, int index, int groupIndex, CustomFormatInfo info, boolean simplified) {
					// Only exact powers of ten are labelled. 100 gives log10 2.0, so it is shown;
					// 50 gives about 1.699, so it is blank. The sign is dropped, so -100 is shown
					// as well. Zero gives -Infinity, the remainder is NaN, and the label is blank.
					// The cast needs value to be a Double at runtime.
					if(Math.log10(Math.abs((double)value)) % 1 == 0)
						return formatter.format(value);
					else
						return "";
				}
			};
		}
		return null;
	}
	
	/**
	 * Returns the axis tick interval
	 * @return axis tick interval
	 */
	public Number tickInterval() {
		// An inactive or unset interval gives 0.
		return getValue(_tickIntervalProp, 0);
	}
	
	/**
	 * Returns whether the axis tick labels should be visible or not
	 * @return true if the axis tick labels should be displayed. If active flag is false, it returns false
	 */
	public boolean showTickLabels() {
		return !_smallAxisLength && getValue(_showTickLabelsProp, false);
	}

	/**
	 * Returns the axis tick label layout mode
	 * @return axis tick label layout mode name. If active flag is false, it returns "Horizontal"
	 */
	public String tickLabelMode() {
		return getValue(_tickLabelModeProp, "Horizontal");
	}
	
	/**
	 * Returns the rotate axis tick label angle
	 * @return rotate axis tick label angle. Default value is 45
	 */
	public Number tickLabelRotateAngle(){
		// An inactive or unset angle gives 45.0.
		return getValue(_tickLabelRotateAngle, 45.0);
	}

	/**
	 * Returns the axis tick label font
	 * @return axis tick label font style property as an object map. The tick label font will be applied after merging into the default font
	 */
	public OMap<String, Object> tickLabelFont() {
		Font tickLabelFont = getValue(_tickLabelFontProp, null);
		Font defaultFont = _smallAxisLength ? DEFAULT_FONT_SMALL : DEFAULT_FONT;
		
		return Rave2Common.composeFontStyleProperty(Font.merge(defaultFont, tickLabelFont), getValue(_tickLabelColorProp, null));
	}

	/**
	 * Returns the axis tick label font
	 * @return axis tick label font style property as a CSS expression string. The tick label font will be applied after merging into the default font
	 */
	public String tickLabelFontCssString() {
		Font tickLabelFont = getValue(_tickLabelFontProp, null);
		Font defaultFont = _smallAxisLength ? DEFAULT_FONT_SMALL : DEFAULT_FONT;

		return Rave2Common.composeFontStylePropertyString(Font.merge(defaultFont, tickLabelFont), getValue(_tickLabelColorProp, null));
	}

	/**
	 * Returns whether the axis gridlines should be visible or not
	 * @return true if the axis gridlines should be displayed. If active flag is false, it returns false
	 */
	public boolean showGridLines() {
		// Gridlines ignore both small flags and depend only on the property.
		return getValue(_showGridLineProp, false);
	}

	/**
	 * Returns the axis gridline color in CSS expression
	 * @return axis gridline color
	 */
	public String gridLineColor() {
		IRSColor gridLineColor = getValue(_gridLineColor, null);
		return Rave2Common.colorToString(gridLineColor);
	}
	
	/**
	 * Returns the axis pattern to draw gridlines
	 * @return axis gridline pattern. If active flag is false, it returns an empty string
	 */
	public String gridPattern(){
		return getValue(_gridLinePattern, "");
	}

	/**
	 * Returns the property value if active. Otherwise, returns the default value
	 * @param <T> Property value type
	 * @param _property Property to retrieve its value
	 * @param _default Default value
	 * @return property value if active. Otherwise, returns default value
	 */
	private <T> T getValue(IRSValueProperty<T> _property, T _default) {
		// A null property, an inactive property or a null value all yield the default, so callers
		// never have to check for null properties themselves.
		if(_property != null && _property.isActive()) {
			T value = _property.getValue();
			return (value != null) ? value : _default;
		}
		return _default;
	}
}
