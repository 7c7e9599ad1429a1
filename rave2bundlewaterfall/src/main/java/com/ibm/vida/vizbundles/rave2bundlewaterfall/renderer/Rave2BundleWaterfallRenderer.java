/*
 * Renders a waterfall chart by feeding the first data set's categories, subcategories and values
 * slots into a Rave bundle. setData caches the slots and calls refreshData, which rebuilds
 * subtotal settings, the categorical domain and a caption map keyed by joined unique names, binds
 * key, x and y accessor functions to the stacked data model, applies domains and installs axis
 * formatters that read those captions. setProperty re-runs refreshData, which only acts once a
 * data set exists and a dirty flag is set. render pushes dirty properties to the bundle and
 * redraws only when something was invalidated, and postProcessSceneTree then draws line and marker
 * decorations. _init must run before setData, because setData binds slots to the axis properties
 * that _init creates.
 */
package com.ibm.vida.vizbundles.rave2bundlewaterfall.renderer;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.RenderCompleteCallback;
import com.ibm.vida.vizbundles.common.AxisRole;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.decoration.Decoration;
import com.ibm.vida.vizbundles.common.groupproperties.AxisProperty;
import com.ibm.vida.vizbundles.common.groupproperties.AxisScaleProperty;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRaveBundleRenderingServiceBase;
import com.ibm.vida.vizbundles.common.rave2bundle.DataHandlingEnum;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleCustomFormatterTarget;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataModel;
import com.ibm.vida.vizbundles.common.rendering.decorations.DataItemImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.IDataItem;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.WaterfallDecorationsData;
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
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSNls;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataNode;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSItem;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSBooleanProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.property.LengthUnit;
import com.ibm.vipr.renderingservice.util.AggregationCapability;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.CatEncoding;
import com.ibm.vipr.renderingservice.util.CatEncodingEntry;
import com.ibm.vipr.renderingservice.util.NegativeHandlingCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Renderer for the Rave2BundleWaterfall rendering service.
 */

public class Rave2BundleWaterfallRenderer extends VidaRaveBundleRenderingServiceBase {

	/**
	 * Slot names used to look up slots in the data set, and reused in the capabilities and in the
	 * decoration slot registrations.
	 */
	private static final String CATEGORIES_SLOT = "categories";
	private static final String SUBCATEGORIES_SLOT = "subcategories";
	private static final String VALUES_SLOT = "values";

	/**
	 * Size thresholds for _getSizeCategory: a chart of 300x200 is neither at or below 240 wide or
	 * 180 high, nor at least 400x300, so it is Medium.
	 */
	private static final int SMALL_VISUALIZATION_WIDTH = 240;
	private static final int SMALL_VISUALIZATION_HEIGHT = 180;
	private static final int LARGE_VISUALIZATION_WIDTH = 400;
	private static final int LARGE_VISUALIZATION_HEIGHT = 300;

	/**
	 * Fonts that set only a size in em; they are the defaults that valueLabels.font is merged
	 * over, and DEFAULT_FONT is also handed to the decorations data.
	 */
	private static final Font DEFAULT_FONT = new Font(null, new Length(0.75, LengthUnit.Em), null, null);
	private static final Font DEFAULT_FONT_SMALL = new Font(null, new Length(0.65, LengthUnit.Em), null, null);

	/**
	 * Reported to the host through getCapabilities together with the accumulate capability.
	 */
	private static final Capability CAPABILITY_CATEGORICAL_LIMIT = Capability.limit(CATEGORIES_SLOT, 1000);
	/**
	 * The same capability object is passed to getDomain on the values slot, so the requested value
	 * domain matches the aggregation reported in getCapabilities.
	 */
	private static final Capability CAPABILITY_ACCUMULATE = Capability.aggregate(VALUES_SLOT, null,
			AggregationCapability.Accumulate, NegativeHandlingCapability.Aggregate);

	/**
	 * Set from getBounds in _init and replaced by getSize on every render; read by
	 * _getSizeCategory and _optimizeVisualizationSize.
	 */
	private Bounds _chartDimensions;
	/**
	 * Stays null until setData receives non-null data; refreshData, _applyDomains and getEncodings
	 * return early or skip their work while it is null.
	 */
	private IRSDataSet _dataSet;

	private IRSSlot _categoriesSlot;
	private boolean _hasCategories;
	private IRSSlot _subCategoriesSlot;
	private boolean _hasSubCategories;
	private IRSSlot _valuesSlot;
	private boolean _hasValues;

	/**
	 * Rebuilt on every refreshData; its bridge mode decides the subtotal levels, the short
	 * captions and whether the value domain is applied.
	 */
	private RaveSubTotalSettings _raveSubTotalSettings;

	private IRSNls nls;
	private SizeCategory _sizeCategory;
	/**
	 * Last transpose value pushed to the bundle, kept so formatters are reinstalled only when the
	 * value actually flips.
	 */
	private boolean _transpose;
	private AxisScaleProperty _valueAxisScaleProperty = null;
	private LineDecorationsController _lineDecorations;
	private MarkerDecorationsController _markerDecorations;
	private IRSHostAPI _hostApi;

