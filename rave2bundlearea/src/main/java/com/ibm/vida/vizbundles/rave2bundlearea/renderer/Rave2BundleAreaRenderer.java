/*
 * Renders an area chart through a Rave bundle. The host calls _init to capture context, set bundle
 * defaults and build the decoration controllers. setData then binds the categories, series and
 * values slots to the bundle's x, y and color data slots and pushes domains and points.
 * setProperty toggles related axis property states as single properties change, while render
 * refreshes the size, forwards dirty properties, axis mappings, formatters and palette through
 * _processProperties, and then renders or reports "no data". After the scene is drawn,
 * postProcessSceneTree restyles element opacity and updates line and marker decorations from the
 * shared _dataSet, slot and dimension fields.
 */
package com.ibm.vida.vizbundles.rave2bundlearea.renderer;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.selector.Selector;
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
import com.ibm.vida.vizbundles.common.rendering.decorations.LineDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.AreaDecorationsData;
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
import com.ibm.vipr.renderingservice.api.IRSDataContext;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.IRSBooleanProperty;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.util.AggregationCapability;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.CatEncoding;
import com.ibm.vipr.renderingservice.util.NegativeHandlingCapability;
import com.ibm.vipr.renderingservice.util.RSContDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Rave2BundleAreaRenderer extends VidaRaveBundleRenderingServiceBase {

    /**
     * Slot names read from the first data set; they also key the index functions, the capabilities
     * and the decoration slot registration.
     */
    private static final String CATEGORIES_SLOT = "categories";
    private static final String SERIES_SLOT = "series";
    private static final String VALUES_SLOT = "values";

    /**
     * Values of the "data.handling" property compared below; any other value is treated as plain,
     * unstacked handling when the y domain is computed.
     */
    private static final String DATA_HANDLING_STACKED = "Stacked";
    private static final String DATA_HANDLING_STACKED100 = "Stacked100";
    private static final String DATA_HANDLING_STREAM = "Stream";

    /**
     * Pixel thresholds for _getSizeCategory; _optimizeVisualizationSize reuses the small pair with
     * a strict less-than, so a chart exactly 240 wide is Small but not narrow.
     */
    private static final int SMALL_VISUALIZATION_WIDTH = 240;
    private static final int SMALL_VISUALIZATION_HEIGHT = 180;
    private static final int LARGE_VISUALIZATION_WIDTH = 400;
    private static final int LARGE_VISUALIZATION_HEIGHT = 300;

    /**
     * Limits reported to the host through getCapabilities: at most 2000 categories, 200 series and
     * 3000 data points.
     */
    private static final Capability CAPABILITY_CAT_SIZE = Capability.limit(CATEGORIES_SLOT, 2000);
    private static final Capability CAPABILITY_SERIES_SIZE = Capability.limit(SERIES_SLOT, 200);
    private static final Capability CAPABILITY_DATA_SIZE = Capability.limit("data", 3000);

    /**
     * Summation of values per series with negatives stacked separately; reported as a capability
     * and also passed to getDomain to obtain the stacked y domain.
     */
    private static final Capability CAPABILITY_STACKED_VALUES = Capability.aggregate(VALUES_SLOT, SERIES_SLOT, AggregationCapability.Sum, NegativeHandlingCapability.Separate);

    /**
     * Recomputed at the start of every render from _chartDimensions, so it is null until the first
     * render.
     */
    private SizeCategory _sizeCategory;

    private IRSDataContext _dataContext;
    private Locale _locale;
    private IRSSlot _categoriesSlot;
    private IRSSlot _seriesSlot;
    private IRSSlot _valuesSlot;
    private Bounds _chartDimensions;
    /**
     * Stays null until setData receives non-null data; _applyDomains and _updateCustomFormatting
     * return early while it is null.
     */
    private IRSDataSet _dataSet = null;
    private IRSCatPaletteProperty _seriesPalette;
    private AxisScaleProperty _valueAxisScaleProperty = null;
    private LineDecorationsController _lineDecorations;
    private MarkerDecorationsController _markerDecorations;
    private IRSHostAPI _hostApi;
    private AxisProperty _itemAxisProperty;
    private AxisProperty _valueAxisProperty;
    
    /**
     * Static, so each index function is created once and shared by every renderer instance; they
     * map a data point to its category or series index for the x and color slots.
     */
    private static SingleValueFunction<Object, Object> createCategoriesIndex = Rave2Common.createIndexFn(CATEGORIES_SLOT);
    private static SingleValueFunction<Object, Object> createSeriesIndex = Rave2Common.createIndexFn(SERIES_SLOT);
    
    /**
     * Builds the y accessor, capturing the properties object at call time. "showMissingAsGap" is
     * read on every missing value, so toggling it takes effect on the next access. A missing value
     * becomes null, leaving a gap, when the flag is true and 0 otherwise; input that is not a data
     * point is treated as missing.
     */
    private SingleValueFunction<Object, Object> getValue() {
        IRSProperties properties = _properties;
        return new SingleValueFunction<Object, Object>() {
            public Object getValue(Object _data) {
                Object value = null;
                if (_data instanceof IRSDataPoint) {
                    value = Rave2Common.getValue((IRSDataPoint) _data, VALUES_SLOT);
                }
                if (value == null) {
                    IRSBooleanProperty prop = properties.getBoolean("showMissingAsGap");
                    return prop.getValue() ? null : 0;
                }
                return value;
            }
        };
    }

    public Rave2BundleAreaRenderer() {
        super("rave-library-area", null, "Rave2BundleAreaRenderer", "rave2bundlearea.css");
    }

    @Override
    public void _init(IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources) {
        // Keeps the context, locale and host API for later encodings, formatters and decoration
        // controllers; the axis wrappers built next must exist before setData calls setSlot on
        // them.
        _dataContext = _params.getDataContext();
        _locale = _params.getLocale();
        this._hostApi = _hostApi;

        _itemAxisProperty = new AxisProperty("itemAxis", _properties);
        _valueAxisProperty = new AxisProperty("valueAxis", _properties);
        
        _valueAxisScaleProperty = new AxisScaleProperty("valueAxis", _properties);
        _seriesPalette = _properties.getCatPalette("colors.series");

        // Set desired property default values
        raveBundle.setProperty("zoom", "x");
        raveBundle.setProperty("effect.name", "none");
        raveBundle.setProperty("effect.duration", 0);
        raveBundle.setProperty("axis.y.scale.nice", true);
        raveBundle.disableAction("highlight");
        raveBundle.disableAction("unhighlight");
        raveBundle.disableAction("toggleSelect");
        raveBundle.disableAction("zoom");
        raveBundle.disableAction("deselectAll");
        raveBundle.setProperty("layout.padding", "0");
        // Set initial size
        _chartDimensions = raveBundle.getSize();

        // Decorations
        _initDecorations();
    }

    /**
     * The suppliers defer reading _dataSet, raveBundle, _properties and the background bounding
     * box until a renderer needs them, so renderers see the data set loaded later by setData and
     * the current scene rather than the values present at construction.
     */
    protected void _initDecorations() {

        AreaDecorationsData decorationsData = new AreaDecorationsData(() -> _dataSet, () -> raveBundle, () -> _properties, () -> Rave.util.getBBox(raveBundle.getItemsByCssSelector(".background.elements").node()));

        // Line decorations
        final LineRenderersImpl lineRenderers = new LineRenderersImpl(new BaseLineRenderer(decorationsData), new TrendLineRenderer(decorationsData), new PolyFitLineRenderer(decorationsData));
        // Base lines and trend lines both attach to the categories and values slots.
        _lineDecorations = new LineDecorationsController(lineRenderers, _hostApi);
        // Base lines
        _lineDecorations.registerSlots(Decoration.baseLines, Arrays.asList(CATEGORIES_SLOT, VALUES_SLOT));
        // Trend lines
        _lineDecorations.registerSlots(Decoration.trendLines, Arrays.asList(CATEGORIES_SLOT, VALUES_SLOT));

        // Marker decorations
        final MarkerRenderersImpl markerRenderers = new MarkerRenderersImpl(new DataMarkerRenderer(decorationsData), new FreeMarkerRenderer(decorationsData), new DataPointMarkerRenderer(decorationsData));
        _markerDecorations = new MarkerDecorationsController(markerRenderers, _hostApi);
    }


    /**
     * Reacts at once to a single property change by adjusting the active or enabled state of
     * dependent properties; the values themselves reach the bundle later in _processProperties,
     * and unlisted keys are ignored here.
     */
    @Override
    public void setProperty(String _key, Object _value) {
        switch (_key) {
        case "transpose":
            // Tick label layout mode on the item axis is active only when the chart is not
            // transposed; a non-Boolean value leaves it unchanged.
            if (_value instanceof Boolean) {
                _properties.get("itemAxis.ticks.labels.layoutMode").setActive(!((boolean)_value));
            }
            break;
        case "valueAxis.logarithmic":
        case "valueAxis.minValue":
        case "valueAxis.maxValue":
            adjustValueAxisScalePropertyState();
            break;
        case "data.handling":
            // Stream handling disables every value axis property, and any other handling
            // re-enables them.
            if (DATA_HANDLING_STREAM.equals(_value)) {
                _valueAxisProperty.disableAll();
            } else {
                _valueAxisProperty.enableAll();
            }
            adjustValueAxisScalePropertyState();
            break;
        }
    }

    /**
     * Stream handling disables all scale options. Otherwise the state is adjusted against the
     * current y domain, or against null before setData has resolved the values slot.
     */
    private void adjustValueAxisScalePropertyState() {
        if (DATA_HANDLING_STREAM.equals(_properties.get("data.handling").getValue())) {
            _valueAxisScaleProperty.disableAll();
        } else {
            _valueAxisScaleProperty.adjustPropertyState(true, _valuesSlot != null ? _determineContinuousDataDomain() : null);            
        }
    }

    /**
     * Returns the fallback for an inactive property, so a deactivated option behaves as its
     * default; for example, an inactive "transpose" reads as false and the value axis stays on the
     * left.
     */
    private Object _getPropertyValue(String _key, Object _inactiveValue) {
        IRSValueProperty<?> property = _properties.get(_key);
        if (property.isActive()) {
            return property.getValue();
        } else {
            return _inactiveValue;
        }
    }

    @Override
    public void setData(IRenderingServiceData _data) {

        // A null update is ignored, so the previous data set and slots stay in place.
        if (_data == null) {
            return;
        }

        // Only the first data set is used.
        _dataSet = _data.getDataSetAt(0);
        _categoriesSlot = _dataSet.getSlot(CATEGORIES_SLOT);
        _seriesSlot = _dataSet.getSlot(SERIES_SLOT);
        _valuesSlot = _dataSet.getSlot(VALUES_SLOT);
        
        // Update data model
        Rave2BundleDataModel dataModel = raveBundle.getDataModel();
        // x and color carry tuple indices, while y carries the raw numeric value, or null or 0
        // when it is missing.
        dataModel.setDataSlot("data", "x", "string", createCategoriesIndex);
        dataModel.setDataSlot("data", "y", "numeric", getValue());
        dataModel.setDataSlot("data", "color", "string", createSeriesIndex);
        
        // Set the slots in the axis properties
        _itemAxisProperty.setSlot(_categoriesSlot);
        _valueAxisProperty.setSlot(_valuesSlot);
        
        // Runs after the slots are assigned because the scale state and domains read _valuesSlot;
        // points are set last, once the data slots and their domains exist.
        adjustValueAxisScalePropertyState();
        _applyDomains();
        dataModel.setData("data", _dataSet.getDataPoints());
    }

    /**
     * Pass domains to the bundle for the area chart axes and colors. Invoked
     * when the data or the data handling changes.
     */
    private void _applyDomains() {

        if (_dataSet == null) {
            return;
        }

        // Read before the y branch because Stacked100 turns the nice scale off locally without
        // changing the scale property.
        Boolean includeZero = _valueAxisScaleProperty.zeroOrigin();
        Boolean applyNiceScale = _valueAxisScaleProperty.niceScale();
        Boolean logarithmic = _valueAxisScaleProperty.logarithmic();

        Rave2BundleDataModel dataModel = raveBundle.getDataModel();

        Rave2BundleDataSlot dataSlot = dataModel.getDataSlot("data", "x");
        if (dataSlot != null) {
            // The x domain is set only when categories are mapped, while the color domain is
            // always built from the series slot.
            if (_categoriesSlot.isMapped()) {
                dataSlot.setCategoricalDomain(Rave2Common.createCatDomain(_categoriesSlot));
            }
        }

        dataSlot = dataModel.getDataSlot("data", "color");
        if (dataSlot != null) {
            dataSlot.setCategoricalDomain(Rave2Common.createCatDomain(_seriesSlot));
        }

        dataSlot = dataModel.getDataSlot("data", "y");
        if (dataSlot != null) {
            if (_valuesSlot.isMapped()) {
                String dataHandling = _properties.getEnum("data.handling").getValue();
                // Stacked100 clears any y domain so raw value ranges do not constrain the
                // percentage scale. Stream handling clears it too unless the computed domain is
                // explicit, and every other handling applies the computed domain.
                if (DATA_HANDLING_STACKED100.equals(dataHandling)) {
                    dataSlot.clearDomain();
                    applyNiceScale = false;
                } else {
                    IRSContDomain domain = _determineContinuousDataDomain();
                    if (DATA_HANDLING_STREAM.equals(dataHandling) && !domain.isExplicit()) {
                        dataSlot.clearDomain();
                    } else {
                        dataSlot.setDomain(domain);
                    }
                }
            }
        }

        raveBundle.setProperty("axis.y.scale.includeZero", includeZero);
        raveBundle.setProperty("axis.y.scale.nice", applyNiceScale);
        raveBundle.setProperty("axis.y.scale.log", logarithmic);

    }

    /**
     * Takes the lower of the raw and stacked minimums and the stacked maximum. For example, a raw
     * domain of [-2, 5] with a stacked domain of [0, 8] yields [-2, 8]. The domain is stacked only
     * for Stacked and Stream, with a null capability otherwise, and it is explicit only when both
     * inputs are.
     */
    private IRSContDomain _determineContinuousDataDomain() {

        String dataHandling = _properties.getEnum("data.handling").getValue();
        Capability capability = DATA_HANDLING_STACKED.equals(dataHandling) || DATA_HANDLING_STREAM.equals(dataHandling) ? CAPABILITY_STACKED_VALUES : null;
        IRSContDataItem dataItem = _valuesSlot.getDataItem().asCont();
        IRSContDomain contDomain = dataItem.getDomain();
        IRSContDomain stackedDomain = dataItem.getDomain(capability);
        return new RSContDomain(Math.min(contDomain.getMin(), stackedDomain.getMin()), stackedDomain.getMax(), contDomain.isExplicit() && stackedDomain.isExplicit());
    }

    /**
     * Forwards only dirty properties to the bundle. A "data.handling" change sets a flag so that
     * domains are reapplied once after the loop, because stacking changes the y domain.
     */
    protected void _processProperties(IRSRenderInvalidation _invalidation) {
        boolean affectsDomain = false;
        for (IRSValueProperty<?> property : _properties) {
            String name = property.getName();
            Object value = property.getValue();
            if (property.isDirty()) {
                switch (name) {
                case "area.interpolate":
                    raveBundle.setProperty("area.interpolate", value);
                    break;
                case "area.borderColor":
                    // Colors are passed to the bundle as their string form.
                    raveBundle.setProperty("area.borderColor", value.toString());
                    break;
                case "area.borderWidth":
                    raveBundle.setProperty("area.borderWidth", value);
                    break;
                case "area.opacity":
                    raveBundle.setProperty("area.opacity", value);
                    break;
                case "backgroundColor":
                    // Bubble the background color up to the chart
                    raveBundle.setProperty("background.chart.color", value.toString());
                    break;
                case "backgroundColor.elements":
                    // Bubble the background elements color up to the chart
                    raveBundle.setProperty("background.elements.color", value.toString());
                    break;
                case "data.handling":
                    raveBundle.setProperty("data.handling", value);
                    affectsDomain = true;
                    break;
                case "transpose":
                    raveBundle.setProperty("transpose", value);
                    break;            
                }
            }
        }

        if (affectsDomain) {
            _applyDomains();
        }

        // Optimized visualization size
        if(_invalidation.sizeChanged() || _invalidation.dataChanged() || _invalidation.propertiesChanged()) {
            _optimizeVisualizationSize();

            raveBundle.mapAxisScaleProperties(AxisRole.Y1, _valueAxisScaleProperty);
            raveBundle.mapAxisProperties(AxisRole.X1, _itemAxisProperty);
            raveBundle.mapAxisProperties(AxisRole.Y1, _valueAxisProperty);

            _updateCustomFormatting();
        }

        // Palettes
        if(_seriesSlot != null && (_invalidation.dataChanged() || _seriesPalette.isDirty())) {
            _setPalette(_seriesSlot);
        }
    }

    /**
     * Chooses axis formatters from the transpose and data handling options; inactive options fall
     * back to false and "", so they count as not transposed and not Stacked100.
     */
    protected void _updateCustomFormatting() {
        if (_dataSet == null) {
            return;
        }
        // Apply custom formatting for the item and value axes depending on the data handling option
        Rave2BundleCustomFormatterTarget valueAxis;
        Rave2BundleCustomFormatterTarget itemAxis;
        boolean transpose = (boolean)_getPropertyValue("transpose", false);
        // Transposing swaps the axes, so the value axis is drawn at the bottom and the item axis
        // on the left.
        if (transpose) {
            valueAxis = Rave2BundleCustomFormatterTarget.bottom;
            itemAxis = Rave2BundleCustomFormatterTarget.left;
        } else {
            valueAxis = Rave2BundleCustomFormatterTarget.left;
            itemAxis = Rave2BundleCustomFormatterTarget.bottom;
        }
        if (DATA_HANDLING_STACKED100.equals(_getPropertyValue("data.handling", ""))) {
            // Stacked100 values are shown with a percentage formatter; other handlings format
            // ticks from the value data items, taking account of a logarithmic scale.
            raveBundle.setCustomFormatter(valueAxis, Rave2Common.createPercentageFormatter(0, 2, _locale));
        } else {
            // Value axis
            CustomFormatter valueFormatter = CommonUtils.tickFormat(_valuesSlot.getDataItems(), _valueAxisScaleProperty.logarithmic());
            raveBundle.setCustomFormatter(valueAxis, valueFormatter);

        }
        // Category axis
        raveBundle.setCustomFormatter(itemAxis, Rave2Common.createTupleFormatter(_categoriesSlot));
        
        // Legend
        raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.legend, Rave2Common.createTupleFormatter(_seriesSlot));
    }

    /**
     * Shrinks axes and padding only when "optimizeSize" is on and the chart is Small. For example,
     * a 300x170 chart is Small because its height is at most 180; it is short because 170 < 180,
     * but not narrow because 300 is not below 240. Its padding is zeroed.
     */
    protected void _optimizeVisualizationSize() {
        boolean isSmallViz = _properties.getBoolean("optimizeSize").getValue() && _sizeCategory == SizeCategory.Small;
        boolean isSmallHeight = isSmallViz && (_chartDimensions.getHeight() < SMALL_VISUALIZATION_HEIGHT);
        boolean isSmallWidth = isSmallViz && (_chartDimensions.getWidth() < SMALL_VISUALIZATION_WIDTH);
        _itemAxisProperty.setSmall(isSmallWidth, isSmallViz);
        _valueAxisProperty.setSmall(isSmallHeight, isSmallViz);
        _valueAxisScaleProperty.setSmall(isSmallHeight);

        // Same test as isSmallViz; otherwise padding comes from the visualization padding
        // properties.
        if (_properties.getBoolean("optimizeSize").getValue() && _sizeCategory == SizeCategory.Small) {
            // Set visualization padding
            raveBundle.setProperty("layout.chart.padding.left", "0");
            raveBundle.setProperty("layout.chart.padding.right", "0");
            raveBundle.setProperty("layout.chart.padding.top", "0");
            raveBundle.setProperty("layout.chart.padding.bottom", "0");
        } else {
            // Set visualization padding
            raveBundle.setProperty("layout.chart.padding.left", _properties.get("visualization.padding.left").getValue());
            raveBundle.setProperty("layout.chart.padding.right", _properties.get("visualization.padding.right").getValue());
            raveBundle.setProperty("layout.chart.padding.top", _properties.get("visualization.padding.top").getValue());
            raveBundle.setProperty("layout.chart.padding.bottom", _properties.get("visualization.padding.bottom").getValue());
        }

        // Set on every pass, so the size category in the class attribute tracks the latest render.
        raveBundle.setAttribute("class", "Rave2BundleAreaRenderer " + _sizeCategory);
    }

    /**
     * Generates the series palette.
     */
    protected void _setPalette(IRSSlot _slot) {
        List<IRSColor> colorValues = new ArrayList<IRSColor>();
        for (IRSTuple tuple : _slot.getDataItem().asCat().getTuples()) {
            colorValues.add(_seriesPalette.getColor(tuple));
        }
        // The unique bundle id keeps palettes of several renderer instances from sharing one id.
        String paletteId = "vida.colorpalette.rave2bundlearea." + getUniqueBundleId();
        raveBundle.createCatPalette(paletteId, colorValues);
        raveBundle.setProperty("color.palette", paletteId);
    }

    @Override
    public List<IRSEncoding> getEncodings() {
        List<IRSEncoding> encodings = new ArrayList<IRSEncoding>();

        // Series encoding
        if (_seriesSlot != null && _seriesSlot.isMapped()) {
            encodings.add(CatEncoding.fromDataSlot(_seriesSlot, "color", 0, RSFormatKind.Label, _seriesPalette, _dataContext, null));
        }

        // Add the decoration legend
        List<IRSCatEncodingEntry> lineEntries = _lineDecorations.getEncodingEntries(createDecorationData());
        List<IRSCatEncodingEntry> markerEntries = _markerDecorations.getEncodingEntries(_dataSet);
        if (!lineEntries.isEmpty() || !markerEntries.isEmpty()) {
            // Marker entries are appended into the list returned for line entries, so the line
            // entries come first.
            lineEntries.addAll(markerEntries);
            CatEncoding lineDecorationsEncoding = new CatEncoding(null, "annotations", "Annotations", null, null, lineEntries);
            encodings.add(lineDecorationsEncoding);
        }

        return encodings;
    }

    @Override
    public List<IRSCapability> getCapabilities() {
        List<IRSCapability> capabilities = new ArrayList<IRSCapability>();
        capabilities.add(CAPABILITY_CAT_SIZE);
        capabilities.add(CAPABILITY_SERIES_SIZE);
        capabilities.add(CAPABILITY_DATA_SIZE);
        capabilities.add(CAPABILITY_STACKED_VALUES);
        return capabilities;
    }

    @Override
    public void render(IRSRenderInvalidation _invalidation, IRSRenderNotification _notification) {
        _chartDimensions = raveBundle.getSize();
        _sizeCategory = _getSizeCategory();
        _processProperties(_invalidation);
        if (raveBundle.getDataModel().hasData() == false) {
            _notification.complete("no data", null);
            return;
        }
        raveBundle.render(_properties, _notification);
    }

    @Override
    protected void postProcessSceneTree(RenderCompleteCallback _notification) throws Exception {
        // Set the fill opacity of the elements through style rather than attribute
        Rave.selectAll(".element-shape").style("fill-opacity", "0.9");
        
        // Update decorations
        Selector chart = raveBundle.getItemsByCssSelector("g.chart");
        _lineDecorations.update(chart, createDecorationData());
        _markerDecorations.update(chart, _dataSet);

        _notification.renderComplete();
    }
    
    /**
     * Two descriptors: "x" pairs categories with values, and "y" pairs values with categories;
     * built fresh for each legend or decoration update.
     */
    private DataItemImpl[] createDecorationData() {
        DataItemImpl[] decorationData = new DataItemImpl[2];
        decorationData[0] = new DataItemImpl("x", _categoriesSlot, _valuesSlot);
        decorationData[1] = new DataItemImpl("y", _valuesSlot, _categoriesSlot);
        return decorationData;
    }

    /**
     * Small if either dimension is at or below the small threshold, Large only if both reach the
     * large threshold, and Medium otherwise. For example, 300x200 is Medium, 400x300 is Large and
     * 240x300 is Small.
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

    @Override
    public IRSPropertyApi getPropertyApi() {
        // Returns a new property API object on every call.
        return new Rave2AreaPropertyApi();
    }

	@Override
	public IInteractivity getInteractivity() {
		return null;
	}
}
