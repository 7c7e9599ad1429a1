/*
 * Draws a radar chart by feeding the inherited rave2bundle chart (raveBundle) with data and
 * properties from the rendering-service host. _init must run first because it creates the axis
 * scale property, series palette and decoration controllers that the other methods use. setData
 * takes the first data set and maps it onto the bundle model: category captions become x, values
 * become y, and series keys become color. render copies dirty session properties into bundle
 * properties, resizes captions for small charts, and redraws only when something was invalidated.
 * Once the bundle has drawn, postProcessSceneTree makes the shapes translucent and draws line and
 * marker decorations over the drawn paths.
 */
package com.ibm.vida.vizbundles.rave2bundleradar.renderer;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.RenderCompleteCallback;
import com.ibm.vida.vizbundles.common.CommonUtils;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.decoration.Decoration;
import com.ibm.vida.vizbundles.common.groupproperties.AxisScaleProperty;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRaveBundleRenderingServiceBase;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleCustomFormatterTarget;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataModel;
import com.ibm.vida.vizbundles.common.rendering.decorations.DataItemImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.IDataItem;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.RadarDecorationsData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.DataMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.DataPointMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.FreeMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.radar.RadarBaseLineRenderer;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.CatEncoding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A radar chart renderer using rave2bundle.
 */
public class Rave2BundleRadarRenderer extends VidaRaveBundleRenderingServiceBase {
	
	// Data slot names.
	private final static String CATEGORIES_SLOT = "categories";
	/**
	 * These names must match the data set's slot names, because both getSlot and the Rave2Common
	 * accessor functions built in setData look slots up by them.
	 */
	private final static String SERIES_SLOT = "series";
	private final static String VALUES_SLOT = "values";
	
	// Minimum visualization size not to optimize.
	private static final int SMALL_VISUALIZATION_WIDTH = 150;
	/**
	 * A chart whose width or height is at most 150 counts as Small; the same values are reported
	 * as the minimal visualization size.
	 */
	private static final int SMALL_VISUALIZATION_HEIGHT = 150;
	
	/**
	 * Large needs both sides to be at least 300, so a 400x200 chart is Medium.
	 */
	private static final int LARGE_VISUALIZATION_WIDTH = 300;
	private static final int LARGE_VISUALIZATION_HEIGHT = 300;
	
	/**
	 * Both fonts only set a size; they are merged with the user's axis label fonts, and the
	 * smaller one is used when a small chart is optimized.
	 */
	private static final Font DEFAULT_FONT = Font.create(null, Length.parse("0.75em"), null, null);
	private static final Font DEFAULT_FONT_SMALL = Font.create(null, Length.parse("0.65em"), null, null);
	
	/**
	 * Stays null until _init, so setData or setProperty must not run before _init.
	 */
	private AxisScaleProperty _valueAxisScaleProperty = null;
	private IRSCatPaletteProperty _seriesPalette;

	private IRSDataSet _dataSet;
	/**
	 * Set by setData and cleared once _processProperties has rebuilt the palette, so new series
	 * get colors even when the palette property itself is unchanged.
	 */
	private boolean _palettesInvalidated;
	private IRSSlot _categoriesSlot;
	private IRSSlot _seriesSlot;
	private IRSSlot _valuesSlot;
	
	private IRSHostAPI _hostApi;

	
	/**
	 * Created by _initDecorations and updated in postProcessSceneTree after each bundle render.
	 */
	private LineDecorationsController _lineDecorations;
	private MarkerDecorationsController _markerDecorations;

	/**
	 * Passes the bundle library name, the renderer name and its stylesheet to the base class.
	 */
	public Rave2BundleRadarRenderer(){
		super("rave-library-radar", null, "Rave2BundleRadarRenderer", "rave2bundleradar.css");
	}
	
	////////////////////////////////////////////////////////////////
	// Initialization