	/**
	 * Maps a key of unique names joined with the multiplication sign to its display caption;
	 * replaced by a new map on each rebuild and read by the caption formatter.
	 */
	private Map<String, String> _captions;
	/**
	 * One list of unique names per category and subcategory pair, set as the categorical domain of
	 * the x slot.
	 */
	private List<Object> _catDomain;
	/**
	 * Dirty flag: set by setData and by the subcategory properties, cleared at the start of
	 * refreshData.
	 */
	private boolean _mustRefreshData;
	/**
	 * Filled alongside _captions, mapping each full key to its category tuple.
	 */
	private Map<String, IRSTuple> _tuplesMap;

	/**
	 * Created in _init over the shared properties and bound to the categories and values slots in
	 * setData.
	 */
	private AxisProperty _itemAxisProperty, _valueAxisProperty;

	public Rave2BundleWaterfallRenderer() {
		super("rave-library-waterfall", null, "Rave2BundleWaterfallRenderer", "rave2bundlewaterfall.css");
	}

	@Override
	public IRSPropertyApi getPropertyApi() {
		// A new property API object is built on each call.
		return new Rave2BundleWaterfallPropertyApi();
	}

	/**
	 * Reads NLS strings, wraps the shared properties in axis objects, then fixes bundle settings
	 * that stay constant: no legend, x zoom, zero effect duration and padding, and highlight,
	 * select and zoom actions disabled.
	 */
	@Override
	public void _init(IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources) {
		nls = _params.getNls();
		this._hostApi = _hostApi;
		this._itemAxisProperty = new AxisProperty("itemAxis", _properties);
		this._valueAxisProperty = new AxisProperty("valueAxis", _properties);
		this._valueAxisScaleProperty = new AxisScaleProperty("valueAxis", _properties);

		raveBundle.setProperty("legend.display", false);
		raveBundle.setProperty("zoom", "x");
		raveBundle.setProperty("effect.duration", 0);
		raveBundle.setProperty("layout.padding", "0");

		raveBundle.disableAction("highlight");
		raveBundle.disableAction("unhighlight");
		raveBundle.disableAction("toggleSelect");
		raveBundle.disableAction("zoom");

		// Initial size only; render replaces it with getSize before the size category is computed.
		_chartDimensions = raveBundle.getBounds();
		this._initDecorations();
	}

	/**
	 * Builds shared decorations data whose suppliers read this renderer's fields at call time, so
	 * renderers see the data set that setData assigns later rather than the null present during
	 * _init.
	 */
	@SuppressWarnings("unchecked")
	protected void _initDecorations() {
		WaterfallDecorationsData decorationsData = new WaterfallDecorationsData(() -> _dataSet,
				() -> this.raveBundle, () -> this._properties, () -> {
					// Decorations measure against the bounding box of the bundle's background
					// elements node, looked up afresh each time the supplier runs.
					return Rave.util.getBBox(raveBundle.getItemsByCssSelector(".background.elements").node());
				}, DEFAULT_FONT);

		LineRenderersImpl lineRenderers = new LineRenderersImpl(new BaseLineRenderer(decorationsData),
				new TrendLineRenderer(decorationsData), new PolyFitLineRenderer(decorationsData));
		_lineDecorations = new LineDecorationsController(lineRenderers, this._hostApi);
		// Base lines and trend lines are tied to the categories and values slots; marker
		// decorations get no slot registration here.
		_lineDecorations.registerSlots(Decoration.baseLines, Arrays.asList(CATEGORIES_SLOT, VALUES_SLOT));
		_lineDecorations.registerSlots(Decoration.trendLines, Arrays.asList(CATEGORIES_SLOT, VALUES_SLOT));

		MarkerRenderersImpl markerRenderers = new MarkerRenderersImpl(new DataMarkerRenderer(decorationsData),
				new FreeMarkerRenderer(decorationsData), new DataPointMarkerRenderer(decorationsData));
		_markerDecorations = new MarkerDecorationsController(markerRenderers, this._hostApi);
	}

	/**
	 * Every call ends in refreshData, which does nothing unless a data set exists and the dirty
	 * flag is set; axis minimum and maximum only update the scale property state, while the
	 * subcategory keys force a rebuild because captions and bridge settings depend on them.
	 */
	@Override
	public void setProperty(String _key, Object _value) {

		switch (_key) {
		case "valueAxis.minValue":
		case "valueAxis.maxValue":
			this._setValueAxisPropertyState();
			break;
		case "subcategory.totals":
		case "subcategory.values":
		case "subcategory.shortcaptions":
			this._mustRefreshData = true;
			break;
		}
		this.refreshData();
	}

	private void _setValueAxisPropertyState() {
		// Before setData the values slot is null, so adjustPropertyState receives a null domain.
		IRSContDomain domain = this._valuesSlot != null
				? this._valuesSlot.getDataItem().asCont().getDomain(CAPABILITY_ACCUMULATE)
				: null;
		this._valueAxisScaleProperty.adjustPropertyState(true, domain);
	}

