/*
 * Renders a bar or column chart by turning host rendering-service data and properties into
 * settings and a data model for a Rave bundle. The host calls _init once to read its parameters,
 * build the axis and palette property wrappers, set fixed bundle defaults and create the line and
 * marker decoration controllers. setData then reads the first data set, records which slots are
 * mapped, fills the bundle's "data" slots, and sets property activation and the value-axis domain.
 * render turns dirty properties into bundle settings and asks the bundle to draw.
 * postProcessSceneTree then adds decorations. The slot fields and flags set in setData are shared
 * by every later step, and _dataSet stays null until setData receives data.
 */
package com.ibm.vida.vizbundles.rave2bundlebar.renderer;

import com.ibm.vida.rave.bundles.components.IntervalDataUtilities;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.RenderCompleteCallback;
import com.ibm.vida.vizbundles.common.AxisRole;
import com.ibm.vida.vizbundles.common.CommonUtils;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.decoration.Decoration;
import com.ibm.vida.vizbundles.common.groupproperties.AxisProperty;
import com.ibm.vida.vizbundles.common.groupproperties.AxisScaleProperty;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRaveBundleRenderingServiceBase;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleCustomFormatterTarget;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataModel;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataSlot;
import com.ibm.vida.vizbundles.common.rendering.decorations.DataItemImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.IDataItem;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.BarDecorationsData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.BaseLineRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.DataMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.DataPointMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.FreeMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.PolyFitLineRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.TrendLineRenderer;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSColorStop;
import com.ibm.vipr.renderingservice.api.IRSDataContext;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.api.PaletteType;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRSValue;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSDataItemType;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.data.RSValueType;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSContPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.AggregationCapability;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.CatEncoding;
import com.ibm.vipr.renderingservice.util.CatEncodingEntry;
import com.ibm.vipr.renderingservice.util.ContEncoding;
import com.ibm.vipr.renderingservice.util.NegativeHandlingCapability;
import com.ibm.vipr.renderingservice.util.RSContDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Rave2BundleBarRenderer extends VidaRaveBundleRenderingServiceBase {
	/**
	 * Slot names in the host data set; the same strings are used when values are read from each
	 * data point.
	 */
	private static final String CATEGORIES_SLOT = "categories"; // NON-NLS-1$
	private static final String COLOR_SLOT = "color"; // NON-NLS-1$
	private static final String SIZE_SLOT = "values"; // NON-NLS-1$
	private static final String Y_START_SLOT = "yStart"; // NON-NLS-1$
	private static final String TARGET_SLOT = "target"; // NON-NLS-1$
	/**
	 * Size thresholds in pixels: _getSizeCategory compares with <= and >=, and
	 * _optimizeVisualizationSize uses a strict < for the small limits.
	 */
	private static final int SMALL_VISUALIZATION_WIDTH = 240;
	private static final int SMALL_VISUALIZATION_HEIGHT = 180;
	private static final int LARGE_VISUALIZATION_WIDTH = 400;
	private static final int LARGE_VISUALIZATION_HEIGHT = 300;
	
	/**
	 * Value-label font; the smaller variant replaces it when the small-chart layout is active.
	 */
	private static final Font DEFAULT_FONT = Font.create(null, Length.parse("0.75em"), null, null);
	private static final Font DEFAULT_FONT_SMALL = Font.create(null, Length.parse("0.65em"), null, null);
	/**
	 * Limits reported to the host in getCapabilities: up to 2000 categories, 200 colors and 200
	 * "data" items.
	 */
	private static final Capability CAPABILITY_CATSIZE = Capability.limit(CATEGORIES_SLOT, 2000);
	private static final Capability CAPABILITY_COLORSIZE = Capability.limit(COLOR_SLOT, 200);
	private static final Capability CAPABILITY_DATASIZE = Capability.limit("data", 200);
	/**
	 * Aggregation of the values slot by color with summing and separate negative handling. It is
	 * reported only while stacked, and it is also used as the key to get the stacked domain in
	 * _determineContinuousDataDomain.
	 */
	private static final Capability CAPABILITY_STACKED = Capability.aggregate(SIZE_SLOT,
			COLOR_SLOT, AggregationCapability.Sum,
			NegativeHandlingCapability.Separate);
	
	/**
	 * Recomputed from _chartDimensions at the start of every render.
	 */
	private SizeCategory _sizeCategory;
	
	private IRSDataContext _dataContext;
	private Locale _locale;
	/**
	 * Slot references and mapping flags are replaced on each setData call and read by the
	 * rendering, domain and encoding methods.
	 */
	private IRSSlot _categoriesSlot;
	private IRSSlot _colorSlot;
	private IRSSlot _sizeSlot;
	private IRSSlot _yStartSlot;
	private IRSSlot _targetSlot;
	private boolean _hasColor;
	private boolean _hasSize;
	private boolean _hasCategories;
	private boolean _hasYStart;
	private boolean _hasTarget;
	private boolean _colorIsCategorical;
	private boolean _colorIsContinuous;
	/**
	 * True when every category with a non-missing value appears only once while color is
	 * categorical; _updateDataHandling then picks "Stacked" instead of "Clustered".
	 */
	private boolean _singleItemSeries;
	private Bounds _chartDimensions;
	
	/**
	 * Stays null until the first setData; the palette, formatting, domain and axis-scale steps
	 * check it before using slots.
	 */
	private IRSDataSet _dataSet = null;
	private IRSCatPaletteProperty _colorCatPalette;
	private IRSContPaletteProperty _colorContPalette;
	private AxisScaleProperty _valueAxisScaleProperty = null;
	private IRSHostAPI _hostApi;
	private LineDecorationsController _lineDecorations;
	private MarkerDecorationsController _markerDecorations;
	private AxisProperty _itemAxisProperty;
	private AxisProperty _valueAxisProperty;
	
	public Rave2BundleBarRenderer() {
		super("rave-library-column", null, "Rave2BundleBarRenderer", "rave2bundlebar.css"); //$NON-NLS-1$
	}

	@Override
	public void _init(IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources) {
		
		// Locale and data context are kept for the percentage formatters and the categorical color
		// legend.
		_dataContext = _params.getDataContext();
		_locale = _params.getLocale();
		
		this._hostApi = _hostApi;

		// Both axis wrappers and the scale wrapper read their settings from _properties under the
		// given prefixes; setData later binds them to the categories and values slots.
		_itemAxisProperty = new AxisProperty("itemAxis", _properties); //$NON-NLS-1$
		_valueAxisProperty = new AxisProperty("valueAxis", _properties); //$NON-NLS-1$
		_valueAxisScaleProperty = new AxisScaleProperty("valueAxis", _properties); //$NON-NLS-1$
		
		_colorCatPalette = _properties.getCatPalette("colors.categories"); //$NON-NLS-1$
		_colorContPalette = _properties.getContPalette("colors.color"); //$NON-NLS-1$
		// Sends the starting label visibility through setProperty, so that the label-related
		// properties are activated to match before any data arrives.
		setProperty("valueLabels.visible", _properties.get("valueLabels.visible").getValue());
		
		// Initial zoom axis for vertical bars; _processProperties switches it to "y" when bars run
		// horizontally.
		raveBundle.setProperty("zoom", "x");
		raveBundle.setProperty("effect.duration", _properties.get("effect.duration").getValue());
		raveBundle.setProperty("effect.name", "none");
		
		// Starting value only; _adjustValueAxisScalePropertyState overwrites it from the scale
		// property.
		raveBundle.setProperty("axis.y.scale.nice", true);
		
		raveBundle.disableAction("highlight");
		raveBundle.disableAction("unhighlight");
		raveBundle.disableAction("toggleSelect");
		raveBundle.disableAction("zoom");
		raveBundle.disableAction("deselectAll");
		raveBundle.setProperty("layout.padding", "0");
		
		// Read here so that _chartDimensions is never null. render reads it again because the
		// bundle size can change.
		_chartDimensions = raveBundle.getSize();
		_initDecorations();
	}
	
	/**
	 * Builds the shared decoration data and the line and marker controllers that
	 * postProcessSceneTree and getEncodings use.
	 */
	protected void _initDecorations() {
		
		// The data set, bundle and properties are passed as suppliers, so renderers read the
		// current values when drawing; _dataSet is still null at this point. The plot area is the
		// bounding box of the ".background.elements" node.
		BarDecorationsData decorationsData = new BarDecorationsData(() -> _dataSet, () -> raveBundle, () -> _properties,
				() -> Rave.util.getBBox(raveBundle.getItemsByCssSelector(".background.elements").node()), DEFAULT_FONT);
		
		LineRenderersImpl lineRenderers = new LineRenderersImpl(new BaseLineRenderer(decorationsData),
				new TrendLineRenderer(decorationsData), new PolyFitLineRenderer(decorationsData));
		_lineDecorations = new LineDecorationsController(lineRenderers, _hostApi);
		
		// Base lines and trend lines are tied to the categories and values slots, which match the
		// "x" and "y" items built by createDecorationData.
		_lineDecorations.registerSlots(Decoration.baseLines, Arrays.asList(new String[] {"categories", "values"}));
		_lineDecorations.registerSlots(Decoration.trendLines, Arrays.asList(new String[] {"categories", "values"}));
		
		MarkerRenderersImpl markerRenderers = new MarkerRenderersImpl(new DataMarkerRenderer(decorationsData), 
				new FreeMarkerRenderer(decorationsData), new DataPointMarkerRenderer(decorationsData));
		_markerDecorations = new MarkerDecorationsController(markerRenderers, _hostApi);
	}

	@Override
	public void setProperty(String _key, Object _value) {
		
		boolean updateAxisScalePropertyState = false;
		switch (_key) {
		case "valueLabels.visible":
			Boolean value = (Boolean) _value;
			_properties.get("valueLabels.format").setActive(value);
			_properties.get("contrast.label.color").setActive(value);
			_properties.get("label.shadow").setActive(value);
			// Location only matters for labels that are shown and not stacked. "stacked" is read
			// through _getBooleanPropertyValue, so an inactive stacked property counts as false.
			_properties.get("valueLabels.location").setActive(((Boolean) _value) && !_getBooleanPropertyValue("stacked", Boolean.valueOf(false)));
			break;
		// Changing "stacked" toggles its percent option and the label location, then falls through
		// so that the axis scale is recomputed like the other scale keys.
		case "stacked": //$NON-NLS-1$
			_properties.get("stacked.percent").setActive((Boolean)_value); //$NON-NLS-1$
			_properties.get("valueLabels.location").setActive(_getBooleanPropertyValue("valueLabels.visible", false) && !(Boolean)_value); //$NON-NLS-1$

			// fall through
		case "stacked.percent":
		case "valueAxis.logarithmic":
		case "valueAxis.niceScaling":
		case "valueAxis.zeroOrigin":
		case "valueAxis.minValue":
		case "valueAxis.maxValue":
			updateAxisScalePropertyState = true;
			break;
		case "bar.direction.vertical": //$NON-NLS-1$
			// The item-axis label layout mode is active only for vertical bars.
			_properties.get("itemAxis.ticks.labels.layoutMode").setActive((Boolean)_value); //$NON-NLS-1$
			break;
		}
		
		if (updateAxisScalePropertyState) {
			_adjustValueAxisScalePropertyState();
		}
	}
	
	/**
	 * Pushes zero-origin, nice and log settings from the scale property into the bundle's y axis.
	 * Percentage mode follows "stacked.percent" so the scale wrapper can treat the axis as 0 to
	 * 100 percent.
	 */
	private void _adjustValueAxisScalePropertyState() {
		
		_valueAxisScaleProperty.setPercentageMode(_getBooleanPropertyValue("stacked.percent", false)); //$NON-NLS-1$
		
		// determine scale property containing axis scale properties
		if (_dataSet != null) {
			// The domain can be computed only once the values slot exists, so before setData the
			// bundle gets the wrapper's settings without a data-based adjustment.
			_valueAxisScaleProperty.adjustPropertyState(true, _determineContinuousDataDomain());
		}
		
		raveBundle.setProperty("axis.y.scale.includeZero", _valueAxisScaleProperty.zeroOrigin()); //$NON-NLS-1$
		raveBundle.setProperty("axis.y.scale.nice", _valueAxisScaleProperty.niceScale()); //$NON-NLS-1$
		raveBundle.setProperty("axis.y.scale.log", _valueAxisScaleProperty.logarithmic()); //$NON-NLS-1$
	}
	
	/**
	 * Returns _inactiveValue whenever the property is inactive, whatever its stored value. For
	 * example, "stacked" stored as true but deactivated because yStart is mapped reads as false
	 * here.
	 */
	private Boolean _getBooleanPropertyValue(String _key, Boolean _inactiveValue) {
		
		IRSValueProperty<Boolean> property = (IRSValueProperty<Boolean>) _properties.getBoolean(_key);
		return property.isActive() ? property.getValue() : _inactiveValue;
	}
	
	private Object _getPeekPropertyValue(String _key) {
		
		return _properties.get(_key).peekValue();
	}

	@Override
	public void setData(IRenderingServiceData _data) {
		if (_data == null) {
			return;
		}
		_dataSet = _data.getDataSetAt(0);
		
		_categoriesSlot = _dataSet.getSlot(CATEGORIES_SLOT);
		_colorSlot = _dataSet.getSlot(COLOR_SLOT);
		_sizeSlot = _dataSet.getSlot(SIZE_SLOT);
		_yStartSlot = _dataSet.getSlot(Y_START_SLOT);
		_targetSlot = _dataSet.getSlot(TARGET_SLOT);

		_hasCategories = _categoriesSlot.isMapped();
		_hasColor = _colorSlot.isMapped();
		_hasSize = _sizeSlot.isMapped();
		_hasYStart = _yStartSlot.isMapped();
		_hasTarget = _targetSlot.isMapped();
		
		// Both flags stay false when color is unmapped. In that case the color slot is cleared and
		// the categorical palette is still used.
		_colorIsCategorical = _hasColor && _colorSlot.getDataItem().getType() == RSDataItemType.Cat;
		_colorIsContinuous = _hasColor && _colorSlot.getDataItem().getType() == RSDataItemType.Cont;

		_itemAxisProperty.setSlot(_categoriesSlot);
		_valueAxisProperty.setSlot(_sizeSlot);
		
		// Check whether each category occurs at most once in the data
		List<IRSDataPoint> data = _dataSet.getDataPoints();
		boolean oneDataPointPerCategory = true;
		if (_hasCategories && _colorIsCategorical) {
			Set<IRSDatum> categorySet = new HashSet<>();
			for (int i = 0, len = data.size(); i < len && oneDataPointPerCategory; i++) {
				IRSDataPoint point = data.get(i);
				if (((IRSValue) point.get(SIZE_SLOT)).getValueType() != RSValueType.Missing) {
					IRSDatum category = point.get(CATEGORIES_SLOT);
					if (categorySet.contains(category)) {
						oneDataPointPerCategory = false;
					} else {
						categorySet.add(category);
					}
				}
			}
		}

		// Disable animation if there are lots of data points
		raveBundle.setProperty("effect.name", data.size() > 100 ? "none" : "transition");
		
		// data model
		Rave2BundleDataModel dataModel = raveBundle.getDataModel();
		
		// A key slot, so the bundle can match items across renders.
		dataModel.setDataSlot("data", "key", "string", Rave2Common.createKeyFn(null)); //$NON-NLS-1$  //$NON-NLS-2$
		
		// x  
		dataModel.setDataSlot("data", "x", "string", Rave2Common.createIndexFn(CATEGORIES_SLOT)) //$NON-NLS-1$  //$NON-NLS-2$ 
			.setCategoricalDomain(Rave2Common.createCatDomain(_categoriesSlot));
			
		// y-top			
		dataModel.setDataSlot("data", "y", "numeric", Rave2Common.createValueFn(SIZE_SLOT)); //$NON-NLS-1$  //$NON-NLS-2$

		// y-bottom
		if (_hasYStart) {
			// Mapped slots are set and unmapped ones are cleared, so a mapping from an earlier
			// setData does not stay in the model.
			dataModel.setDataSlot("data", "yStart", "numeric", Rave2Common.createValueFn(Y_START_SLOT)); //$NON-NLS-1$  //$NON-NLS-2$
		} else
		{
			dataModel.clearDataSlot("data", "yStart"); //$NON-NLS-1$ 
		}
		
		// target data slot
		if (_hasTarget) {
			dataModel.setDataSlot("data", "target", "numeric", Rave2Common.createValueFn(TARGET_SLOT)); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			dataModel.clearDataSlot("data", "target"); // NON-NLS-1$
		}
		
		// color
		if (_colorIsContinuous) {
			// Continuous color uses the numeric value and the data item's domain. Categorical
			// color uses the tuple index, and the legend formats entries from the color tuples.
			IRSContDataItem contDataItem = _colorSlot.getDataItem().asCont();
			dataModel.setDataSlot("data", "color", "numeric", Rave2Common.createValueFn(COLOR_SLOT)) //$NON-NLS-1$ //$NON-NLS-2$
				.setDomain(contDataItem.getDomain());
			
		} else if (_colorIsCategorical) {
			dataModel.setDataSlot("data", "color", "string", Rave2Common.createIndexFn(COLOR_SLOT)).setCategoricalDomain(Rave2Common.createCatDomain(_colorSlot)); // NON-NLS-1$, -2$, -3$
			raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.legend, Rave2Common.createTupleFormatter(_colorSlot)); //NON-NLS-1$
		} else {
			dataModel.clearDataSlot("data", "color"); // NON-NLS-1$
		}

		// property state
		_changePropertyState();
		// Check for special case where each category is only represented once in the data
		_singleItemSeries = _hasCategories && _colorIsCategorical && oneDataPointPerCategory;
		
		_adjustValueAxisScalePropertyState(); 

		// Domains are configured before the points are handed to the model on the last line.
		_applyDomains();

		dataModel.setData("data", _dataSet.getDataPoints()); //$NON-NLS-1$
	}
	
	/**
	 * Recomputes which properties apply to the current slot mapping and refreshes the axis scale
	 * and formatters.
	 */
	protected void _changePropertyState()
	{
		// Read before "stacked" is reactivated, so this value follows the active state "stacked"
		// had when the method began.
		Boolean isStacked = _getBooleanPropertyValue("stacked", false);
		
		// property state
		_properties.get("stacked").setActive(_colorIsCategorical && _hasSize && !_hasYStart && !_hasTarget);
		_properties.get("stacked.percent").setActive(isStacked);
		_properties.get("itemAxis.ticks.labels.visible").setActive(_categoriesSlot.isMapped());
		_properties.get("valueAxis.ticks.labels.visible").setActive(_sizeSlot.isMapped());
		_properties.get("target.marker.thickness").setActive(_hasTarget);
		_properties.get("target.marker.color").setActive(_hasTarget);
		_properties.get("valueLabels.location").setActive(!isStacked && _getBooleanPropertyValue("valueLabels.visible", false));
		_adjustValueAxisScalePropertyState(); 
		
		_updateCustomFormatting();
	}

	/**
	 * Sets the y slot domain from the combined continuous domain. In 100% stacked mode the domain
	 * is cleared and the bundle's own percentage scale is used. Nothing happens before data
	 * arrives or when the values slot is unmapped.
	 */
	protected void _applyDomains() {
		
		if (_dataSet == null) return;
		
		Rave2BundleDataModel dataModel = raveBundle.getDataModel();
		
		Rave2BundleDataSlot columnDataSlot = dataModel.getDataSlot("data", "y");
		if (columnDataSlot != null && _hasSize) 
		{
			if (_getBooleanPropertyValue("stacked.percent", false)) {
				columnDataSlot.clearDomain();
			} else {
				IRSContDomain domain = _determineContinuousDataDomain();
				columnDataSlot.setDomain(domain);
			}
		}
	}

	@Override
	public void render(IRSRenderInvalidation _invalidation, IRSRenderNotification _notification) {
		
		// Size is read on every render so that the size category and the small-chart layout follow
		// resizing.
		_chartDimensions = raveBundle.getSize();
		_sizeCategory = _getSizeCategory();

		_processProperties(_invalidation);
		
		// Draws only when data, size, properties or decorations changed; otherwise the
		// notification completes at once. An empty model completes with "no data".
		if (raveBundle.getDataModel().hasData()) {
			if (_invalidation.dataChanged() || _invalidation.sizeChanged() || _invalidation.propertiesChanged()
					|| _invalidation.decorationsChanged()) {
				raveBundle.render(_properties, _notification);
			} else {
				_notification.complete();
			}
		} else {
			_notification.complete("no data", null); //$NON-NLS-1$
		}
	}
	
	@Override
	protected void postProcessSceneTree(RenderCompleteCallback _notification) throws Exception
	{
		// Applies a fixed fill opacity to all element shapes after the bundle has drawn them.
		Rave.selectAll(".element-shape").style("fill-opacity", "0.9"); //$NON-NLS-1$  //$NON-NLS-2$
		
		// Decorations are drawn into the rendered "g.chart" group, so they must run after the
		// scene exists; renderComplete is signalled only after they are done.
		final Selector chart = raveBundle.getItemsByCssSelector("g.chart");
		_lineDecorations.update(chart, (IDataItem[]) createDecorationData());
		_markerDecorations.update(chart, _dataSet);
			
		_notification.renderComplete();
	}

	/**
	 * Small wins if either side is at or under its limit, and Large needs both sides at or over
	 * theirs. For example, 300x150 is Small, 500x200 is Medium and 400x300 is Large.
	 */
	protected SizeCategory _getSizeCategory() {
		if (_chartDimensions.getWidth() <= SMALL_VISUALIZATION_WIDTH || _chartDimensions.getHeight() <= SMALL_VISUALIZATION_HEIGHT) {
			return SizeCategory.Small;
		} else if (_chartDimensions.getWidth() >= LARGE_VISUALIZATION_WIDTH && _chartDimensions.getHeight() >= LARGE_VISUALIZATION_HEIGHT) {
			return SizeCategory.Large;
		} else {
			return SizeCategory.Medium;
		}
	}
	
	/**
	 * Starts from the values domain and widens it for stacking, yStart or target. Requires the
	 * values slot to hold a continuous data item.
	 */
	private IRSContDomain _determineContinuousDataDomain()
	{
		Rave2BundleDataModel dataModel = raveBundle.getDataModel();
		Rave2BundleDataSlot yStartDataSlot = dataModel.getDataSlot("data", "yStart");
		
		/* Determine the domain by combining the slot domains, depending on stacked or
		 * Y-start state. Rules are as follows:
		 * If the stacked state is active, combine with the stacked domain
		 * If non-stacked and yStart slot is bound, combine domain of values slot with
		 * domain of yStart slot
		 * If the target slot is bound, also include the target domain
		 */
		IRSContDomain domain = (IRSContDomain) _sizeSlot.getDataItem().asCont().getDomain(null);

		if (_getBooleanPropertyValue("stacked", false)) {
			// Stacked: the minimum is the lower of the two minimums, and the maximum comes from
			// the stacked sums. For example, values [-5,10] and stacked [-8,25] give [-8,25],
			// explicit if either is.
			IRSContDomain stackedDomain = _sizeSlot.getDataItem().asCont().getDomain(CAPABILITY_STACKED);
			domain = new RSContDomain(Math.min((domain).getMin(), (stackedDomain).getMin()), 
					(stackedDomain).getMax(), (domain).isExplicit() || (stackedDomain).isExplicit());
		} else if (yStartDataSlot != null) {
			
			IRSContDomain yStartDomain = _yStartSlot.getDataItem().asCont().getDomain(null);
			// Same explicitness means union, explicit only if both are. For example, values [2,10]
			// and yStart [0,6] give [0,10]. An explicit yStart replaces a non-explicit values
			// domain, and an explicit values domain with a non-explicit yStart is kept unchanged.
			if(((domain).isExplicit() && yStartDomain.isExplicit()) || (!(domain).isExplicit() && !yStartDomain.isExplicit())) {
				domain = new RSContDomain(Math.min((domain).getMin(), yStartDomain.getMin()), 
						Math.max((domain).getMax(), yStartDomain.getMax()), 
						(domain).isExplicit() && yStartDomain.isExplicit());
			} else if(!(domain).isExplicit() && yStartDomain.isExplicit()) {
				domain = yStartDomain;
			}
		}
		
		if (_hasTarget) {
			// The target range is merged into whichever domain was chosen above, and that domain's
			// explicit flag is kept. For example, [0,10] with target [0,12] gives [0,12].
			IRSContDomain targetDomain = _targetSlot.getDataItem().asCont().getDomain(null);
			domain = new RSContDomain(Math.min((domain).getMin(), targetDomain.getMin()),
					Math.max((domain).getMax(), targetDomain.getMax()), (domain).isExplicit());
		}
		return domain;
	}

	/**
	 * Translates dirty host properties into bundle settings, then updates data handling, palette,
	 * domain, target title and, on relevant invalidations, layout, axes and formatters.
	 */
	protected void _processProperties(IRSRenderInvalidation _invalidation) 
	{
		boolean affectsDomain = false;
		
		//basic properties
		
		for (IRSValueProperty<?> property : _properties) {
			String name = property.getName();
			Object value = property.getValue();
			// Only dirty properties are forwarded, so a property that has not changed since the
			// last render keeps its earlier bundle value.
			if (property.isDirty()) {
				switch (name) {
					case "bar.noPadding": //$NON-NLS-1$
						raveBundle.setProperty("column.customPadding", value); //$NON-NLS-1$
						// Any non-null custom padding sets relative padding to "0.0"; null
						// restores "0.1".
						raveBundle.setProperty("column.relativePadding", value != null ? "0.0" : "0.1"); //$NON-NLS-1$
						break;
					case "backgroundColor": //$NON-NLS-1$
						raveBundle.setProperty("background.chart.color", value.toString()); //$NON-NLS-1$
						break;
					case "backgroundColor.elements": //$NON-NLS-1$
						raveBundle.setProperty("background.elements.color", value.toString()); //$NON-NLS-1$
						break;
					// bundle properties
					case "stacked":
					case "stacked.percent":
						affectsDomain = true;
						break;
					case "bar.direction.vertical":
						affectsDomain = true;
						// Horizontal bars transpose the chart and zoom along y. The orientation
						// also changes the domain handling, so domains are reapplied afterwards.
						raveBundle.setProperty("transpose", !((Boolean) value).booleanValue());
						raveBundle.setProperty("zoom", ((Boolean) value).booleanValue() ? "x" : "y");
						break;
					case "valueLabels.format":
						// The host's "Percent" format maps to the bundle's "PercentOfCategory";
						// other formats are passed through unchanged.
						raveBundle.setProperty("column.label.type", "Percent".equals(value) ? "PercentOfCategory" : value);
						break;
					case "valueLabels.location":
						raveBundle.setProperty("column.label.location", value);
						break;
					case "valueLabels.orientation":
						raveBundle.setProperty("column.label.rotate90", value.equals("vertical"));
						break;
					case "contrast.label.color":
						raveBundle.setProperty("column.label.contrastColor", value);
						break;
					case "values.null.color":
						raveBundle.setProperty("color.null", value);
						break;
					case "column.border.width":
						raveBundle.setProperty("column.borderWidth", value);
						break;
					case "column.border.color":						
						raveBundle.setProperty("column.borderColor", value.toString()); //$NON-NLS-1$
						break;
					case "target.marker.thickness":
						raveBundle.setProperty("target.marker.thickness", value.toString());
						break;
					case "target.marker.color":						
						raveBundle.setProperty("target.marker.color", value.toString()); //$NON-NLS-1$
						break;
					case "label.shadow":
						raveBundle.setProperty("column.label.shadow", value);
						break;
					case "effect.duration":
						raveBundle.setProperty("effect.duration", value);
						break;
					case "effect.entry.bar.type":
						raveBundle.setProperty("effect.entry.bar.type", value);
						break;								
					case "effect.entry.bar.delay":
						raveBundle.setProperty("effect.entry.bar.delay", value);
						break;
					case "effect.entry.bar.stagger":
						raveBundle.setProperty("effect.entry.bar.stagger", value);
						break;
					case "effect.entry.bar.duration":
						raveBundle.setProperty("effect.entry.bar.duration", value);
						break;
						
				}
			}
		}
		
		// Data handling is recomputed on every pass, because it depends on flags from setData as
		// well as on the stacked properties.
		_updateDataHandling(); //$NON-NLS-1$
			
		// The continuous palette is rebuilt when color is continuous; otherwise the categorical
		// palette is rebuilt, including when color is unmapped. Either happens only on new data or
		// when that palette changed.
		if (_colorIsContinuous && (_invalidation.dataChanged() || _colorContPalette.isDirty())) {
			_setPalette(_colorContPalette, PaletteType.Cont); // NON-NLS-1$
		} else if (!_colorIsContinuous && (_invalidation.dataChanged() || _colorCatPalette.isDirty())) {
			_setPalette(_colorCatPalette, PaletteType.Cat); // NON-NLS-1$
		}

		if (affectsDomain) {
			_applyDomains();
		}
		
		// target marker
		String title = "";  //$NON-NLS-1$
		
		if(_hasTarget) {
			// The target marker is titled with the label caption of the target data item.
			title = _targetSlot.getDataItem().getCaption(RSFormatKind.Label);
			raveBundle.setProperty("target.marker.title", title); //$NON-NLS-1$
		}
	
		
		// Other properties
		if (_invalidation.dataChanged() || _invalidation.sizeChanged() || _invalidation.propertiesChanged()) {
			
			// Layout, axis mapping and formatters depend on size, data and properties, so they are
			// skipped when only decorations changed.
			_optimizeVisualizationSize();
			raveBundle.mapAxisScaleProperties(AxisRole.Y1, _valueAxisScaleProperty);
			raveBundle.mapAxisProperties(AxisRole.X1, _itemAxisProperty);
			raveBundle.mapAxisProperties(AxisRole.Y1, _valueAxisProperty);
			
			_updateCustomFormatting();
		}
	}
	
	/**
	 * Switches to a compact layout when size optimization is on and the chart is Small: no
	 * padding, smaller label font and no value labels.
	 */
	protected void _optimizeVisualizationSize()
	{
		// adjust labels and tick labels when small visualization size is detected
		
		boolean isSmallViz = (Boolean) _properties.getBoolean("optimizeSize").getValue() && _sizeCategory == SizeCategory.Small;
		// The strict < differs from the <= used for the Small category. For example, a 300x180
		// chart is Small, but isSmallHeight is false because 180 is not below 180.
		boolean isSmallHeight = isSmallViz ? _chartDimensions.getHeight() < SMALL_VISUALIZATION_HEIGHT : false;
		boolean isSmallWidth = isSmallViz ? _chartDimensions.getWidth() < SMALL_VISUALIZATION_WIDTH : false;
		
		_itemAxisProperty.setSmall(isSmallWidth, isSmallViz);
		_valueAxisProperty.setSmall(isSmallHeight, isSmallViz);
		_valueAxisScaleProperty.setSmall(isSmallHeight);
		
		boolean showValueLabels = (Boolean) _properties.getBoolean("valueLabels.visible").getValue();
		
		Font defaultFont = DEFAULT_FONT;
		
		if (isSmallViz) {
			// Value labels are hidden on small charts whatever the visibility property says.
			showValueLabels = false;
			defaultFont = DEFAULT_FONT_SMALL;
			raveBundle.setProperty("layout.chart.padding.left", "0");
			raveBundle.setProperty("layout.chart.padding.right", "0");
			raveBundle.setProperty("layout.chart.padding.top", "0");
			raveBundle.setProperty("layout.chart.padding.bottom", "0");
		} else {
			raveBundle.setProperty("layout.chart.padding.left", _properties.get("visualization.padding.left").getValue());
			raveBundle.setProperty("layout.chart.padding.right", _properties.get("visualization.padding.right").getValue());
			raveBundle.setProperty("layout.chart.padding.top", _properties.get("visualization.padding.top").getValue());
			raveBundle.setProperty("layout.chart.padding.bottom", _properties.get("visualization.padding.bottom").getValue());
		}
		
		// The size category name is added to the root class so that styles can depend on it.
		raveBundle.setAttribute("class", "Rave2BundleBarRenderer " + _sizeCategory);

		raveBundle.setProperty("column.label.display", showValueLabels); //$NON-NLS-1$
		raveBundle.setProperty("lineWithPoints.label.display", showValueLabels); //$NON-NLS-1$

		// The user's value-label font is merged over the default or small font and combined with
		// the label color. The same string is applied to column and line-point labels.
		String labelFont = Rave2Common.composeFontStylePropertyString(Font.merge(defaultFont, (Font) _properties.getFont("valueLabels.font").getValue()),
				(IRSColor) _properties.getColor("valueLabels.color").getValue());
		
		raveBundle.setProperty("column.label.font", labelFont); //$NON-NLS-1$
		raveBundle.setProperty("lineWithPoints.label.font", labelFont); //$NON-NLS-1$
	}
	
	/**
	 * Assigns formatters for the value axis, the category axis and the value labels according to
	 * bar orientation and percentage settings.
	 */
	protected void _updateCustomFormatting()
	{
		if (_dataSet == null) return;
		Rave2BundleCustomFormatterTarget valueAxis;
		Rave2BundleCustomFormatterTarget labelAxis;
		
		// An inactive orientation property reads as false, giving the horizontal layout with
		// values on the bottom axis.
		if (_getBooleanPropertyValue("bar.direction.vertical", false)) {
			valueAxis = Rave2BundleCustomFormatterTarget.left;
			labelAxis = Rave2BundleCustomFormatterTarget.bottom;
		} else {
			valueAxis = Rave2BundleCustomFormatterTarget.bottom;
			labelAxis = Rave2BundleCustomFormatterTarget.left;
		}
		
		// Percent stacking formats value ticks as percentages; otherwise tick formatting follows
		// the values data items and the log scale flag.
		if (_getBooleanPropertyValue("stacked.percent", false)) {
			raveBundle.setCustomFormatter(valueAxis, Rave2Common.createPercentageFormatter(0, 2, _locale));
		}
		else {
			raveBundle.setCustomFormatter(valueAxis, CommonUtils.tickFormat(_sizeSlot.getDataItems(), _valueAxisScaleProperty.logarithmic()));
		}
		raveBundle.setCustomFormatter(labelAxis, Rave2Common.createTupleFormatter(_categoriesSlot));
		
		// An inactive label format counts as "Value". Any other format uses the percentage label
		// formatter.
		String valueLabelFormat = _properties.getEnum("valueLabels.format").isActive() ? (String) _properties.getEnum("valueLabels.format").getValue() : "Value";

		if (!valueLabelFormat.equals("Value")) {
			raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.label, Rave2Common.createPercentageFormatter(1, 1, _locale));
		} else {
			raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.label, _getValueFormatter());
		}
	}
	
	/**
	 * Label formatter that shows the host's own caption for each bar's value.
	 */
	@SuppressWarnings("nls")
	private CustomFormatter _getValueFormatter()
	{
		return new CustomFormatter() {
			@Override
			public String getValue(Object _context, Object _value, int _index, int _groupIndex,
					CustomFormatInfo _info, boolean _simplified) {
		
				// The scene node's datum is the bundle's interval wrapper, and its original data
				// is the host data point, so the text comes from the values slot caption rather
				// than the drawn number.
				IntervalDataUtilities.IntervalData data = (IntervalDataUtilities.IntervalData) Rave.select((SceneNode)_context).datum();
				IRSDataPoint dataPoint = (IRSDataPoint)data.originalData();
				return ((IRSValue) dataPoint.get(SIZE_SLOT)).getCaption(RSFormatKind.Label);
			}
		};
	}

	/**
	 * Maps stacking state to the bundle's data-handling mode. Without categorical color it is
	 * always "None".
	 */
	protected void _updateDataHandling() {
		String dataHandling = "None"; //$NON-NLS-1$

		if (_colorIsCategorical) {
			// Categorical color: stacked gives "Stacked" or "Stacked100", one point per category
			// gives "Stacked" unless yStart or target is mapped, and everything else is
			// "Clustered".
			if (_getBooleanPropertyValue("stacked", false)) { //$NON-NLS-1$
				if (_getBooleanPropertyValue("stacked.percent", false)) { //$NON-NLS-1$
					dataHandling = "Stacked100"; //$NON-NLS-1$
				} else {
					dataHandling = "Stacked"; //$NON-NLS-1$
				}
			} else if (_singleItemSeries) {
				// a single item series is stacked unless yStart or target is mapped
				dataHandling = (_hasYStart || _hasTarget) ? "None" : "Stacked";
			} else {
				dataHandling = "Clustered"; //$NON-NLS-1$
			}
		}
		
		raveBundle.setProperty("data.handling", dataHandling); //$NON-NLS-1$
	}

	/**
	 * Builds a bundle palette from a host palette property and points the bundle's color setting
	 * at it. It returns early without data or when the property kind does not match the requested
	 * type.
	 */
	protected void _setPalette(IRSPaletteProperty _palette, PaletteType _paletteType) {
		List<IRSColor> colorValues = new ArrayList<>();
		
		if(_dataSet == null || ( _paletteType == PaletteType.Cat && _palette instanceof IRSContPaletteProperty) ||  
				( _paletteType == PaletteType.Cont && _palette instanceof IRSCatPaletteProperty)) {
			return;
		}
		IRSDataItem dataItem = _dataSet.getSlot(_palette.getSlot()).getDataItem();
		
		// The id includes this bundle's unique id, so each bundle instance gets its own id.
		String paletteId = "vida.colorpalette.rave2bundlebar." + this.getUniqueBundleId(); //$NON-NLS-1$

		if (_paletteType == PaletteType.Cat) {
			IRSCatPaletteProperty palette = (IRSCatPaletteProperty)_palette;

			// Without a color data item, a single null tuple yields a one-color palette;
			// getEncodings uses the same null-tuple color for the values entry.
			List<IRSTuple> tuples = Arrays.asList( (IRSTuple) null);
			
			if (dataItem != null) {
				tuples = dataItem.asCat().getTuples();
			}
			// One color per tuple, in tuple order, matching the index function used for the color
			// slot.
			for (IRSTuple tuple : tuples) {
				colorValues.add(palette.getColor(tuple));
			}
			
			raveBundle.createCatPalette(paletteId, colorValues);
		
		} else if (_paletteType == PaletteType.Cont) {
			
			IRSContPaletteProperty palette = (IRSContPaletteProperty) _palette;
			IRSContDataItem contDataItem = (IRSContDataItem) dataItem;
			if (contDataItem != null) {
				// Continuous stops are aligned to the color data item; without that item no
				// continuous palette is created.
				List<IRSColorStop> stops = palette.getColorStops(contDataItem).getAligned();
				raveBundle.createContPalette(paletteId, stops);
			}
		}
		raveBundle.setProperty("color.palette", paletteId); //$NON-NLS-1$
	}

	/**
	 * Create decoration data slot for decoration update
	 */
	private DataItemImpl[] createDecorationData() {

		// Two items for the line decorations: "x" pairs categories with values and "y" pairs
		// values with categories, matching the slots registered in _initDecorations.
		DataItemImpl[] decorationData = new DataItemImpl[2];
		
		// x and y slots used by the base and trend line decorations
		decorationData[0] = new DataItemImpl("x", _categoriesSlot, _sizeSlot); //$NON-NLS-1$
		decorationData[1] = new DataItemImpl("y", _sizeSlot, _categoriesSlot); //$NON-NLS-1$
		
		return decorationData;
	}
	
	@Override
	public IRSPropertyApi getPropertyApi() {
		// A new property API object is returned on every call.
		return new Rave2BarPropertyApi();
	}
	
	@Override
	public List<IRSEncoding> getEncodings() {
		List<IRSEncoding> encodings = new ArrayList<IRSEncoding>();
		
		// A continuous color slot gets a gradient legend; any other mapped color gets a
		// categorical legend.
		if (_hasColor) {
			if (_colorIsContinuous) {
				encodings.add(ContEncoding.fromDataSlot(_colorSlot, "color", 0, RSFormatKind.Label, null, _colorContPalette)); // NON-NLS-1$
			} else {
				encodings.add(CatEncoding.fromDataSlot(_colorSlot, "color", 0, RSFormatKind.Label, _colorCatPalette, _dataContext, null));
			}
		}
		
		if(_hasTarget) {
			ArrayList<IRSCatEncodingEntry> entries = new ArrayList<IRSCatEncodingEntry>();
			// Without color the bars have no legend of their own, so an entry for the values item
			// is added in the null-tuple palette color beside the target entry.
			if (!_hasColor) {
				IRSDataItem diSize = _sizeSlot.getDataItem(0);
                entries.add(new CatEncodingEntry(diSize.combineCaptions(RSFormatKind.Label),
                                _colorCatPalette.getColor(null), null, true, false, diSize));
			}
			IRSDataItem diTarget = _targetSlot.getDataItem(0);
            // The target entry uses the marker color property read through peekValue.
            entries.add(new CatEncodingEntry(diTarget.combineCaptions(RSFormatKind.Label),
                    (IRSColor)_properties.getColor("target.marker.color").peekValue(), null, true, false, diTarget)); // NON-NLS-1$
			encodings.add(new CatEncoding(null, "color", null, null, null, entries)); // NON-NLS-1$
		}
		
		List<IRSCatEncodingEntry> lineEntries = _lineDecorations.getEncodingEntries((IDataItem[]) createDecorationData());
		List<IRSCatEncodingEntry> markerEntries = _markerDecorations.getEncodingEntries(_dataSet);
		
		if (!lineEntries.isEmpty() || !markerEntries.isEmpty()) {

			// Marker entries are appended to the line entries, so both kinds appear under one
			// "annotations" legend.
			lineEntries.addAll(markerEntries);
			CatEncoding lineDecorationsEncoding = new CatEncoding(null, "annotations", "Annotations", null, null, lineEntries);
			encodings.add(lineDecorationsEncoding);
		}

		return encodings;
	}

	@Override
	public List<IRSCapability> getCapabilities() {
		List<IRSCapability> capabilities = new ArrayList<IRSCapability>();
		capabilities.add(CAPABILITY_CATSIZE);
		capabilities.add(CAPABILITY_COLORSIZE);
		capabilities.add(CAPABILITY_DATASIZE);

		// The aggregation capability is added only while the peeked "stacked" value is true, so
		// the host knows to provide stacked sums.
		if ((Boolean)_getPeekPropertyValue("stacked")) { // NON-NLS-1$
			capabilities.add(CAPABILITY_STACKED);
		}
		return capabilities;
	}

	@Override 
	public IInteractivity getInteractivity() {
		// No interactivity object is provided to the host.
		return null;
	}
}