	/**
	 * Init all bundle parameters that should be set directly via ravebundle.setProperty methods.
	 */
	@Override
	public void _init(IRSInitializationParameters params, IRSHostAPI hostApi, Map<String, Object> resources) {
		// Remember host API for later.
		_hostApi = hostApi;

		// Initialize the value axis scale property. This property combines the scale, logarithmic, zero-origin, and min/max properties.
		_valueAxisScaleProperty = new AxisScaleProperty("valueAxis", _properties);
		
		// Fetch session properties.
		_seriesPalette = _properties.getCatPalette("colors.series");
		
		// Additional rave2bundle properties.
		raveBundle.setProperty("legend.display", false);

		// Disable rave2bundle default interactivity.
		raveBundle.setProperty("effect.name", "none");
		raveBundle.setProperty("effect.duration", 0); // Turn off mouse over animations.
		raveBundle.setProperty("layout.padding", "0"); // Set the initial padding for support of 0 padding.
		
		// Only a starting value; adjustValueAxisPropertyState later overwrites it from the value
		// axis scale property.
		raveBundle.setProperty("axis.y.scale.nice", true);
		
		// Turns off the bundle's own highlight and selection actions so mouse interaction does not
		// change the chart's look.
		raveBundle.disableAction("highlight");
		raveBundle.disableAction("unhighlight");
		raveBundle.disableAction("toggleSelect");
		
		// Runs last because the decoration controllers need the _hostApi stored above.
		_initDecorations();
	}
	
	/**
	 * Define which slots use each renderer in initialization time.
	 */
	
	protected void _initDecorations() {
		// Suppliers are passed instead of values, so the decorations read the current data set,
		// bundle and properties at render time; _dataSet is still null here.
		RadarDecorationsData decorationsData = new RadarDecorationsData(() -> _dataSet, () -> raveBundle, () -> _properties, DEFAULT_FONT);

		// Line decorations.
		LineRenderersImpl lineRenderers = new LineRenderersImpl(new RadarBaseLineRenderer(decorationsData));
		_lineDecorations = new LineDecorationsController(lineRenderers, _hostApi);
		// Baseline decorations are drawn only for the values slot.
		_lineDecorations.registerSlots(Decoration.baseLines,
				Arrays.asList(VALUES_SLOT));

		// Point decorations.
		MarkerRenderersImpl markerRenderers = new MarkerRenderersImpl(new DataMarkerRenderer(decorationsData), new FreeMarkerRenderer(decorationsData), new DataPointMarkerRenderer(decorationsData));
		// No slots are registered for markers; this controller gets the whole data set on each
		// update.
		_markerDecorations = new MarkerDecorationsController(markerRenderers, _hostApi);
	}

	////////////////////////////////////////////////////////////////
	// Data

	/**
	 * Called when data changes.
	 */
	@Override
	public void setData(IRenderingServiceData renderData) {
		// A null argument keeps the previous data set and bundle model unchanged.
		if (renderData == null) {
			return;
		}
				
		// Only the first data set is used; any later ones are ignored.
		_dataSet = renderData.getDataSetAt(0);
		// Forces the series palette to be rebuilt on the next render, because the series tuples
		// may have changed.
		_palettesInvalidated = true;
		
  	    _categoriesSlot = _dataSet.getSlot(CATEGORIES_SLOT);
	    _seriesSlot = _dataSet.getSlot(SERIES_SLOT);
	    _valuesSlot = _dataSet.getSlot(VALUES_SLOT);
		
	    // Update bundle data model.
	    List<IRSDataPoint> data = _dataSet.getDataPoints();

		// The x domain below uses label captions, matching the caption function used for x, while
		// the color domain uses tuple keys, matching the key function used for color.
		Rave2BundleDataModel dataModel = raveBundle.getDataModel();
		
		// Extract all category captions in the order received.
		List<Object> catDomain = _categoriesSlot.getDataItem().asCat().getTuples().stream()
											   .map(tuple -> tuple.getCaption(RSFormatKind.Label))
											   .collect(Collectors.toList()); 		
		// x is the category.
		dataModel.setDataSlot("data", "x", "string", Rave2Common.createCaptionFn(CATEGORIES_SLOT))
				 .setCategoricalDomain(catDomain);

	    // Extract all series keys in order of appearance.
		List<Object> seriesDomain = _seriesSlot.getDataItem().asCat().getTuples().stream()
											   .map(tuple -> tuple.getKey())
											   .collect(Collectors.toList());
		
		// y is the value.
		dataModel.setDataSlot("data", "y", "numeric", Rave2Common.createValueFn(VALUES_SLOT))
				 .setDomain(_valuesSlot.getDataItem().asCont().getDomain(null));
		
		// color is the series
		dataModel.setDataSlot("data", "color", "string", Rave2Common.createKeyFn(SERIES_SLOT))
				 .setCategoricalDomain(seriesDomain);
		
		// Adjust the value axis state according to selected scaling options.
		adjustValueAxisPropertyState();
		
		// Update the values formatter.
		_updateCustomFormatting();

		// Rows are set last, after every slot, domain and the formatter have been configured for
		// this data.
		dataModel.setData("data", data);
	}