	/**
	 * Sets the data. Note that this implementation supports only a single data set.
	 * If the renderingServiceData contains multiple data sets, only the first one
	 * will be used.
	 */
	@Override
	public void setData(IRenderingServiceData _data) {
		// Null data is ignored and the previously set data set stays in use.
		if (_data == null)
			return;

		_dataSet = _data.getDataSetAt(0);
		_categoriesSlot = _dataSet.getSlot(CATEGORIES_SLOT);
		_subCategoriesSlot = _dataSet.getSlot(SUBCATEGORIES_SLOT);
		_valuesSlot = _dataSet.getSlot(VALUES_SLOT);

		// cache property and slot states for reuse
		_hasCategories = _categoriesSlot.isMapped();
		_hasSubCategories = _subCategoriesSlot.isMapped();
		_hasValues = _valuesSlot.isMapped();
		this._itemAxisProperty.setSlot(this._categoriesSlot);
		this._valueAxisProperty.setSlot(this._valuesSlot);

		// Forces a rebuild even when no property changed, since the slots themselves are new.
		_mustRefreshData = true;

		refreshData();
	}

	/**
	 * Step order matters: subtotal settings come first because the domain builder reads bridge
	 * mode, domains are applied after the data slots are defined, and formatters are installed
	 * last so they capture the freshly built caption map.
	 */
	private void refreshData() {
		if (_dataSet == null || !this._mustRefreshData)
			return;
		// Cleared before the work, so a failure part way through will not repeat on every later
		// call until new data or a subcategory property sets it again.
		_mustRefreshData = false;

		this._raveSubTotalSettings = new RaveSubTotalSettings(_categoriesSlot, _subCategoriesSlot, _properties);
		List<IRSDataPoint> data = _dataSet.getDataPoints();
		this._catDomain = this.buildCategoricalDomainAndCaptions();
		this._raveSubTotalSettings.update(raveBundle);

		// Above 100 data points the transition effect is switched off; 101 points gives "none",
		// 100 gives "transition".
		raveBundle.setProperty("effect.name", data.size() > 100 ? "none" : "transition");

		raveBundle.setDataModel(DataHandlingEnum.Stacked);

		Rave2BundleDataModel dataModel = raveBundle.getDataModel();

		// Computed with the accumulate capability so the y domain matches the aggregation reported
		// to the host.
		IRSContDomain domain = _valuesSlot.getDataItem().asCont().getDomain(CAPABILITY_ACCUMULATE);

		_properties.get("itemAxis.ticks.labels.visible").setActive(this._hasCategories);
		this._setValueAxisPropertyState();

		// A property counts only when it is both active and true; an inactive property yields
		// false whatever its stored value.
		Boolean includeZero = _properties.getBoolean("valueAxis.zeroOrigin").isActive()
				&& (boolean) _properties.getBoolean("valueAxis.zeroOrigin").getValue();
		Boolean applyNiceScale = _properties.getBoolean("valueAxis.niceScaling").isActive()
				&& (boolean) _properties.getBoolean("valueAxis.niceScaling").getValue();
		raveBundle.setProperty("axis.y.scale.includeZero", includeZero);
		raveBundle.setProperty("axis.y.scale.nice", applyNiceScale);

		_properties.get("valueAxis.ticks.labels.visible").setActive(_hasValues);

		// The key accessor yields the same list of unique names that the domain builder stores,
		// while x yields the joined caption text.
		dataModel.setDataSlot("data", "key", "string", createDatapointKeyFn(_categoriesSlot));
		dataModel.setDataSlot("data", "x", "string", createDatapointCaptionFn(_categoriesSlot));
		dataModel.setDataSlot("data", "y", "numeric", createValueFn(_valuesSlot));

		_applyDomains(domain);

		// Data is set only after the slots and domains are configured.
		dataModel.setData("data", data);

		// The caption formatter holds the map that existed when it was made, so it must be rebuilt
		// after each refresh replaces _captions.
		_updateCustomFormatting();
	}

	/**
	 * The x domain is applied only when categories are mapped, and the y domain only when values
	 * are mapped and bridge mode is off, leaving the bundle to size the y scale in bridge mode.
	 */
	private void _applyDomains(IRSContDomain _valueDomain) {
		if (_dataSet == null)
			return;

		Rave2BundleDataModel dataModel = raveBundle.getDataModel();

		if (_hasCategories) {
			dataModel.getDataSlot("data", "x").setCategoricalDomain(_catDomain);
		}

		if (_hasValues && !_raveSubTotalSettings.isBridgeMode()) {
			dataModel.getDataSlot("data", "y").setDomain(_valueDomain);
		}
	}

