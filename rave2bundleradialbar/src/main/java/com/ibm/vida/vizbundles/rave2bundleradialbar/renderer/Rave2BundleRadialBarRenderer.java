/*
 * Drives a radial bar chart through a Rave bundle. _init captures host properties and palettes and
 * fixes the base bundle settings. setData maps the first data set's categories, color, values and
 * maxValue slots onto the bundle's "data" slots, and render turns dirty properties into bundle
 * properties before drawing. setData and render share the slot handles, the mapping flags and
 * _palettesInvalidated, which setData raises so the next render rebuilds the color palette. A
 * render with no data reports "no data" and stops, and after each draw every element shape gets a
 * fixed fill opacity.
 */
package com.ibm.vida.vizbundles.rave2bundleradialbar.renderer;

import com.ibm.vida.rave.bundles.components.IntervalDataUtilities;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.RenderCompleteCallback;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRaveBundleRenderingServiceBase;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleCustomFormatterTarget;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataModel;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataSlot;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSCapability;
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
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRSValue;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSDataItemType;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSContPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.CatEncoding;
import com.ibm.vipr.renderingservice.util.ContEncoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Rave2BundleRadialBarRenderer extends VidaRaveBundleRenderingServiceBase {

	// slot IDs
    private static final String CATEGORIES_SLOT = "categories";
    private static final String COLOR_SLOT = "color";
    private static final String VALUES_SLOT = "values";
    private static final String MAX_VALUE_SLOT = "maxValue";
    
    // capabilities
	private static final Capability CAPABILITY_CATSIZE = Capability.limit("categories", 500);
	private static final Capability CAPABILITY_COLORSIZE = Capability.limit("color", 200);
	private static final Capability CAPABILITY_DATASIZE = Capability.limit("data", 500);

	/**
	 * A chart whose width or height is at most 150 is classed Small; half of 150, which is 75.0,
	 * is also the minimal size reported to the base class.
	 */
	private static final int SMALL_VISUALIZATION_WIDTH = 150;
	private static final int SMALL_VISUALIZATION_HEIGHT = 150;
	/**
	 * Base 0.75em font that the user's valueLabels.font is merged with when the combined valueFont
	 * property is built.
	 */
	private static final Font DEFAULT_FONT = Font.create(null, Length.parse("0.75em"), null, null);

	/**
	 * Host properties captured in _init; _processProperties walks all of them on every render.
	 */
	private IRSProperties _properties;
	private IRSDataContext _dataContext;

	private Locale _locale;

	/**
	 * First data set from the latest non-null setData; while it is still null, _setPalette does
	 * nothing and getEncodings returns an empty list.
	 */
	private IRSDataSet _dataSet = null;
	private IRSSlot _categoriesSlot, _colorSlot, _valuesSlot;
	private IRSCatPaletteProperty _colorCatPalette;
	private IRSContPaletteProperty _colorContPalette;
	/**
	 * Raised by every non-null setData and cleared at the end of each _processProperties, so a
	 * palette is rebuilt once after new data and otherwise only when the active palette property
	 * is dirty.
	 */
	private boolean _palettesInvalidated;
	/**
	 * Mapping flags recorded by setData; both color flags stay false unless the color slot exists
	 * and is mapped.
	 */
	private boolean _hasCategories, _hasColor, _colorIsCategorical, _colorIsContinuous;
	/**
	 * Recomputed at the start of each render, before _processProperties reads it to choose the
	 * padding.
	 */
	private SizeCategory _sizeCategory;
	private Bounds _chartDimensions;
	
	/**
	 * Value functions built once from the slot IDs and shared by all instances; setData attaches
	 * them to bundle data slots.
	 */
	private static SingleValueFunction<Object,Object> createColorCaption = Rave2Common.createCaptionFn(COLOR_SLOT);
	private static SingleValueFunction<Object,Object> createMaxValue = Rave2Common.createValueFn(MAX_VALUE_SLOT);
	private static SingleValueFunction<Object,Object> createColorValue = Rave2Common.createValueFn(COLOR_SLOT);
	private static SingleValueFunction<Object,Object> createValue = Rave2Common.createValueFn(VALUES_SLOT);
	private static SingleValueFunction<Object,Object> createCategoriesIndex = Rave2Common.createIndexFn(CATEGORIES_SLOT);
	private static SingleValueFunction<Object,Object> createColorIndex = Rave2Common.createIndexFn(COLOR_SLOT);
	

	public Rave2BundleRadialBarRenderer() {
		
		super("rave-library-dial", null, Rave2BundleRadialBarRenderer.class.getSimpleName(), "rave2bundleradialbar.css");
		
	}

	@Override
	public IRSPropertyApi getPropertyApi() {
		
		return new Rave2BundleRadialBarPropertyApi();
		
	}

	@Override
	public void _init(IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources) {
		
		_properties = _params.getProperties();
        _dataContext = _params.getDataContext();
        _locale = _params.getLocale();
    	
        _colorCatPalette = _properties.getCatPalette("colors.color.cat");
    	_colorContPalette = _properties.getContPalette("colors.color.cont");
    	
    	// Only the effect duration comes from the host here; a dirty effect.duration or
    	// valueLabels.format property in a later render overwrites the duration or
    	// showAsPercentage.
    	raveBundle.setProperty("effect.duration", _properties.getNumber("effect.duration"));
    	raveBundle.setProperty("effect.name", "none");
    	raveBundle.setProperty("showAsPercentage", false);
    	raveBundle.setProperty("layout.padding", "0");
    	
        // disable undesired actions
        raveBundle.disableAction("highlight");
        raveBundle.disableAction("unhighlight");
        raveBundle.disableAction("toggleSelect");
        raveBundle.disableAction("deselectAll");
        
        // Initial size only; render reads it again before each draw.
        _chartDimensions = raveBundle.getSize();
	}
	
	@Override
	public void setProperty(String _key, Object _value) {
		
	}

	@Override
	public void setData(IRenderingServiceData _data) {

		// A null argument leaves the previous data set, mappings and flags untouched.
		if(_data == null) return;
		
		// new data always causes palettes to be re-created
		_palettesInvalidated = true;
		
		// Only the first data set is used; any others are ignored.
		_dataSet = _data.getDataSetAt(0);
		
		// get handles to all slots
		_categoriesSlot = _dataSet.getSlot(CATEGORIES_SLOT);
		_colorSlot = _dataSet.getSlot(COLOR_SLOT);
		_valuesSlot = _dataSet.getSlot(VALUES_SLOT);
		IRSSlot maxValueSlot = _dataSet.getSlot(MAX_VALUE_SLOT);
		boolean hasMaxValue = maxValueSlot.isMapped();
		
		// record what is mapped
		_hasCategories = _categoriesSlot.isMapped();
		// A missing or unmapped color slot turns off both color flags, which sends the mapping
		// below to the no-color branch.
		_hasColor = (_colorSlot != null && _colorSlot.isMapped());
		_colorIsCategorical = _hasColor && _colorSlot.getDataItem().getType() == RSDataItemType.Cat;
		_colorIsContinuous = _hasColor && _colorSlot.getDataItem().getType() == RSDataItemType.Cont;

		// initialize custom formatters used by this bundle
		raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.label, _getFormattedLabelValue());

		// source the data
		List<IRSDataPoint> data = _dataSet.getDataPoints();
		Rave2BundleDataModel dataModel = raveBundle.getDataModel();
		dataModel.setDataSlot("data","key","string",Rave2Common.createKeyFn(null));
		
		// mapping data for categories slot
		if (_hasCategories) {
			List<Object> domain = Rave2Common.createCatDomain(_categoriesSlot);
			dataModel.setDataSlot("data", "label", "string", createCategoriesIndex)
            	.setCategoricalDomain(domain);
        } else {
        	// Without categories, every bar gets an empty label.
        	dataModel.setDataSlot("data", "label", "string", Rave2Common.createStaticValueFn(""));
        }
        
		// mapping data for color slot
		if (_colorIsContinuous) {
			
			IRSContDomain contDomain = _colorSlot.getDataItem().asCont().getDomain();
			Rave2BundleDataSlot colorDataSlot = dataModel.setDataSlot("data","color","numeric",createColorValue);
			colorDataSlot.setDomain(contDomain);
			// Continuous color gets no legend formatter, and the data item's domain bounds the
			// numeric color value.
			raveBundle.removeCustomFormatter(Rave2BundleCustomFormatterTarget.legend);
			
		} else if(_colorIsCategorical) {
			
			List<Object> domain = Rave2Common.createCatDomain(_colorSlot);
			// Label is mapped a second time here, now from the color caption, after the categories
			// mapping above.
			dataModel.setDataSlot("data","label","string", createColorCaption);
			dataModel.setDataSlot("data","color","string", createColorIndex).setCategoricalDomain(domain);
			raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.legend, Rave2Common.createTupleFormatter(_colorSlot));
			
		} else {
			dataModel.clearDataSlot("data", "color");
			raveBundle.removeCustomFormatter(Rave2BundleCustomFormatterTarget.legend);
		}
		if(_valuesSlot.isMapped()) {
			dataModel.setDataSlot("data","value","numeric",createValue);
		}
		if(hasMaxValue) {
			dataModel.setDataSlot("data","maxValue","numeric",createMaxValue);
		} else {
			// without a max value slot, fall back to the maximum of the values domain
			if(_valuesSlot.isMapped()) {
				IRSContDataItem valuesDataItem = _valuesSlot.getDataItem().asCont();
				IRSContDomain valuesDomain = valuesDataItem.getDomain();
				// For example, values spanning 12 to 80 with no maxValue slot give every bar a
				// maxValue of 80.
				dataModel.setDataSlot("data","maxValue","numeric",Rave2Common.createStaticValueFn(valuesDomain.getMax()));
			} else {
				// With neither slot mapped, every bar's maxValue is 0.
				dataModel.setDataSlot("data","maxValue","numeric",Rave2Common.createStaticValueFn(0));
			}
		}

		// sort the data before setting (category order)
		if (_hasCategories) {
			sortData(data);
		}
		dataModel.setData("data", data);
	}
	
	/**
	 * Sorts in place by each point's index in the categories slot, ascending, so indices 2, 0, 1
	 * become 0, 1, 2. Points with equal indices keep their relative order because List.sort is
	 * stable. A mapped categories slot is required, which setData checks before calling.
	 */
	private void sortData(List<IRSDataPoint> data){
			
		data.sort((IRSDataPoint _dp1, IRSDataPoint _dp2) -> {
			
			int index1 = _dp1.get(_categoriesSlot).asCat().getIndex();
			int index2 = _dp2.get(_categoriesSlot).asCat().getIndex();

			return Integer.compare(index1, index2);
			
		});
		
	}

	/**
	 * Formatter for the value labels
	 * @return The CustomFormatter override used by this target
	 */
	private CustomFormatter _getFormattedLabelValue() {
		
		// label captions come from the original data point's values
		return new CustomFormatter() {

			@Override
			public String getValue(Object _context, Object _value, int _index, int _groupIndex, CustomFormatInfo _info,
					boolean _simplified) {

				// The context is cast to a scene node whose datum is expected to be interval data
				// wrapping the original data point.
				SceneNode sn = (SceneNode)_context;
				IntervalDataUtilities.IntervalData data = (IntervalDataUtilities.IntervalData)Rave.select(sn).datum();
				// Without a datum, the passed value is formatted with the values slot's label
				// format instead.
				if (null == data) {
					CustomFormatter valueFormatter = Rave2Common.createValueFormatter(_valuesSlot, RSFormatKind.Label);
					return valueFormatter.getValue(_context, _value, _index, _groupIndex, _info, _simplified);
				}
				IRSDataPoint dataPoint = (IRSDataPoint)data.originalData();
				// The caption comes from the data point's own values entry, not from _value, so
				// each label shows its point's formatted value.
				IRSValue x = (IRSValue) dataPoint.get(VALUES_SLOT);
				return x.getCaption(RSFormatKind.Label);
			}
		};
	}

	/**
	 * Called internally in render. Processes property changes and routes them to the correct underlying property
	 * in the RaveBundle, if need be.
	 */
	private void _processProperties() {
	
		// Font and color changes are only flagged inside the loop; after it, valueFont is built
		// once from both current values, even if only one was dirty.
		boolean valueLabelPropertyChanged = false;
		
		for(IRSValueProperty<?> property : _properties) {
		
			// get property data
			String name = property.getName();
			Object value = property.getValue();
	
			// act on the incoming property values
			if(property.isDirty()) {
			
				switch(name) {
					case "backgroundColor":
						raveBundle.setProperty("background.chart.color", value.toString());
						break;
					case "backgroundColor.elements":
						raveBundle.setProperty("background.elements.color", value.toString());
						break;
					case "effect.duration":
						raveBundle.setProperty("effect.duration", value);
						break;
					case "valueLabels.font":
						valueLabelPropertyChanged = true;
						break;
					case "valueLabels.color":
						valueLabelPropertyChanged = true;
						break;
					case "valueLabels.format":
						// The property API's parser turns "Percentage" into "Percent", so both
						// spellings select the percentage formatter here.
						boolean asPercent = "Percent".equals(value);
						Object o;
						if (asPercent) {
							CustomFormatter percentFormatter = Rave2Common.createPercentageFormatter(0, 0, _locale);
							o = percentFormatter;
						} else {
							// Before any setData the values slot is null, and the label formatter
							// is set to null.
							o = (_valuesSlot == null) ? null : Rave2Common.createValueFormatter(_valuesSlot, RSFormatKind.Label);
						}
						raveBundle.setProperty("showAsPercentage", asPercent);
						raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.label, (CustomFormatter)o);
						break;
					case "backRing.color":
						raveBundle.setProperty("backRingColor", value.toString());
						break;
					case "dial.border.color":
						raveBundle.setProperty("borderColor", value.toString());
						break;
					case "dial.border.width":
						raveBundle.setProperty("borderWidth", value);
						break;
					case "dial.padding":
						raveBundle.setProperty("dialPadding", value);
						break;
					case "dial.padding.color":
						raveBundle.setProperty("paddingColor", value.toString());
						break;
					case "dial.width":
						raveBundle.setProperty("dialWidth", value);
						break;
					case "dial.roundedEnds":
						raveBundle.setProperty("roundedEnds", value);
						break;
					case "dial.startAngle":
						raveBundle.setProperty("startAngle", value);
						break;
					case "dial.maxValue":
						raveBundle.setProperty("maxValue", value);
						break;
					case "center.background.radius":
						raveBundle.setProperty("centerBackgroundRadius", value);
						break;
					case "center.padding.radius":
						raveBundle.setProperty("centerPaddingRadius", value);
						break;
					case "center.color":
						raveBundle.setProperty("centerColor", value.toString());
						break;
					case "center.radius":
						raveBundle.setProperty("centerRadius", value);
						break;
					case "dial.minFontSize":
						raveBundle.setProperty("minFontSize", value);
						break;
					case "dial.propotionalwidths":
						raveBundle.setProperty("proportionalWidths", value);
						break;
				}
			}
		}

		// if there were property changes recently that require palette recreation
		if(_colorIsContinuous && (_palettesInvalidated || _colorContPalette.isDirty())) {
			_setPalette(_colorContPalette, PaletteType.Cont);
		} else if(!_colorIsContinuous && (_palettesInvalidated || _colorCatPalette.isDirty())) {
			_setPalette(_colorCatPalette, PaletteType.Cat);
		}
		
		// palettes are now up to date; clear the flag to prevent re-creation
		_palettesInvalidated = false;
		
		if (valueLabelPropertyChanged) {
			
			raveBundle.setProperty("valueFont", Rave2Common.composeFontStylePropertyString(
					Font.merge(DEFAULT_FONT, (Font)_properties.getFont("valueLabels.font").getValue()),
					((IRSColor)_properties.getColor("valueLabels.color").getValue())));
			
		}
		
		_optimizeVisualizationSize();
		
	}

	private void _optimizeVisualizationSize() {
		
		boolean optimizeSize = Boolean.valueOf(_properties.getBoolean("optimizeSize").getValue());
	
		// Only a Small chart with optimizeSize on drops the chart padding to zero; otherwise the
		// four visualization.padding values are copied over.
		if (optimizeSize && _sizeCategory == SizeCategory.Small) {
	
			raveBundle.setProperty("layout.chart.padding.left", "0");
			raveBundle.setProperty("layout.chart.padding.right", "0");
			raveBundle.setProperty("layout.chart.padding.top", "0");
			raveBundle.setProperty("layout.chart.padding.bottom", "0");
		} else {
			raveBundle.setProperty("layout.chart.padding.left", _properties.getString("visualization.padding.left").getValue());
			raveBundle.setProperty("layout.chart.padding.right", _properties.getString("visualization.padding.right").getValue());
			raveBundle.setProperty("layout.chart.padding.top", _properties.getString("visualization.padding.top").getValue());
			raveBundle.setProperty("layout.chart.padding.bottom", _properties.getString("visualization.padding.bottom").getValue());
		}
		
		// For example, a small chart gets the class "Rave2BundleRadialBarRenderer Small".
		raveBundle.setAttribute("class", Rave2BundleRadialBarRenderer.class.getSimpleName() + " " + _sizeCategory);
		
	}

	/**
	 * Builds a named palette in the bundle from the data item of the palette's slot and selects it
	 * through color.palette. A categorical palette takes one color per tuple, in tuple order; a
	 * continuous one takes the aligned color stops. Nothing is set when there is no data set or
	 * the slot has no data item.
	 */
	private void _setPalette(IRSPaletteProperty _palette, PaletteType _paletteType) {
		
		if (_dataSet == null) return;
		List<IRSColor> colorValues= new ArrayList<>();
		IRSDataItem dataItem = _dataSet.getSlot(_palette.getSlot()).getDataItem();
		// Including the bundle's unique ID keeps palette names distinct between bundles.
		String paletteId = "vida.colorpalette.rave2bundleradialbar." + getUniqueBundleId();
		
		if (dataItem != null) {
			if (_paletteType == PaletteType.Cat) {
				IRSCatPaletteProperty palette = (IRSCatPaletteProperty) _palette;
				List<IRSTuple> tuples = dataItem.asCat().getTuples();
				for (IRSTuple tuple: tuples) {
					colorValues.add(palette.getColor(tuple));
				}
				raveBundle.createCatPalette(paletteId, colorValues);
			} else if (_paletteType == PaletteType.Cont) {
				IRSContPaletteProperty palette = (IRSContPaletteProperty) _palette;
				IRSContDataItem contDataItem = (IRSContDataItem) dataItem;
				List<IRSColorStop> stops = palette.getColorStops(contDataItem).getAligned();
				raveBundle.createContPalette(paletteId, stops);
			}
			raveBundle.setProperty("color.palette", paletteId);
		}
	}

	@Override
	public void render(IRSRenderInvalidation _invalidation, IRSRenderNotification _notification) {

		// The size is refreshed first because the size category derives from it, and
		// _processProperties applies padding by that category.
		_chartDimensions = raveBundle.getSize();
		_sizeCategory = _getSizeCategory();
		_processProperties();
				
		// Properties are processed before this check, so even a render without data clears the
		// palette flag and applies padding.
		if(!raveBundle.getDataModel().hasData()) {
		
			_notification.complete("no data", null);
			return;
		}

		// render the bundle
		raveBundle.render(_properties, _notification);
	}

	@Override
    protected void postProcessSceneTree(RenderCompleteCallback _notification) throws Exception {
		
        // Applied to every element shape once the scene is built, and before completion is
        // signalled.
        Rave.selectAll(".element-shape").style("fill-opacity", "0.9");
        
        _notification.renderComplete();
    }

	@Override
	public List<IRSEncoding> getEncodings() {
		
		List<IRSEncoding> encodings = new ArrayList<>();
		
		// The list is empty until data is set, or when color is unmapped; otherwise it holds one
		// color encoding matching the color type.
		if (_dataSet != null && _hasColor) {
			if (_colorIsContinuous) {
				encodings.add(ContEncoding.fromDataSlot(_colorSlot, COLOR_SLOT, 0, RSFormatKind.Label, null, _colorContPalette));
			} else {
				encodings.add(CatEncoding.fromDataSlot(_colorSlot, COLOR_SLOT, 0, RSFormatKind.Label, _colorCatPalette, _dataContext, null));
			}
		}
		
		return encodings;
	}

	@Override
	public List<IRSCapability> getCapabilities() {
		
		// Returns a fresh list on each call holding the three fixed limits: 500 categories, 200
		// colors and 500 data points.
		List<IRSCapability> capabilities = new ArrayList<IRSCapability>();
		
		capabilities.add(CAPABILITY_CATSIZE);
		capabilities.add(CAPABILITY_COLORSIZE);
		capabilities.add(CAPABILITY_DATASIZE);
		
		return capabilities;
	}

	@Override
	public IInteractivity getInteractivity() {
		
		return null;
		
	}

	private SizeCategory _getSizeCategory() {
		
		// Either dimension alone is enough: a 400 by 140 chart is Small, while 151 by 151 is
		// Medium.
		if(
				_chartDimensions.getWidth() <= SMALL_VISUALIZATION_WIDTH ||
				_chartDimensions.getHeight() <= SMALL_VISUALIZATION_HEIGHT) {
		
			return SizeCategory.Small;
			
		}
		
		return SizeCategory.Medium;
	}

	@Override
	protected double getMinimalVisualizationWidth() {
		
	    // Half the small threshold: 150 / 2d = 75.0.
	    return SMALL_VISUALIZATION_WIDTH / 2d;
	    
	}

	@Override
	protected double getMinimalVisualizationHeight() {
		
	    // Also yields 75.0.
	    return SMALL_VISUALIZATION_WIDTH / 2d;
	    
	}
}