	////////////////////////////////////////////////////////////////
	// Properties

	@Override
	public IRSPropertyApi getPropertyApi() {
		// No property API is exposed; properties are read through the inherited _properties.
		return null;
	}

	@Override
	public void setProperty(String uri, Object value) {
		// Only scaling options react right away; every other property is picked up from its dirty
		// flag when render runs _processProperties.
		switch (uri) {
		
		// Any of the scaling options re-adjusts the value axis state.
		case "valueAxis.logarithmic":
		case "valueAxis.niceScaling":
		case "valueAxis.zeroOrigin":
		case "valueAxis.minValue":
		case "valueAxis.maxValue":
			adjustValueAxisPropertyState();
			break;
		}
	}

	/**
	 * Adjusts the value axis state into related properties.
	 */
	private void adjustValueAxisPropertyState() {
		// The scale property resolves log, zero-origin and nice scaling against the current values
		// domain, or null before any data arrives; its results then drive the three bundle flags
		// below.
		_valueAxisScaleProperty.adjustPropertyState(true, (_valuesSlot != null ? _valuesSlot.getDataItem().asCont().getDomain(null) : null));

		raveBundle.setProperty("axis.y.scale.log", _valueAxisScaleProperty.logarithmic());
		raveBundle.setProperty("axis.y.scale.includeZero", _valueAxisScaleProperty.zeroOrigin());
		raveBundle.setProperty("axis.y.scale.nice", _valueAxisScaleProperty.niceScale());
	}

	@Override
	public void render(IRSRenderInvalidation invalidation, IRSRenderNotification notification) {
		// Process session properties, update rave2bundle properties accordingly.
		_processProperties();
		
		// Optimize the visualization size by hiding some captions and decorations if needed.
		_optimizeVisualizationSize();
		
		// Properties and size settings are applied first, so the bundle is up to date even when
		// there is nothing to draw yet.
		if (!raveBundle.getDataModel().hasData()) {
			// No data, so don't render anything.
			notification.complete("no data", null);
			return;
		}
		// The bundle redraws only for data, size, property or decoration changes; any other
		// invalidation just completes the notification.
		if (invalidation.dataChanged() || invalidation.sizeChanged() || invalidation.propertiesChanged() || invalidation.decorationsChanged()) {
			// Process properties and render the chart using the most updated values.
			raveBundle.render(_properties, notification);
		} else {
			notification.complete();
		}
	}
	
	/**
	 * Called after rave2bundle render action is over.
	 */
	@Override
	protected void postProcessSceneTree(RenderCompleteCallback notification) throws Exception {
		// Gives shapes a fill opacity of 0.6, so filled radar polygons stay translucent over one
		// another and over the grid.
		Rave.selectAll(".element-shape").style("fill-opacity", "0.6");

		// Decorations are drawn into the group that holds the element paths, so they share the
		// radar's coordinate space.
		Selector drawArea = raveBundle.getItemsByCssSelector("g.elements g.element-path");
		_lineDecorations.update(drawArea, createDecorationData());
		_markerDecorations.update(drawArea, _dataSet);
		
		// Completion is signalled only after both decoration layers are updated.
		notification.renderComplete();
	}
	
	/**
	 * One data item pairs the y values with their categories; getEncodings uses the same data so
	 * legend entries match the drawn baselines.
	 */
	private DataItemImpl[] createDecorationData() {
		return new DataItemImpl[] {
				new DataItemImpl("y", _valuesSlot, _categoriesSlot)};
	}