	/**
	 * Walks every category tuple against every subcategory tuple; each pair gives a domain entry
	 * and a full caption, and every subtotal prefix of its key gets a caption too. With no
	 * subcategory tuples the inner loop never runs and the domain stays empty.
	 */
	@SuppressWarnings("unchecked")
	private List<Object> buildCategoricalDomainAndCaptions() {
		int subTotalsHiLevel = 0, subTotalsLoLevel = 0;

		List<IRSTuple> catTuples = _categoriesSlot.getDataItem().asCat().getTuples();
		// Level count is read from the first tuple and applied to every tuple; it is 0 when the
		// slot is unmapped or has no tuples.
		int catItemCount = _hasCategories && catTuples.size() > 0 ? catTuples.get(0).getItemCount() : 0;

		List<IRSTuple> subCatTuples = _subCategoriesSlot.getDataItem().asCat().getTuples();
		int subCatItemCount = _hasSubCategories && subCatTuples.size() > 0 ? subCatTuples.get(0).getItemCount() : 0;

		List<Object> domain = new ArrayList<Object>();

		_captions = new HashMap<String, String>();
		_tuplesMap = new HashMap<String, IRSTuple>();

		boolean shortcaptions = (boolean) _properties.getBoolean("subcategory.shortcaptions").getValue();

		boolean bridgeMode = _raveSubTotalSettings.isBridgeMode();

		// Index of the last category level; with two category levels it is 1.
		int bridgeLevel = bridgeMode ? catItemCount - 1 : 0;

		// One subtotal level in bridge mode, one per category level when subcategories are mapped,
		// and none otherwise.
		int subtotalLevels = bridgeMode ? 1 : _hasSubCategories ? catItemCount : 0;

		boolean firstTuple = true;
		for (IRSTuple _tuple : catTuples) {
			for (IRSTuple _subTuple : subCatTuples) {
				// Subtotal bounds depend only on the counts above, so they are fixed once on the
				// first pair.
				if (firstTuple) {
					firstTuple = false;

					if (bridgeMode) {
						subTotalsHiLevel = bridgeLevel;
						subTotalsLoLevel = bridgeLevel;
					} else {
						// With two category levels and subcategories, hi is 1 and lo 0, giving
						// prefixes of length one and two; with no levels, max keeps hi at 0 so one
						// prefix is still produced.
						subTotalsHiLevel = Math.max(subtotalLevels - 1, 0);
						subTotalsLoLevel = 0;
					}
				}

				int totalItemCount = catItemCount + subCatItemCount;

				List<String> curItemKey = new ArrayList<String>(totalItemCount);
				List<String> curCaptionElements = new ArrayList<String>();

				for (int level = 0; level < catItemCount; level++) {
					IRSItem item = _tuple.getItem(level);
					curItemKey.add(item.getUniqueName());
					curCaptionElements.add(item.getCaption(RSFormatKind.Label));
				}

				for (int level = catItemCount; level < totalItemCount; level++) {
					IRSItem item = _subTuple.getItem(level - catItemCount);
					curItemKey.add(item.getUniqueName());
					curCaptionElements.add(item.getCaption(RSFormatKind.Label));
				}

				domain.add(curItemKey);

				// The joined key must match the form used for the subtotal prefix keys below and
				// for lookups in the caption formatter.
				String levelKey = String.join("\u00d7", curItemKey);

				// Short captions drop the leading subtotal levels: for category items A and B with
				// subcategory C, bridge mode (bridgeLevel 1) and non-bridge mode (two levels) both
				// give "C".
				if (shortcaptions) {
					if (bridgeMode) {
						_captions.put(levelKey, String.join(" | ", // @NON-NLS-1$
								curCaptionElements.subList(bridgeLevel + 1, curCaptionElements.size())));
					} else {
						_captions.put(levelKey, String.join(" | ", // @NON-NLS-1$
								curCaptionElements.subList(subtotalLevels, curCaptionElements.size())));
					}
				} else {
					// Full caption of all levels, for example "A | B | C".
					_captions.put(String.join("\u00d7", curItemKey),
							String.join(" | ", curCaptionElements)); // @NON-NLS-1$
				}

				// Each full key maps to its category tuple, not to the subcategory tuple.
				_tuplesMap.put(levelKey, _tuple);

				// Pairs that share a prefix write the same prefix key again, so the last pair's
				// caption is the one kept.
				for (int subLevel = subTotalsLoLevel; subLevel <= subTotalsHiLevel; subLevel++) {
					levelKey = String.join("\u00d7", curItemKey.subList(0, subLevel + 1));
					if (shortcaptions) {
						if (bridgeMode) {
							_captions.put(levelKey,
									String.join(" | ", curCaptionElements.subList(0, bridgeLevel + 1))); // @NON-NLS-1$
						} else {
							// Non-bridge short captions use only the item at that level: for
							// prefix A×B the caption is "B", while full captions give "A | B".
							_captions.put(levelKey, curCaptionElements.get(subLevel));
						}
					} else {
						// IMPORTANT we're assuming that "categories" elements come first in the caption here!
						_captions.put(levelKey, String.join(" | ", curCaptionElements.subList(0, subLevel + 1))); // @NON-NLS-1$
					}
				}

			}
		}
		return domain;
	}

	/**
	 * Category items come before subcategory items, the same order the domain keys use; an
	 * unmapped slot adds nothing.
	 */
	private List<IRSItem> getDataPointItems(IRSDataPoint _dataPoint) {
		List<IRSItem> items = new ArrayList<>();
		if (this._hasCategories) {
			items.addAll(_dataPoint.get(this._categoriesSlot).asCat().getItems());
		}
		if (this._hasSubCategories) {
			items.addAll(_dataPoint.get(this._subCategoriesSlot).asCat().getItems());
		}
		return items;
	}

