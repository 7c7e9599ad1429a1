/*
 * Draws a pie or donut chart by loading a rendering-service data set into a Rave library bundle.
 * setData binds the points of the first data set to the bundle's data model as key, numeric value
 * and categorical colour, and marks the palette stale. render applies changed properties, rebuilds
 * the palette when needed, chooses labels, font and padding from the current size, and then passes
 * control to the bundle. After the scene is drawn, postProcessSceneTree sets slice opacity and
 * updates marker decorations, whose entries getEncodings also returns. _init must run first,
 * because it captures the properties, palette, locale and host API that every later step reads.
 */
package com.ibm.vida.vizbundles.rave2bundlepie.renderer;

import com.ibm.vida.rave.bundles.data.SliceBundleDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.RenderCompleteCallback;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRaveBundleRenderingServiceBase;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleCustomFormatterTarget;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataModel;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.Rave2BundleFreeMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.FreeMarkerRenderer;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSDataContext;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.data.IRSCatDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSFormatter;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.CatEncoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class Rave2BundlePieRenderer extends VidaRaveBundleRenderingServiceBase
{
	/**
	 * Parsed from the "labels.format" enum property with valueOf, so the property's string values
	 * must match these constant names exactly, or valueOf throws.
	 */
	private enum LabelFormat
	{
		Item,
		Value,
		Both
	}

	private static final String CATEGORIES_SLOT = "categories";
	private static final String VALUES_SLOT = "values";
	/**
	 * Sets a limit of 2000 on the categories slot; getCapabilities reports it to the host.
	 */
	private static final Capability CAPABILITY_CATSIZE = Capability.limit(CATEGORIES_SLOT, 2000);
	/**
	 * Pixel thresholds used by _getSizeCategory.
	 */
	private static final int SMALL_VISUALIZATION_WIDTH = 150;
	private static final int SMALL_VISUALIZATION_HEIGHT = 150;
	private static final int LARGE_VISUALIZATION_WIDTH = 300;
	private static final int LARGE_VISUALIZATION_HEIGHT = 300;
	/**
	 * Base label fonts: the user's "labels.font" is merged over one of them, and the smaller one
	 * is used only when a small chart is optimized.
	 */
	private static final Font DEFAULT_FONT = Font.create(null, Length.parse("0.75em"), null, null);
	private static final Font DEFAULT_FONT_SMALL = Font.create(null, Length.parse("0.65em"), null, null);

	/**
	 * Resolves the padding string to pixels at scale 1.0 and enforces a floor of two pixels: "1px"
	 * becomes "2px", "5px" is returned unchanged, and a null pixel result also falls back to
	 * "2px".
	 */
	private static String ensureMinPadding(String _padding)
	{
		Double pix = Rave2Common.calculatePixelSize(_padding, 1.0);
		if (pix == null || pix < 2)
		{
			return "2px";
		}
		return _padding;
	}

	private IRSCatPaletteProperty _categoriesPalette;
	/**
	 * Set by setData, so the next render rebuilds the palette even when the palette property
	 * itself is unchanged, because the category tuples may differ.
	 */
	private boolean _palettesInvalidated;
	private IRSDataSet _dataSet;
	private IRSSlot _valuesSlot;
	private IRSProperties _properties;
	private IRSDataContext _dataContext;
	private Locale _locale;
	private MarkerDecorationsController _markerDecorations;
	private IRSHostAPI _hostApi;

	/**
	 * Bound to the bundle's "color" slot, whose categorical domain is the category list, so each
	 * slice's colour comes from its categories slot.
	 */
	private static SingleValueFunction<Object, Object> createCategoriesIndex = Rave2Common.createIndexFn(CATEGORIES_SLOT);
	/**
	 * Bound to the bundle's "value" slot; it reads the values slot of a data point and yields null
	 * for any other object.
	 */
	private static SingleValueFunction<Object, Object> getValue = new SingleValueFunction<Object, Object>()
	{
		public Object getValue(Object _data)
		{
			if (_data instanceof IRSDataPoint)
			{
				return Rave2Common.getValue((IRSDataPoint) _data, VALUES_SLOT);
			}
			return null;
		}
	};

	public Rave2BundlePieRenderer()
	{
		super("rave-library-pie", null, "Rave2BundlePieRenderer", null);
	}

	/**
	 * Stores the host-supplied context and then configures the bundle; the fields set here are
	 * dereferenced later without null checks.
	 */
	public void _init(IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources)
	{
		_properties = _params.getProperties();
		_categoriesPalette = _properties.getCatPalette("colors.categories");
		_palettesInvalidated = false;
		_dataContext = _params.getDataContext();
		_locale = _params.getLocale();
		this._hostApi = _hostApi;
		// Outer layout padding is zeroed; the chart's own padding is set on every render in
		// _optimizeVisualizationSize.
		raveBundle.setProperty("layout.padding", "0");
		// Highlight and selection actions are turned off in the bundle.
		raveBundle.disableAction("highlight");
		raveBundle.disableAction("unhighlight");
		raveBundle.disableAction("toggleSelect");
		raveBundle.disableAction("deselectAll");
		// Replays the initial labels.visible value so the label properties that depend on it start
		// with a matching active state.
		setProperty("labels.visible", _properties.get("labels.visible").getValue());
		_initDecorations();
	}
	
	/**
	 * Builds the marker decoration controller. The supplier reads raveBundle each time it is
	 * called rather than capturing its current value.
	 */
	protected void _initDecorations()
	{
		final Rave2BundleFreeMarkerData decorationsData = new Rave2BundleFreeMarkerData(() -> raveBundle);
		final MarkerRenderersImpl markerRenderers = new MarkerRenderersImpl(new FreeMarkerRenderer(decorationsData));
		_markerDecorations = new MarkerDecorationsController(markerRenderers, _hostApi);
	}

	/**
	 * A null argument is ignored and the previous data stays in place; otherwise only the first
	 * data set is used.
	 */
	public void setData(IRenderingServiceData _data)
	{
		if (_data == null)
		{
			return;
		}
		_palettesInvalidated = true;
		_dataSet = _data.getDataSetAt(0);

		_valuesSlot = _dataSet.getSlot(VALUES_SLOT);
		IRSSlot categoriesSlot = _dataSet.getSlot(CATEGORIES_SLOT);

		// The categorical domain taken from the categories slot fixes which category each colour
		// index refers to.
		List<Object> domain = Rave2Common.createCatDomain(categoriesSlot);
		CustomFormatter tupleFormatter = Rave2Common.createTupleFormatter(categoriesSlot);

		Rave2BundleDataModel dataModel = raveBundle.getDataModel();
		dataModel.setDataSlot("data", "key", "string", Rave2Common.createKeyFn(null));
		dataModel.setDataSlot("data", "value", "numeric", getValue);
		dataModel.setDataSlot("data", "color", "string", createCategoriesIndex)
			.setCategoricalDomain(domain);
		// Points are supplied after the slot functions are declared, so each point is read through
		// key, value and color.
		dataModel.setData("data", _dataSet.getDataPoints());

		// Legend entries are captioned with the categories slot's tuple formatter.
		raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.legend, tupleFormatter);
	}

	/**
	 * Walks every property but acts only on dirty ones, mapping host property names onto bundle
	 * property names; the palette and size settings run after the loop.
	 */
	private void _processProperties()
	{
		Boolean requiresFormatterUpdate = false;
		for (IRSValueProperty<?> property : _properties)
		{
			if (property.isDirty())
			{
				Object value = property.getValue();
				switch (property.getName())
				{
					case "donut.hole.radius":
						// The host gives the hole size, while the bundle expects its complement: a
						// hole of 0.3 becomes donutRadius 0.7.
						raveBundle.setProperty("donutRadius", 1.0 - ((Number) value).doubleValue());
						break;
					case "labels.format":
					// Both label properties feed one formatter, so a change to either of them only
					// sets a flag, and the formatter is rebuilt once after the loop.
					case "label.percentage":
						requiresFormatterUpdate = true;
						break;
					case "backgroundColor":
						raveBundle.setProperty("background.chart.color", value.toString());
						break;
					case "backgroundColor.elements":
						raveBundle.setProperty("background.elements.color", value.toString());
						break;
					case "effect.duration":
						raveBundle.setProperty("effect.duration", value);
						break;
					case "label.shadow":
						raveBundle.setProperty("label.shadow", value);
						break;
					case "contrast.label.color":
						raveBundle.setProperty("contrast.label.color", value);
						break;
					case "border.width":
						raveBundle.setProperty("border.width", value);
						break;
					case "border.color":
						raveBundle.setProperty("border.color", value.toString());
						break;
					case "sort":
						raveBundle.setProperty("sort", value);
						break;
					default:
						break;
				}
			}
		}

		if (requiresFormatterUpdate)
		{
			_updateCustomFormatting();
		}

		if (_palettesInvalidated || _categoriesPalette.isDirty())
		{
			_updatePalette();
			_palettesInvalidated = false;
		}

		// Runs on every render, not only when something is dirty, because the chart size can
		// change between renders.
		_optimizeVisualizationSize();
	}
	
	/**
	 * Chooses the bundle's labelField from the format and the percentage flag, then installs a
	 * matching label formatter. Value falls into the default branch; for example, Both with
	 * percentage true gives "category and value as percentage".
	 */
	private void _updateCustomFormatting()
	{
		LabelFormat labelFormat = LabelFormat.valueOf((String) _properties.getEnum("labels.format").getValue());
		Boolean valueAsPercentage = (Boolean) _properties.getBoolean("label.percentage").getValue();
		String labelField;
		switch (labelFormat)
		{
			case Item:
				labelField = "category";
				break;
			case Both:
				labelField = valueAsPercentage ? "category and value as percentage" : "category and value";
				break;
			default:
				labelField = valueAsPercentage ? "value as percentage" : "value";
				break;
		}
		raveBundle.setProperty("labelField", labelField);
		raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.label, _getLabelFormatterFunction());
	}

	/**
	 * Each formatter casts the scene node's datum to a slice datum to reach the original data
	 * point, and reads label.percentage each time it is called rather than when it is created.
	 */
	private CustomFormatter _getLabelFormatterFunction()
	{
		LabelFormat labelFormat = LabelFormat.valueOf((String) _properties.getEnum("labels.format").getValue());
		switch(labelFormat)
		{
			case Item:
				return new CustomFormatter()
				{
					public String getValue(Object _context, Object _value, int _index, int _groupIndex, CustomFormatInfo _info, boolean simplified)
					{
						SliceBundleDatum datum = (SliceBundleDatum) Rave.select((SceneNode) _context).datum();
						IRSDataPoint dataPoint = (IRSDataPoint) datum.originalData();
						return dataPoint.get(CATEGORIES_SLOT).getCaption(RSFormatKind.Label);
					}
				};
			case Both:
				return new CustomFormatter()
				{
					public String getValue(Object _context, Object _value, int _index, int _groupIndex, CustomFormatInfo _info, boolean simplified)
					{
						SliceBundleDatum datum = (SliceBundleDatum) Rave.select((SceneNode) _context).datum();
						IRSDataPoint dataPoint = (IRSDataPoint) datum.originalData();
						// A new percentage formatter is built for every label, using the locale
						// captured in _init.
						IRSFormatter percentFormatter = Rave2Common.createPercentageFormatter(1, 1, _locale);
						String itemCaption = dataPoint.get(CATEGORIES_SLOT).getCaption(RSFormatKind.Label);
						String valueCaption = ((Boolean) _properties.getBoolean("label.percentage").getValue())
							? percentFormatter.format(_value)
							: dataPoint.get(VALUES_SLOT).getCaption(RSFormatKind.Label);
						// For example, an item caption "East" with a value caption "120" gives
						// "East | 120".
						return itemCaption + " | " + valueCaption;
					}
				};
			default:
				return new CustomFormatter()
				{
					public String getValue(Object _context, Object _value, int _index, int _groupIndex, CustomFormatInfo _info, boolean simplified)
					{
						SliceBundleDatum datum = (SliceBundleDatum) Rave.select((SceneNode) _context).datum();
						IRSDataPoint dataPoint = (IRSDataPoint) datum.originalData();
						IRSFormatter percentFormatter = Rave2Common.createPercentageFormatter(1, 1, _locale);
						String valueCaption = ((Boolean) _properties.getBoolean("label.percentage").getValue())
							? percentFormatter.format(_value)
							: dataPoint.get(VALUES_SLOT).getCaption(RSFormatKind.Label);
						return valueCaption;
					}
				};
		}
	}

	/**
	 * Produces one colour per category tuple, in tuple order, matching the domain order used for
	 * the color slot. The palette id includes the bundle's unique id, so separate charts do not
	 * share a palette.
	 */
	private void _updatePalette()
	{
		IRSSlot categoriesSlot = _dataSet.getSlot(CATEGORIES_SLOT);
		IRSCatDataItem dataItem = categoriesSlot.getDataItem().asCat();
		List<IRSTuple> tuples = dataItem.getTuples();
		List<IRSColor> colors = tuples.stream()
			.map(_categoriesPalette::getColor)
			.collect(Collectors.toList());
		String id = "vida.palette.rave2bundlepie." + getUniqueBundleId();
		raveBundle.createCatPalette(id, colors);
		raveBundle.setProperty("color.palette", id);
	}

	private void _optimizeVisualizationSize()
	{
		SizeCategory sizeCategory = _getSizeCategory();

		boolean showLabels = (Boolean) _properties.getBoolean("labels.visible").getValue();
		// When labels are hidden, the location is forced to "none" whatever labelLocation holds.
		String labelLocation = showLabels
			? (String) _properties.getEnum("labelLocation").getValue()
			: "none";

		Font defaultFont = DEFAULT_FONT;
		// When optimizeSize is on and the chart is small, labels are dropped, the smaller font is
		// used and padding is fixed at 2px; otherwise the user's padding is used with a 2px
		// minimum.
		if ((Boolean) _properties.getBoolean("optimizeSize").getValue() && sizeCategory == SizeCategory.Small)
		{
			labelLocation = "none";
			defaultFont = DEFAULT_FONT_SMALL;
			raveBundle.setProperty("layout.chart.padding.left", "2px");
			raveBundle.setProperty("layout.chart.padding.right", "2px");
			raveBundle.setProperty("layout.chart.padding.top", "2px");
			raveBundle.setProperty("layout.chart.padding.bottom", "2px");
		}
		else
		{
			raveBundle.setProperty("layout.chart.padding.left", ensureMinPadding((String) _properties.getString("visualization.padding.left").getValue()));
			raveBundle.setProperty("layout.chart.padding.right", ensureMinPadding((String) _properties.getString("visualization.padding.right").getValue()));
			raveBundle.setProperty("layout.chart.padding.top", ensureMinPadding((String) _properties.getString("visualization.padding.top").getValue()));
			raveBundle.setProperty("layout.chart.padding.bottom", ensureMinPadding((String) _properties.getString("visualization.padding.bottom").getValue()));
		}
		// The class attribute carries the size category, for example "Rave2BundlePieRenderer
		// Small".
		raveBundle.setAttribute("class", "Rave2BundlePieRenderer " + sizeCategory.name());

		raveBundle.setProperty("labelLocation", labelLocation);
		// User font settings are merged over the default font, and the result is combined with the
		// label colour into one style string.
		raveBundle.setProperty(
			"labelstyle.font", 
			Rave2Common.composeFontStylePropertyString(
				Font.merge(
					defaultFont, 
					(Font) _properties.getFont("labels.font").getValue()), 
				(IRSColor) _properties.getColor("labels.color").getValue()));
	}

	/**
	 * Small if either dimension is 150 or less; Large only if both are 300 or more; Medium
	 * otherwise. For example, 400x120 is Small, 200x400 is Medium and 300x300 is Large.
	 */
	private SizeCategory _getSizeCategory()
	{
		Bounds size = raveBundle.getSize();
		if (size.getWidth() <= SMALL_VISUALIZATION_WIDTH
         || size.getHeight() <= SMALL_VISUALIZATION_HEIGHT)
		{
			return SizeCategory.Small;
		}
		else if (size.getWidth() >= LARGE_VISUALIZATION_WIDTH
			&& size.getHeight() >= LARGE_VISUALIZATION_HEIGHT)
		{
			return SizeCategory.Large;
		}
		else
		{
			return SizeCategory.Medium;
		}
	}

	/**
	 * Only labels.visible is handled; it switches the active state of the three label-dependent
	 * properties. Any other name is ignored.
	 */
	public void setProperty(String _name, Object _value)
	{
		switch (_name)
		{
			case "labels.visible":
				_properties.get("contrast.label.color").setActive((Boolean) _value);
				_properties.get("label.shadow").setActive((Boolean) _value);
				_properties.get("labelLocation").setActive((Boolean) _value);
				break;
		}
	}

	/**
	 * Returns a new instance on every call.
	 */
	public IRSPropertyApi getPropertyApi()
	{
		return new Rave2PiePropertyApi();
	}

	/**
	 * Without data, the render completes at once with "no data", and property changes are not
	 * applied on that pass.
	 */
	public void render(IRSRenderInvalidation _invalidation, IRSRenderNotification _notify)
	{
		if (!raveBundle.getDataModel().hasData())
		{
			_notify.complete("no data", null);
			return;
		}
		_processProperties();
		raveBundle.render(_properties, _notify);
	}

	/**
	 * Returns an empty list until setData has run. The colour legend is added only when the
	 * categories slot is mapped, and the annotations legend only when markers produce entries.
	 */
	public List<IRSEncoding> getEncodings()
	{
		List<IRSEncoding> encodings = new ArrayList<>();

		if (_dataSet != null)
		{
			IRSSlot categoriesSlot = _dataSet.getSlot(CATEGORIES_SLOT);
			if (categoriesSlot.isMapped())
			{
				encodings.add(
					CatEncoding.fromDataSlot(
						categoriesSlot, 
						"color", 
						0, 
						RSFormatKind.Label,
						_categoriesPalette, 
						_dataContext, 
						null));
			}
			final List<IRSCatEncodingEntry> markerEntries = _markerDecorations.getEncodingEntries(_dataSet);
			if (!markerEntries.isEmpty())
			{
				final CatEncoding lineDecorationsEncoding = new CatEncoding(
					null /*encodingID*/, 
					"annotations" /*identifier*/ , 
					"Annotations" /*displayName*/ , 
					null /*divider*/ , 
					null /*categories*/ ,
					markerEntries );
				encodings.add(lineDecorationsEncoding);
			}
		}
		return encodings;
	}

	/**
	 * Sets fill opacity to 0.9 on elements matching ".element-shape", updates markers inside the
	 * "g.chart" group, and signals completion last; if the marker update throws, completion is not
	 * signalled here.
	 */
	@Override
	protected void postProcessSceneTree(RenderCompleteCallback _notification) throws Exception
	{
		Rave.selectAll(".element-shape").style("fill-opacity", "0.9");
		final Selector chart = raveBundle.getItemsByCssSelector("g.chart");
		_markerDecorations.update(chart, _dataSet);
		_notification.renderComplete();
	}

	/**
	 * Builds a new list on each call, holding only the category limit.
	 */
	public List<IRSCapability> getCapabilities()
	{
		List<IRSCapability> capabilities = new ArrayList<>();
		capabilities.add(CAPABILITY_CATSIZE);
		return capabilities;
	}

	public IInteractivity getInteractivity()
	{
		return null;
	}

	/**
	 * The minimum width and the minimum height are both 75.
	 */
	protected double getMinimalVisualizationWidth()
	{
		return 75.0;
	}

	protected double getMinimalVisualizationHeight()
	{
		return 75.0;
	}
}