	/**
	 * Optimize the visualization size and choose the best settings for captions and decorations.
	 */
	private void _optimizeVisualizationSize(){
		// These start from the user's settings and are overridden only when a small chart is
		// optimized.
		boolean showXAxisLabels = (boolean) _properties.getBoolean("itemAxis.ticks.labels.visible").getValue();
		boolean showXAxisTicks = (boolean) _properties.getBoolean("itemAxis.ticks.visible").getValue();
		boolean showYAxisLabels = (boolean) _properties.getBoolean("valueAxis.ticks.labels.visible").getValue();
		boolean showYAxisTicks = (boolean) _properties.getBoolean("valueAxis.ticks.visible").getValue();
		Number markerSize = (Number) _properties.getNumber("lineWithPoints.size").getValue();
		
		SizeCategory sizeCategory = _getSizeCategory();
		Font defaultFont = DEFAULT_FONT;

		// Both conditions must hold: a Small chart with optimizeSize off keeps its labels, ticks
		// and padding.
		if ((Boolean) _properties.getBoolean("optimizeSize").getValue() && sizeCategory == SizeCategory.Small) {
			// Optimize size for small visualizations only.
			showXAxisLabels = false;
			showXAxisTicks = false;
			showYAxisLabels = false;
			showYAxisTicks = false;
			defaultFont = DEFAULT_FONT_SMALL;
			// Sets the marker size to 30 for optimized small charts, replacing the user's
			// lineWithPoints.size.
			markerSize = 30;
			
			// Set chart padding to 0 to allow the visualization to have full size.
			raveBundle.setProperty("layout.chart.padding.left", "0");
			raveBundle.setProperty("layout.chart.padding.right", "0");
			raveBundle.setProperty("layout.chart.padding.top", "0");
			raveBundle.setProperty("layout.chart.padding.bottom", "0");
		} else {
			// Without optimization, the chart padding comes from the visualization padding
			// properties, turned into strings.
			raveBundle.setProperty("layout.chart.padding.left", ((Length)_properties.getLength("visualization.padding.left").getValue()).toString());
			raveBundle.setProperty("layout.chart.padding.right", _properties.get("visualization.padding.right").getValue().toString());
			raveBundle.setProperty("layout.chart.padding.top", _properties.get("visualization.padding.top").getValue().toString());
			raveBundle.setProperty("layout.chart.padding.bottom", _properties.get("visualization.padding.bottom").getValue().toString());
		}
		
		// Add css class to the vis based on the size.
		raveBundle.setAttribute("class", "Rave2BundleRadarRenderer " + sizeCategory);
		
		// Runs on every render after _processProperties, so these values overwrite any tick
		// display that _processProperties set from dirty ticks.visible properties.
		raveBundle.setProperty("axis.x.labels.display", showXAxisLabels);
		raveBundle.setProperty("axis.y.labels.display", showYAxisLabels);
		raveBundle.setProperty("axis.x.ticks.display", showXAxisTicks);
		raveBundle.setProperty("axis.y.ticks.display", showYAxisTicks);
		
		// The default font is merged with the user's label font and color into one style string
		// for each axis.
		raveBundle.setProperty("axis.x.labels.style.font", Rave2Common.composeFontStylePropertyString(Font.merge(defaultFont, (Font) _properties.getFont("itemAxis.ticks.labels.font").getValue()), (IRSColor)_properties.getColor("itemAxis.ticks.labels.color").getValue()));
		raveBundle.setProperty("axis.y.labels.style.font", Rave2Common.composeFontStylePropertyString(Font.merge(defaultFont, (Font) _properties.getFont("valueAxis.ticks.labels.font").getValue()), (IRSColor)_properties.getColor("valueAxis.ticks.labels.color").getValue()));
		
		raveBundle.setProperty("lineWithPoints.size", markerSize);
	}
	
	
	/**
	 * Determines the visualization size category.
	 */
	private SizeCategory _getSizeCategory(){
		Bounds size = raveBundle.getSize();
		// Small wins first: a 150x1000 chart is Small because its width hits the limit, while
		// 300x300 is Large and 200x400 is Medium.
		if (size.getWidth() <= SMALL_VISUALIZATION_WIDTH || size.getHeight() <= SMALL_VISUALIZATION_HEIGHT) {
			return SizeCategory.Small;
		}
		
		if (size.getWidth() >= LARGE_VISUALIZATION_WIDTH && size.getHeight() >= LARGE_VISUALIZATION_HEIGHT){
			return SizeCategory.Large;
		}
		
		return SizeCategory.Medium;
	}
	
	
	/**
	 * Updates the custom formatter of the value axis.
	 */
	protected void _updateCustomFormatting() {
		// Value axis: value axis formatter for the left axis.
		CustomFormatter valueFormatter = CommonUtils.tickFormat(_valuesSlot.getDataItems(), _valueAxisScaleProperty.logarithmic());
		// The value axis is the bundle's left target; its tick format depends on the values slot's
		// data items and on whether the scale is logarithmic.
		raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.left, valueFormatter);
	}
	
	/**
	 * Process the properties that affect the rave2bundle.
	 */
	private void _processProperties() {
		boolean affectsCustomFormatting = false;

		// Only dirty properties are forwarded; unchanged ones keep the values the bundle already
		// holds.
		for(IRSValueProperty<?> property : _properties) {
			String key = property.getName();
			Object value = property.getValue();
			if(property.isDirty()) {
				switch (key){
				case "itemAxis.line.visible":
					raveBundle.setProperty("axis.x.line.display", value);
					break;
				
				case "itemAxis.line.color":
					raveBundle.setProperty("axis.x.line.style.stroke", value.toString());
					break;
					
				case "valueAxis.line.visible":
					raveBundle.setProperty("axis.y.line.display", value);
					break;
				
				case "valueAxis.line.color":
					raveBundle.setProperty("axis.y.line.style.stroke", value.toString());
					break;
					
				case "itemAxis.gridLines.visible":
					raveBundle.setProperty("axis.x.gridlines.display", value);
					break;
				
				case "valueAxis.gridLines.visible":
					raveBundle.setProperty("axis.y.gridlines.display", value);
					break;
					
				case "itemAxis.gridLines.color":
					raveBundle.setProperty("axis.x.gridlines.style.stroke", value.toString());
					break;
					
				case "valueAxis.gridLines.color":
					raveBundle.setProperty("axis.y.gridlines.style.stroke", value.toString());
					break;
					
				case "itemAxis.gridLines.dashPattern":
					raveBundle.setProperty("axis.x.gridlines.style.stroke-dasharray", value);
					break;
					
				case "valueAxis.gridLines.dashPattern":
					raveBundle.setProperty("axis.y.gridlines.style.stroke-dasharray", value);
					break;
					
				case "itemAxis.ticks.visible":
					raveBundle.setProperty("axis.x.ticks.display", value);
					break;
					
				case "valueAxis.ticks.visible":
					raveBundle.setProperty("axis.y.ticks.display", value);
					break;
					
				case "itemAxis.ticks.color":
					raveBundle.setProperty("axis.x.ticks.style.stroke", value.toString());
					break;
					
				case "valueAxis.ticks.color":
					raveBundle.setProperty("axis.y.ticks.style.stroke", value.toString());
					break;
					
				case "polygons.filled":
					raveBundle.setProperty("lineWithPoints.fillradar", value);
					break;
					
				case "lineWithPoints.symbol":
					raveBundle.setProperty("lineWithPoints.symbol", value);
					break;
					
				case "valueAxis.minValue":
					// Minimum and maximum are passed through as-is, while the flags below use the
					// values the scale property derived.
					raveBundle.setProperty("axis.y.scale.min", value);
					break;
					
				case "valueAxis.maxValue":
					raveBundle.setProperty("axis.y.scale.max", value);
					break;
					
				case "valueAxis.niceScaling":
					// Uses the value derived by the scale property rather than the raw property
					// value, so the combined scaling rules still apply.
					raveBundle.setProperty("axis.y.scale.nice", _valueAxisScaleProperty.niceScale());
					break;

				case "valueAxis.zeroOrigin":
					raveBundle.setProperty("axis.y.scale.includeZero", _valueAxisScaleProperty.zeroOrigin());
					break;
					
				case "valueAxis.logarithmic":
					raveBundle.setProperty("axis.y.scale.log", _valueAxisScaleProperty.logarithmic());
					// Tick labels format differently on a log scale, so the formatter is rebuilt
					// after the loop.
					affectsCustomFormatting = true; // Update axes formatter according to logarithmic property value.
					break;
					
				case "backgroundColor":
					raveBundle.setProperty("background.chart.color", value.toString());
					break;
					
				case "backgroundColor.elements":
					raveBundle.setProperty("background.elements.color", value.toString());
					break;
					
				case "lineWithPoints.display":
					raveBundle.setProperty("lineWithPoints.display", value);
					break;
				}
			}
		}
		
		// The formatter reads _valuesSlot, so it is skipped until data has arrived.
		if (affectsCustomFormatting && _valuesSlot != null) {
			_updateCustomFormatting();
		}
		
		// If something related to colors has changed, update the colortone as well.
		if (_seriesSlot != null && (_palettesInvalidated || _seriesPalette.isDirty())) { 
			_setPalette(_seriesSlot);
			_palettesInvalidated = false;
		}
	}
	
	/**
	 * Sets the ColorTone palette of the rave2bundle based on the supplied slot.
	 */
	private void _setPalette(IRSSlot slot){
		// Extract the user (or default) colors of the series tuples.
		List<IRSTuple> tuples = slot.getDataItem().asCat().getTuples();
		// One color per series tuple, in the same tuple order used for the series domain in
		// setData.
		List<IRSColor> colorValues = tuples.stream().map(tuple -> _seriesPalette.getColor(tuple)).collect(Collectors.toList());
		
		// Create a palette from the series colors, and assign it to the bundle.
		
		// Use a unique id for the color palette.
		String uniquePaletteId = "vida.colorpalette.rave2bundleradar." + getUniqueBundleId();
		
		raveBundle.createCatPalette(uniquePaletteId, colorValues);
		// The bundle uses the palette just created to color the series.
		raveBundle.setProperty("color.palette", uniquePaletteId);
	}
	
	////////////////////////////////////////////////////////////////
	// Encodings and capabilities

	@Override
	public List<IRSEncoding> getEncodings() {
		// Before any data arrives, an empty list is returned.
		List<IRSEncoding> encodings = new ArrayList<>();
		if (_dataSet != null) {
			// Add series data to the encoding.
			RSFormatKind formatKind = RSFormatKind.Label; // Use labels by default.
			// The series slot is looked up again from the data set rather than read from
			// _seriesSlot.
			IRSSlot seriesSlot = _dataSet.getSlot(SERIES_SLOT);
			
			// A color legend entry is added only when the series slot is mapped.
			if (seriesSlot.isMapped()) {
				encodings.add(CatEncoding.fromDataSlot(seriesSlot, "color", 0, formatKind, _seriesPalette, _dataContext, null));
			}
			
			// Annotation entries come from the baseline decorations built over the same data item
			// that is drawn.
			List<IRSCatEncodingEntry> lineEntries = _lineDecorations.getEncodingEntries(createDecorationData());
			// The Annotations encoding is added only when at least one line decoration entry
			// exists.
			if (!lineEntries.isEmpty()) {
				CatEncoding lineDecorationsEncoding = new CatEncoding(
				    null, 
				    "annotations", 
						"Annotations", 
						null, 
						null, 
						lineEntries);
				encodings.add(lineDecorationsEncoding);
			}
		}
		return encodings;
	}

	@Override
	public List<IRSCapability> getCapabilities() {
		// No capabilities are declared.
		return null;
	}

	@Override
	public IInteractivity getInteractivity() {
		// No interactivity is exposed, in line with the bundle actions disabled in _init.
		return null;
	}

	@Override
	protected double getMinimalVisualizationWidth() {
		// The minimum size equals the Small threshold, so the smallest allowed chart already falls
		// in the Small category.
		return SMALL_VISUALIZATION_WIDTH;
	}
	
	@Override
	protected double getMinimalVisualizationHeight() {
		return SMALL_VISUALIZATION_HEIGHT;
	}
}