	/**
	 * Returns the list of unique names for a data point, matching one domain entry from the
	 * builder.
	 */
	private SingleValueFunction<Object, Object> createDatapointKeyFn(IRSSlot _slot) {
		return new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object _dataPoint) {
				return Rave2BundleWaterfallRenderer.this.getDataPointItems((IRSDataPoint) _dataPoint).stream()
						.map(item -> item.getUniqueName()).collect(Collectors.toList());
			}
		};
	}

	/**
	 * Returns the data point's item captions joined with " | ", for example "A | B | C".
	 */
	private SingleValueFunction<Object, Object> createDatapointCaptionFn(IRSSlot _slot) {
		return new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object _dataPoint) {
				List<String> mapped = Rave2BundleWaterfallRenderer.this.getDataPointItems((IRSDataPoint) _dataPoint)
						.stream().map(item -> item.getCaption(RSFormatKind.Label)).collect(Collectors.toList());
				return String.join(" | ", mapped); // @NON-NLS-1$
			}
		};
	}

	/**
	 * The value is read by slot name through the shared helper.
	 */
	private SingleValueFunction<Object, Object> createValueFn(IRSSlot _slot) {
		return new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object _dataPoint) {
				return Rave2Common.getValue((IRSDataPoint) _dataPoint, _slot.getName());
			}
		};
	}

	/**
	 * Transposing moves category captions to the left axis and values to the bottom; value labels
	 * always use the value formatter. A null or empty transpose value counts as false.
	 */
	private void _updateCustomFormatting() {
		CustomFormatter captionFormatter = _getFormatCategoryCaptionFn();
		CustomFormatter valueFormatter = this._valueAxisProperty.tickFormat();

		if (this.getProperty(Boolean.class, "transpose", false)) {
			raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.left, captionFormatter);
			raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.bottom, valueFormatter);
		} else {
			raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.left, valueFormatter);
			raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.bottom, captionFormatter);
		}
		raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.label, valueFormatter);
	}

	/**
	 * The caption map is captured in a local, so this formatter keeps the map that existed at
	 * creation; keys it cannot find format as an empty string.
	 */
	private CustomFormatter _getFormatCategoryCaptionFn() {
		Map<String, String> captions = _captions;
		return new CustomFormatter() {
			@Override
			public String getValue(Object _context, Object _value, int _index, int _groupIndex, CustomFormatInfo _info,
					boolean simplified) {
				return captions.containsKey(_value.toString()) ? captions.get(_value.toString()) : ""; // @NON-NLS-1$
			}
		};
	}

	/**
	 * Null or an empty string yields the default; _class only fixes the type parameter, so no type
	 * check happens here and a mismatched value fails with ClassCastException where the caller
	 * uses it.
	 */
	private <T> T getProperty(Class<T> _class, String _propertyName, T _default) {
		Object rawValue = _properties.get(_propertyName).getValue();
		if (stringNullOrEmpty(rawValue))
			return _default;
		return (T) rawValue;
	}

	/**
	 * With a null default, an empty string also comes back as null.
	 */
	private <T> T getProperty(Class<T> _class, String _propertyName) {
		return getProperty(_class, _propertyName, null);
	}

	/**
	 * Applies any pending data refresh first, then builds a color encoding on the values slot
	 * (optional first column entries, increase and decrease entries, total entries) plus one
	 * annotations encoding from decorations; nothing is returned before data is set.
	 */
	@Override
	public List<IRSEncoding> getEncodings() {

		List<IRSEncoding> encodings = new ArrayList<>();
		List<IRSCatEncodingEntry> encodingsRef = new ArrayList<>();

		IRSProperties properties = this._properties;
		IRSColor[] colorValues = _getColorPalette();

		if (_dataSet != null) {
			this.refreshData();
			IRSSlot dataSlot = _dataSet.getSlot(VALUES_SLOT);

			if (dataSlot != null && dataSlot.isMapped()) {
				// First column entries appear only when their colors are set explicitly.
				IRSColor firstColumnPositiveColor = (IRSColor) properties.get("firstColumn.positive.color")
						.getValue();
				IRSColor firstColumnNegativeColor = (IRSColor) properties.get("firstColumn.negative.color")
						.getValue();

				if (firstColumnPositiveColor != null) {
					String propLegendFirstValuePositiveLabel = this.getProperty(String.class,
							"firstColumn.positive.label", this.nls.get("waterfall_first_value_up"));
					encodingsRef.add(new CatEncodingEntry(propLegendFirstValuePositiveLabel,
							firstColumnPositiveColor, null, true, false, null));
				}

				if (firstColumnNegativeColor != null) {
					String propLegendFirstValueNegativeLabel = this.getProperty(String.class,
							"firstColumn.negative.label", this.nls.get("waterfall_first_value_down"));
					encodingsRef.add(new CatEncodingEntry(propLegendFirstValueNegativeLabel,
							firstColumnNegativeColor, null, true, false, null));
				}

				String propLegendValuePositiveLabel = this.getProperty(String.class, "value.positive.label",
						this.nls.get("waterfall_value_up"));
				String propLegendValueNegativeLabel = this.getProperty(String.class, "value.negative.label",
						this.nls.get("waterfall_value_down"));

				// Increase and decrease entries take palette indexes 0 and 1, the regular column
				// colors.
				encodingsRef.add(new CatEncodingEntry(propLegendValuePositiveLabel, colorValues[0], null, true,
						false, null));
				encodingsRef.add(new CatEncodingEntry(propLegendValueNegativeLabel, colorValues[1], null, true,
						false, null));

				if ((boolean) properties.getBoolean("totalColumn.visible").getValue()) {
					IRSColor posTotalColor = this.getProperty(IRSColor.class, "totalColumn.positive.color");
					IRSColor negTotalColor = this.getProperty(IRSColor.class, "totalColumn.negative.color");

					// A missing negative total color falls back to the positive one, as in the
					// palette.
					if (negTotalColor == null)
						negTotalColor = posTotalColor;

					String posTotalLabel = this.getProperty(String.class, "totalColumn.label",
							this.nls.get("waterfall_value_total"));
					String posTotalLegendLabel = this.getProperty(String.class, "totalColumn.legend.label.positive");
					// Explicit labels are kept apart because the defaults are filled in just
					// below.
					String explicitPosTotalLegendLabel = posTotalLegendLabel;
					if (posTotalLegendLabel == null)
						posTotalLegendLabel = String.format(this.nls.get("waterfall_value_total_up"), posTotalLabel);
					String negTotalLegendLabel = this.getProperty(String.class, "totalColumn.legend.label.negative");
					String explicitNegTotalLegendLabel = negTotalLegendLabel;
					if (negTotalLegendLabel == null)
						negTotalLegendLabel = String.format(this.nls.get("waterfall_value_total_down"),
								posTotalLabel);

					// Two total entries appear when the colors differ, or when a label was set
					// explicitly and the two labels differ; with no explicit labels and one color,
					// a single entry uses the total label, for example "Total".
					if (!((explicitPosTotalLegendLabel == null && explicitNegTotalLegendLabel == null) ||
							posTotalLegendLabel.equals(negTotalLegendLabel)) || !posTotalColor.equals(negTotalColor)) {
						encodingsRef.add(new CatEncodingEntry(posTotalLegendLabel, posTotalColor, null, true,
								false, null));
						encodingsRef.add(new CatEncodingEntry(negTotalLegendLabel, negTotalColor, null, true,
								false, null));
					} else {
						if (explicitPosTotalLegendLabel != null)
							posTotalLabel = explicitPosTotalLegendLabel;
						encodingsRef.add(new CatEncodingEntry(posTotalLabel, posTotalColor, null, true, false,
								null));
					}
				}

				String caption = this.getProperty(String.class, "columnValue.title",
						this.nls.get("legend_columnValue"));
				// The encoding is tied to the values slot's first data item.
				encodings.add(new CatEncoding(VALUES_SLOT, "color", caption, null,
						(IRSDataNode) this._valuesSlot.getDataItems().get(0), encodingsRef));
			}

			List<IRSCatEncodingEntry> lineEntries = this._lineDecorations.getEncodingEntries(this.createDecorationData());
			List<IRSCatEncodingEntry> markerEntries = this._markerDecorations.getEncodingEntries(this._dataSet);

			// Line and marker entries share one annotations encoding, added only when either list
			// has entries.
			if (!lineEntries.isEmpty() || !markerEntries.isEmpty()) {
				lineEntries.addAll(markerEntries);
				CatEncoding lineDecorationsEncoding = new CatEncoding(null, "annotations", "Annotations", null, null,
						lineEntries);
				encodings.add(lineDecorationsEncoding);
			}

		}
		return encodings;
	}

	/**
	 * True only for null or the empty String.
	 */
	private static boolean stringNullOrEmpty(Object _str) {
		return _str == null || "".equals(_str);
	}

	/**
	 * Falls back to the NLS total label when the property is null or empty; used for the bundle's
	 * total bar label.
	 */
	protected String _getDefaultTotalColumnLabel() {
		String propTotalColumnLabel = this.getProperty(String.class, "totalColumn.label");
		if (stringNullOrEmpty(propTotalColumnLabel))
			propTotalColumnLabel = this.nls.get("waterfall_value_total");
		return propTotalColumnLabel;
	}

	/**
	 * Returns the colors of data elements initialized from props
	 */

	private IRSColor[] _getColorPalette() {
		// Get the colors as linked to the direct css properties
		IRSProperties properties = this._properties;
		IRSColor valueBarPositiveColor = (IRSColor) properties.getColor("column.positive.color").getValue();
		IRSColor valueBarNegativeColor = (IRSColor) properties.getColor("column.negative.color").getValue();

		// Check for explicit colors associated to first and total columns, if none found apply defaults
		IRSColor firstBarPositiveColor = this.getProperty(IRSColor.class, "firstColumn.positive.color",
				valueBarPositiveColor);
		IRSColor firstBarNegativeColor = this.getProperty(IRSColor.class, "firstColumn.negative.color",
				valueBarNegativeColor);

		IRSColor totalBarPositiveColor = (IRSColor) properties.getColor("totalColumn.positive.color").getValue();
		// if negTotalColor is not defined, then it's assumed to be the same as totalColor
		IRSColor totalBarNegativeColor = this.getProperty(IRSColor.class, "totalColumn.negative.color",
				totalBarPositiveColor);

		return new IRSColor[] {
				valueBarPositiveColor,	// idx: 0
				valueBarNegativeColor,	// idx: 1
				totalBarPositiveColor,	// idx: 2
				totalBarNegativeColor,	// idx: 3
				firstBarPositiveColor,	// idx: 4
				firstBarNegativeColor,	// idx: 5
		};
	}

	/**
	 * Reports the category limit and the accumulate aggregation to the host.
	 */
	@Override
	public List<IRSCapability> getCapabilities() {
		ArrayList<IRSCapability> capabilities = new ArrayList<IRSCapability>();
		capabilities.add(CAPABILITY_CATEGORICAL_LIMIT);
		capabilities.add(CAPABILITY_ACCUMULATE);
		return capabilities;
	}

	@Override
	public IInteractivity getInteractivity() {
		return null;
	}

	/**
	 * Size and size category are refreshed before properties are processed, since the size
	 * optimisation reads both. Without data the notification completes with "no data"; otherwise
	 * the bundle redraws only on data, size, property or decoration changes.
	 */
	@Override
	public void render(IRSRenderInvalidation _invalidation, IRSRenderNotification _notification) {

		_chartDimensions = raveBundle.getSize();
		_sizeCategory = this._getSizeCategory();

		this._processProperties(_invalidation);

		if (!raveBundle.getDataModel().hasData()) {
			_notification.complete("no data", null); // @NON-NLS-1$
			return;
		}

		if (_invalidation.dataChanged() || _invalidation.sizeChanged() || _invalidation.propertiesChanged() ||
				_invalidation.decorationsChanged()) {
			raveBundle.render(_properties, _notification);
		} else {
			_notification.complete();
		}
	}

	/**
	 * Runs after the bundle has drawn: shapes get 0.9 fill opacity, then decorations are drawn
	 * into the chart group, and renderComplete is signalled last, so an exception from a
	 * decoration update skips it.
	 */
	@Override
	protected void postProcessSceneTree(RenderCompleteCallback _notification) throws Exception {
		Rave.selectAll(".element-shape").style("fill-opacity", "0.9"); // @NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		Selector chart = raveBundle.getItemsByCssSelector("g.chart");

		_lineDecorations.update(chart, this.createDecorationData());
		_markerDecorations.update(chart, this._dataSet);

		_notification.renderComplete();
	}

	/**
	 * A fresh pair of descriptors each call: x reads categories against values, y reads values
	 * against categories.
	 */
	private IDataItem[] createDecorationData() {
		DataItemImpl[] decorationData = new DataItemImpl[2];
		decorationData[0] = new DataItemImpl("x", this._categoriesSlot, this._valuesSlot);
		decorationData[1] = new DataItemImpl("y", this._valuesSlot, this._categoriesSlot);
		return decorationData;
	}

	/**
	 * Small when either side is at or below its small limit; Large only when both sides reach
	 * their large limits; otherwise Medium.
	 */
	protected SizeCategory _getSizeCategory() {
		if (_chartDimensions.getWidth() <= SMALL_VISUALIZATION_WIDTH
				|| _chartDimensions.getHeight() <= SMALL_VISUALIZATION_HEIGHT) {
			return SizeCategory.Small;
		} else if (_chartDimensions.getWidth() >= LARGE_VISUALIZATION_WIDTH
				&& _chartDimensions.getHeight() >= LARGE_VISUALIZATION_HEIGHT) {
			return SizeCategory.Large;
		} else {
			return SizeCategory.Medium;
		}
	}

	/**
	 * Only dirty properties are mapped onto bundle settings. Color keys just set a flag so the
	 * whole palette, whose colors fall back on one another, is recomputed once after the loop.
	 * Axis properties are remapped only on data, size or property changes.
	 */
	protected void _processProperties(IRSRenderInvalidation _invalidation) {
		boolean palettesInvalidated = false;

		// set any dirty properties
		for (IRSValueProperty<?> _property : _properties) {
			String key = _property.getName();
			Object value = _property.getValue();

			if (!_property.isDirty())
				continue;

			switch (key) {
			case "backgroundColor":
				raveBundle.setProperty("background.chart.color", value.toString());
				break;

			case "backgroundColor.elements":
				raveBundle.setProperty("background.elements.color", value.toString());
				break;

			case "effect.duration":
				raveBundle.setProperty("effect.duration", value);
				break;

			case "totalColumn.visible":
				raveBundle.setProperty("totalBar.show", value);
				break;

			case "totalColumn.label":
				raveBundle.setProperty("totalBar.label", _getDefaultTotalColumnLabel());
				break;

			case "transpose":
				raveBundle.setProperty("transpose", value);
				// Formatters are reinstalled only when transpose actually changes, since it swaps
				// which axis shows captions.
				boolean transposeValue = (Boolean) value;
				if (transposeValue != this._transpose) {
					this._transpose = transposeValue;
					this._updateCustomFormatting();
				}
				break;

			case "line.zeroth.color":
				raveBundle.setProperty("zerothLine.color", value.toString());
				break;

			case "column.positive.color":
			case "column.negative.color":
			case "column.increase.color":
			case "column.decrease.color":
			case "firstColumn.positive.color":
			case "firstColumn.negative.color":
			case "totalColumn.positive.color":
			case "totalColumn.negative.color":
				palettesInvalidated = true;
				break;

			case "column.border.width":
				raveBundle.setProperty("border.width", value.toString());
				break;

			case "column.border.color":
				raveBundle.setProperty("border.color", value.toString());
				break;

			case "connectingLines.pattern":
				raveBundle.setProperty("line.pattern", value);
				break;

			case "connectingLines.width":
				raveBundle.setProperty("line.width", value.toString());
				break;

			case "valueLabels.visible":
				raveBundle.setProperty("column.label.display", value);
				break;

			case "valueLabels.location":
				raveBundle.setProperty("column.label.location", value);
				break;

			case "valueLabels.orientation":
				// Rotation is on only when the orientation equals "vertical".
				raveBundle.setProperty("column.label.rotate90", value.equals("vertical"));
				break;

			case "contrast.label.color":
				raveBundle.setProperty("column.label.contrastColor", value);
				break;

			case "label.shadow":
				raveBundle.setProperty("column.label.shadow", value);
				break;

			case "valueLabels.bridgevalue":
				raveBundle.setProperty("column.label.bridgeValue", value);
				break;

			}
		}
		if (_invalidation.dataChanged() || _invalidation.sizeChanged() || _invalidation.propertiesChanged()) {
			this._optimizeVisualizationSize();
			raveBundle.mapAxisProperties(AxisRole.Y1, this._valueAxisProperty);
			raveBundle.mapAxisProperties(AxisRole.X1, this._itemAxisProperty);
			raveBundle.mapAxisScaleProperties(AxisRole.Y1, this._valueAxisScaleProperty);
		}
		if (palettesInvalidated) {
			this._setPalette();
		}
	}

	/**
	 * Subtotal bars reuse the total colors at indexes 2 and 3, and increase and decrease bars
	 * reuse the regular colors at indexes 0 and 1.
	 */
	private void _setPalette() {
		IRSColor[] colorValues = _getColorPalette();
		raveBundle.setProperty("valueBarPositive.color", Rave2Common.colorToString(colorValues[0])); // @NON-NLS-1$
		raveBundle.setProperty("valueBarNegative.color", Rave2Common.colorToString(colorValues[1])); // @NON-NLS-1$

		raveBundle.setProperty("totalBarPositive.color", Rave2Common.colorToString(colorValues[2])); // @NON-NLS-1$
		raveBundle.setProperty("totalBarNegative.color", Rave2Common.colorToString(colorValues[3])); // @NON-NLS-1$

		raveBundle.setProperty("firstBarPositive.color", Rave2Common.colorToString(colorValues[4])); // @NON-NLS-1$
		raveBundle.setProperty("firstBarNegative.color", Rave2Common.colorToString(colorValues[5])); // @NON-NLS-1$

		raveBundle.setProperty("subTotalBarPositive.color", Rave2Common.colorToString(colorValues[2])); // @NON-NLS-1$
		raveBundle.setProperty("subTotalBarNegative.color", Rave2Common.colorToString(colorValues[3])); // @NON-NLS-1$

		raveBundle.setProperty("subTotalBarIncrease.color", Rave2Common.colorToString(colorValues[2])); // @NON-NLS-1$
		raveBundle.setProperty("subTotalBarDecrease.color", Rave2Common.colorToString(colorValues[3])); // @NON-NLS-1$

		raveBundle.setProperty("valueBarIncrease.color", Rave2Common.colorToString(colorValues[0])); // @NON-NLS-1$
		raveBundle.setProperty("valueBarDecrease.color", Rave2Common.colorToString(colorValues[1])); // @NON-NLS-1$
	}

	/**
	 * Shrinks axes and padding only when optimizeSize is on and the chart is in the Small
	 * category. For a 300x170 chart, height 170 is below 180 so the value axis is made small,
	 * while width 300 is not below 240 so the item axis gets only the general small flag.
	 */
	private void _optimizeVisualizationSize() {
		IRSBooleanProperty optimizeSizeProp = this._properties.getBoolean("optimizeSize");
		boolean isSmallViz = (boolean) optimizeSizeProp.getValue() && this._sizeCategory == SizeCategory.Small;
		boolean isSmallHeight = isSmallViz && this._chartDimensions.getHeight() < 180;
		boolean isSmallWidth = isSmallViz && this._chartDimensions.getWidth() < 240;
		this._itemAxisProperty.setSmall(isSmallWidth, isSmallViz);
		this._valueAxisProperty.setSmall(isSmallHeight, isSmallViz);
		this._valueAxisScaleProperty.setSmall(isSmallHeight);
		Font defaultFont = DEFAULT_FONT;
		// Small charts drop all chart padding; otherwise padding comes from the visualization
		// padding properties.
		if (isSmallViz) {
			defaultFont = DEFAULT_FONT_SMALL;
			raveBundle.setProperty("layout.chart.padding.left", "0");
			raveBundle.setProperty("layout.chart.padding.right", "0");
			raveBundle.setProperty("layout.chart.padding.top", "0");
			raveBundle.setProperty("layout.chart.padding.bottom", "0");
		} else {
			raveBundle.setProperty("layout.chart.padding.left",
					getProperty(Length.class, "visualization.padding.left").toString());
			raveBundle.setProperty("layout.chart.padding.right",
					getProperty(Length.class, "visualization.padding.right").toString());
			raveBundle.setProperty("layout.chart.padding.top",
					getProperty(Length.class, "visualization.padding.top").toString());
			raveBundle.setProperty("layout.chart.padding.bottom",
					getProperty(Length.class, "visualization.padding.bottom").toString());
		}

		// The CSS class carries the size category so the stylesheet can vary by size.
		raveBundle.setAttribute("class", "Rave2BundleWaterfallRenderer " + _sizeCategory);

		// The value label font is the size default merged with valueLabels.font, combined with
		// valueLabels.color into one style string.
		raveBundle.setProperty("column.label.font",
				Rave2Common.composeFontStylePropertyString(
						Font.merge(defaultFont, (Font) this._properties.getFont("valueLabels.font").getValue()),
						(IRSColor) this._properties.getColor("valueLabels.color").getValue()));
	}
}
