/*
 * Draws a line chart for a rendering-service host using Rave scene nodes. init builds the scales,
 * axes, SVG layer tree, line path generator and decoration controllers. setData wraps the incoming
 * data in LineData and picks a time or ordinal x scale. render then runs, as needed, data
 * processing (domains), property processing, layout (axis sizing and scale ranges), and the
 * enter/update/exit binding of series, markers and labels. Binding ends with decorations and
 * completing the host notification. The methods share the `scale` map, the `_dc` map of named
 * selectors, and the two LineData fields, so init must come before setData, and setData before
 * render.
 */
package com.ibm.vida.vizbundles.rave2line.renderer;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.Color;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.LinePathGenerator;
import com.ibm.vida.rave.core.svg.Symbol;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.core.util.RaveUtil;
import com.ibm.vida.rave.ext.axis.AxisComponentUtil;
import com.ibm.vida.rave.ext.axis.GridComponentUtil;
import com.ibm.vida.rave.ext.axis.RaveAxis;
import com.ibm.vida.rave.ext.position.RavePosition;
import com.ibm.vida.rave.ext.position.drop.DropOverlap;
import com.ibm.vida.rave.ext.symbol.RaveSymbol;
import com.ibm.vida.rave.ext.text.TextExtensions;
import com.ibm.vida.vizbundles.common.CommonUtils;
import com.ibm.vida.vizbundles.common.ScaleUtil;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.decoration.Decoration;
import com.ibm.vida.vizbundles.common.decoration.KeyDriverType;
import com.ibm.vida.vizbundles.common.groupproperties.AxisProperty;
import com.ibm.vida.vizbundles.common.groupproperties.AxisScaleProperty;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRenderingServiceLegendBase;
import com.ibm.vida.vizbundles.common.rendering.decorations.DataItemImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.IDataItem;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.ScalesImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.LineDecorationsData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.BaseLineRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.DataMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.DataPointMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.FreeMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.TrendLineRenderer;
import com.ibm.vida.vizbundles.rave2line.renderer.LineData.LineCategory;
import com.ibm.vida.vizbundles.rave2line.renderer.LineData.LineItem;
import com.ibm.vida.vizbundles.rave2line.renderer.LineData.LineSeries;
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
import com.ibm.vipr.renderingservice.api.IRenderingService;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSFormatter;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTemporalDataItem;
import com.ibm.vipr.renderingservice.data.IRSTemporalTuple;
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

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Rave2LineRenderer extends VidaRenderingServiceLegendBase {

	/**
	 * Slot names used to look up slots in the first data set and to register line decorations
	 * against categories and values.
	 */
	protected static final String CATEGORIES_SLOT = "categories"; //$NON-NLS-1$
	protected static final String SERIES_SLOT = "series"; //$NON-NLS-1$
	protected static final String VALUES_SLOT = "values"; //$NON-NLS-1$
	
	/**
	 * Size-category thresholds read by _recalcLayout: width ≤ 260 or height ≤ 200 is Small, width
	 * ≥ 420 and height ≥ 320 is Large, anything else is Medium; for example 300×250 is Medium and
	 * 500×190 is Small.
	 */
	private static final int SMALL_VISUALIZATION_WIDTH = 260;
	private static final int SMALL_VISUALIZATION_HEIGHT = 200;
	private static final int LARGE_VISUALIZATION_WIDTH = 420;
	private static final int LARGE_VISUALIZATION_HEIGHT = 320;
	
	/**
	 * Returned by getMinimalVisualizationWidth and getMinimalVisualizationHeight.
	 */
	private static final double MIN_VISUALIZATION_WIDTH = 180;
	private static final double MIN_VISUALIZATION_HEIGHT = 90;
	
	/**
	 * Font sizes are given in em, so they scale with the inherited font; the smaller one replaces
	 * the default only when _optimizeVisualizationSize turns on the optimized small layout.
	 */
	private static final Font DEFAULT_FONT = Font.create(null, Length.parse("0.75em"), null, null);  //$NON-NLS-1$
	private static final Font DEFAULT_FONT_SMALL = Font.create(null, Length.parse("0.65em"), null, null);  //$NON-NLS-1$
	
	/**
	 * Limits reported to the host through getCapabilities.
	 */
	private static final Capability CAPABILITY_CATSIZE = Capability.limit(CATEGORIES_SLOT, 5000);
	private static final Capability CAPABILITY_SERIESSIZE = Capability.limit(SERIES_SLOT, 200);
	private static final Capability CAPABILITY_DATASIZE = Capability.limit("data", 5000); //$NON-NLS-1$
	
	/**
	 * _currentData is replaced on every setData, while _renderData only follows it when render
	 * sees a data change and calls _processData. Code that needs the temporal flag reads
	 * _currentData; domains, series and totals come from _renderData.
	 */
	protected LineData _currentData;
	protected LineData _renderData;
	protected IRSDataContext _dataContext;
	/**
	 * Category key to tuple map, rebuilt by _processData; its size decides the point padding
	 * passed to the ordinal x scale in _updateAxes.
	 */
	protected Map<String, IRSTuple> _xRenderCategoricalValues;
	protected IRSCatPaletteProperty _colorCatPalette;
	protected LinePathGenerator _linePathGenerator;
	protected IRSFormatter _percentFormatter;
	protected IRSFormatter _valuesSlotLabelFormatter = null;

	/**
	 * Named selectors for the SVG layers, filled once by _createCanvas and read by layout, binding
	 * and decorations.
	 */
	protected Map<String, Selector> _dc = new HashMap<>();
	protected IRSProperties _properties;
	protected Dim _rootSize;
	protected Insets _visualizationPadding;
	protected SizeCategory _sizeCategory;
	/**
	 * Marker size bounds come from properties or from fixed values in optimized mode; the
	 * optimized size is derived from them and from the x range in _updateOptimizedMarkerSize.
	 */
	protected double _minMarkerSize, _maxMarkerSize, _optimizedMarkerSize;
	protected Font _defaultFont;
	
	/**
	 * Scales keyed "x", "yContinuous", "yLogarithmic" and "color"; "x" is put by setData and
	 * "color" may be replaced by updateColorMapping, so callers look the scale up each time rather
	 * than caching it.
	 */
	protected Map<String, AbstractScale<Object,Object>> scale = new HashMap<>();
	protected AxisComponentUtil _xAxisComponent, _yAxisComponent;
	
	protected AxisScaleProperty _valueAxisScaleProperty = null;
	
	protected GridComponentUtil _xAxisGridLines, _yAxisGridLines;
	
	protected Map<String, Object> _resources;
	
	private IRSHostAPI _hostApi;
	
	private LineDecorationsController _lineDecorations;
	private MarkerDecorationsController _markerDecorations;
	
	private AxisProperty _itemAxisProperty;
	private AxisProperty _valueAxisProperty;
	
	public Rave2LineRenderer() {
		_xRenderCategoricalValues = new HashMap<>();
	}

	/**
	 * Stores host objects and builds axis and scale property wrappers, then creates the drawing
	 * structure only when a bundle root exists. In either case it reports completion, and any
	 * exception thrown on the way is passed to the failure callback instead.
	 */
	public void init(IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources, IRenderingService.IInitCompleteCallback _initComplete, IRenderingService.IInitFailedCallback _initFailed) {
		this._properties = _params.getProperties();
		this._dataContext = _params.getDataContext();
		this._hostApi = _hostApi;
		
		_visualizationPadding = new Insets();
		_defaultFont = DEFAULT_FONT;
		
		// Formatter used by the Percent and PercentOfColor value label formats in
		// _createLabelTextFunction.
		_percentFormatter = Rave2Common.createPercentageFormatter(1, 1, _params.getLocale());

		_colorCatPalette = this._properties.getCatPalette("colors.series"); //$NON-NLS-1$
		
		_itemAxisProperty = new AxisProperty("itemAxis", this._properties);
		_valueAxisProperty = new AxisProperty("valueAxis", this._properties);
		_valueAxisScaleProperty = new AxisScaleProperty("valueAxis", this._properties);
		
		this._resources = _resources;
		
		try {
			initRaveSurface(_params.getRenderSurface(), _params.getFormat(), Arrays.asList("rave2line.css")); //$NON-NLS-1$
			
			// The order matters: scales must exist before _setPathGenerators reads them, and the
			// canvas must exist before the decoration suppliers query its nodes. The x scale does
			// not exist yet here; setData creates it and rebuilds the path generators.
			if (getBundleRoot() != null) {
				_createScales();
				_createAxes();
				_createCanvas();
				_setPathGenerators();
				_initDecorations();
			}
			
			_initComplete.call();
		}
		catch(Exception e) {
			_initFailed.call(e);
		}		
	}
	
	/**
	 * The decorations data receives suppliers rather than values, so each decoration update reads
	 * the render data, the scales, the properties and the chart geometry as they are at that
	 * moment. Because the y scale comes through getYScale, switching the logarithmic property is
	 * picked up without rebuilding the controllers.
	 */
	protected void _initDecorations() {
		LineDecorationsData decorationsData = new LineDecorationsData(
			() -> _renderData.getDataSet(),
			() -> new ScalesImpl(scale.get("x"), this.getYScale(), null, null),
			() -> this._properties,
			() -> _dc.get("chartArea").node().getBoundingClientRect(),
			() -> Rave.util.getBBox(_dc.get("elementsBackground").node()),
			Rave2Common.svgRef("chartClip" + this.getUniqueBundleId()),
			DEFAULT_FONT);
		
		LineRenderersImpl lineRenderers = new LineRenderersImpl(
				new BaseLineRenderer(decorationsData),
				new TrendLineRenderer(decorationsData));
		
		_lineDecorations = new LineDecorationsController(lineRenderers, this._hostApi);
		// Base lines and trend lines are both tied to the categories and values slots, matching
		// the x/y pairs built by createDecorationData.
		_lineDecorations.registerSlots(Decoration.baseLines, Arrays.asList(CATEGORIES_SLOT, VALUES_SLOT));
		_lineDecorations.registerSlots(Decoration.trendLines, Arrays.asList(CATEGORIES_SLOT, VALUES_SLOT));
		
		MarkerRenderersImpl markerRenderers = new MarkerRenderersImpl(
				new DataMarkerRenderer(decorationsData),
				new FreeMarkerRenderer(decorationsData),
				new DataPointMarkerRenderer(decorationsData));
		
		_markerDecorations = new MarkerDecorationsController(markerRenderers, this._hostApi);
	}
	
	/**
	 * Ignores a null data object. The temporal flag is true only when the categories slot is
	 * mapped and its first data item is temporal, so an unmapped slot always yields an ordinal x
	 * scale.
	 */
	public void setData(IRenderingServiceData _data) {
		if (_data == null) {
			return;
		}
		
		IRSSlot catSlot = _data.getDataSetAt(0).getSlot(CATEGORIES_SLOT);

		boolean hasTemporal = catSlot.isMapped() && (catSlot.getDataItem(0) instanceof IRSTemporalDataItem);

		this._currentData = new LineData(_data, hasTemporal);
		
		this._itemAxisProperty.setSlot(catSlot);
		this._valueAxisProperty.setSlot(_data.getDataSetAt(0).getSlot(VALUES_SLOT));
		
		// A fresh x scale is created on every call, which is why the path generators are rebuilt
		// right after: they capture the scale instance they were built with.
		this.scale.put("x", hasTemporal ? Rave.time.scale.create() : Rave.scale.ordinal()); //$NON-NLS-1$
		this._setPathGenerators();
	}

	@Override
	public void setProperty(String _name, Object _value) {
		// Turning value labels on or off activates or deactivates the properties that only matter
		// for labels. Changes to the logarithmic, minimum or maximum settings re-evaluate the
		// value axis scale property against the current data domain.
		switch(_name) {
		case "valueLabels.visible":
			this._properties.get("valueLabels.format").setActive((Boolean) _value);
			this._properties.get("contrast.label.color").setActive((Boolean) _value);
			this._properties.get("label.shadow").setActive((Boolean) _value);
			break;
		case "valueAxis.logarithmic":
		case "valueAxis.minValue":
		case "valueAxis.maxValue":
			_setValueAxisScalePropertyState();
			break;
		}
	}

	public IRSProperties getProperties() {
		return this._properties;
	}
	
	public IRSPropertyApi getPropertyApi() {
		return new Rave2LinePropertyApi();
	}
	
	/**
	 * Does nothing before the first render has processed data, because the values domain is read
	 * from _renderData; the values data item is cast to a continuous item to get its domain.
	 */
	private void _setValueAxisScalePropertyState() {
		if (this._renderData == null ) {
			return;
		}
		
		IRSDataSet data0 = this._renderData.getDataSet();
		IRSSlot ySlot = data0.getSlot("values");
		IRSContDomain yDomain = ((IRSContDataItem)ySlot.getDataItem()).getDomain();
		this._valueAxisScaleProperty.adjustPropertyState(true, yDomain);
	}
	
	/**
	 * A zero width or height completes the notification without drawing. Otherwise data is
	 * processed before properties, so that property handling such as the color mapping sees the
	 * new render data.
	 */
	public void render(IRSRenderInvalidation _invalidation, IRSRenderNotification _notification) {
		Dimension renderDim = this.getDimension();
		if (Double.compare(renderDim.getHeight(), 0) == 0 || Double.compare(renderDim.getWidth(), 0) == 0) {
			_notification.complete();
		}
		else {
			if (_invalidation.dataChanged()) {
				_processData(this._currentData);
			}
			
			if (_invalidation.propertiesChanged()) {
				_processProperties(_invalidation);
			}
			
			// Layout depends on domains, properties and size, so it is recomputed after the steps
			// above and before binding uses the scale ranges.
			if (_invalidation.dataChanged() || _invalidation.sizeChanged() || _invalidation.propertiesChanged()) {
				_recalcLayout();
			}
			
			// A full bind also updates decorations and completes the notification. Without data,
			// size or property changes only decorations are refreshed, and with nothing to do the
			// notification is completed directly, so each path completes it once.
			if (_invalidation.propertiesChanged() || _invalidation.sizeChanged() || _invalidation.dataChanged()) {
				_bind(_notification, false);
			}
			else {
				if (_invalidation.decorationsChanged()) {
					_updateDecorations(_notification);
				}
				else {
					_notification.complete();
				}
			}
		}
	}
	
	/**
	 * A color encoding is added only when the series slot is mapped. Line and marker decoration
	 * entries are merged into one "annotations" encoding, and only when at least one entry exists;
	 * with no data set the list is returned empty.
	 */
	public List<IRSEncoding> getEncodings() {
		List<IRSEncoding> encodings = new ArrayList<IRSEncoding>();
		
		if (this._currentData.getDataSet() != null) {
			IRSSlot seriesSlot = this._currentData.getDataSet().getSlot(SERIES_SLOT);
			
			if (seriesSlot.isMapped()) {
				encodings.add(CatEncoding.fromDataSlot(
						seriesSlot,
						"color",
						0, 
						RSFormatKind.Label, 
						_colorCatPalette, 
						_dataContext,
						(String)this._properties.getEnum("lineWithPoints.symbol").peekValue()));
				
			}
			
			List<IRSCatEncodingEntry> lineEntries = _lineDecorations.getEncodingEntries(createDecorationData());
			List<IRSCatEncodingEntry> markerEntries = _markerDecorations.getEncodingEntries(this._currentData.getDataSet());
			
			if (!lineEntries.isEmpty() || !markerEntries.isEmpty()) {
				// Marker entries are appended into the list returned for line entries, so that
				// list itself becomes the annotations entry list.
				lineEntries.addAll(markerEntries);
				CatEncoding lineDecorationsEncoding = new CatEncoding(null, "annotations", "Annotations", null, null, lineEntries);
				encodings.add(lineDecorationsEncoding);
			}
		}
		
		return encodings;
	}
	
	/**
	 * Builds one item per axis, each pairing its own slot with the opposite slot: "x" is
	 * categories against values, and "y" is values against categories.
	 */
	private DataItemImpl[] createDecorationData() {
		IRSDataSet data0 = this._currentData.getDataSet();
		IRSSlot xSlot = data0.getSlot(CATEGORIES_SLOT);
		IRSSlot ySlot = data0.getSlot(VALUES_SLOT);
		
		return new DataItemImpl[] {
			// X and value items
			new DataItemImpl("x", xSlot, ySlot),
			new DataItemImpl("y", ySlot, xSlot)};
	}
	
	/**
	 * The three limits cap category count, series count and data size at the values declared
	 * above.
	 */
	public List<IRSCapability> getCapabilities() {
		return Arrays.asList(CAPABILITY_CATSIZE, CAPABILITY_SERIESSIZE, CAPABILITY_DATASIZE);
	}
	
	public IInteractivity getInteractivity() {
		return null;
	}
	
	@Override
	protected void _initRaveExtensions() {
		RaveAxis.init();
		RavePosition.init();
		TextExtensions.init();
		RaveSymbol.init();
	}
	
	@Override
	protected void _destroy() {
	}
	
	/**
	 * @brief Initialize the y and color scales. The x scale is created in setData().
	 */
	protected void _createScales() {
		// Both y scales are kept side by side; getYScale chooses between them from the logarithmic
		// property each time, so the domain and range must be set on whichever is active at the
		// time.
		this.scale.put("yContinuous", Rave.scale.linear());
		this.scale.put("yLogarithmic", Rave.scale.log());
		
		this.scale.put("color", Rave.scale.ordinal());
	}
	
	// Intentionally the axis orientation is set already here, not based on current size
	// the layout manager will automatically flip the axis on less space if needed
	// this happens in _updateAxes
	protected void _createAxes() {
		// Each axis and grid utility is obtained from the axis extension, so _initRaveExtensions
		// must have registered it first.
		this._xAxisComponent = 
				((RaveAxis)Rave.capabilities.extension("axis")).
						axisComponentUtil().
						orient("bottom"); //$NON-NLS-1$
		
		this._yAxisComponent =
				((RaveAxis)Rave.capabilities.extension("axis")).
						axisComponentUtil().
						orient("left"); //$NON-NLS-1$
		
		this._xAxisGridLines = 
				((RaveAxis)Rave.capabilities.extension("axis")).
						gridComponentUtil().
						orient("bottom"); //$NON-NLS-1$
		
		this._yAxisGridLines =
				((RaveAxis)Rave.capabilities.extension("axis")).
						gridComponentUtil().
						orient("left"); //$NON-NLS-1$
	}
	
	/**
	 * The generator closes over the x and y scale instances current at call time. It must be
	 * rebuilt whenever the x scale is replaced (setData) or the active y scale changes
	 * (logarithmic toggle). Without data the temporal flag defaults to false.
	 */
	protected void _setPathGenerators() {
		final AbstractScale<Object, Object> x = this.scale.get("x");
		final AbstractScale<Object, Object> y = this.getYScale();
		final boolean hasTemporal = (this._currentData != null) ? this._currentData.hasTemporal() : false;
		this._linePathGenerator = Rave.svg.line.create().
				x(new ValueFunction<Object, Object>() {
					@Override
					public Object getValue(Object context, Object data, int index, int groupIndex) {
						LineItem d = (LineData.LineItem)data;
						// Temporal charts position a point by the tuple's date value on the time
						// scale; categorical charts use the category key on the ordinal scale.
						Object itemData = hasTemporal ?
							((IRSTemporalTuple)d.getCategory().getTuple()).getValue() :
							d.getCategory().getKey();
						return x.getValue(context, itemData, index, groupIndex);
					}
				}).
				y(new ValueFunction<Object, Object>() {
					@Override
					public Object getValue(Object context, Object data, int index, int groupIndex) {
						LineData.LineItem d = (LineData.LineItem)data;
						return y.getValue(context, d.getValue(), index, groupIndex);
					}
				});
		// Reapplies the interpolation property, because a newly created generator starts without
		// it.
		this._setLineInterpolation((String)this._properties.getEnum("line.interpolate").getValue()); //$NON-NLS-1$
	}

	/**
	 * Builds the fixed layer tree once. SVG paints later siblings on top, so inside chartArea the
	 * order is: elements background, grid lines, axes, the elements layer, then the labels layer.
	 */
	protected void _createCanvas() {
		Map<String, Selector> dc = this._dc;
		
		long uniqueId = this.getUniqueBundleId();
		final Selector root = this.getBundleRoot();
		this.getBundleRoot().
			attr("id", uniqueId). //$NON-NLS-1$ 
			attr("data-charttype", "line"). //$NON-NLS-1$ //$NON-NLS-2$
			attr("class", "Rave2LineRenderer surface"); //$NON-NLS-1$ //$NON-NLS-2$
		
		dc.put("defs", root.append("defs"));  //$NON-NLS-1$//$NON-NLS-2$
					
		// The stored "clip" selector is the rect inside the clipPath, which _recalcLayout resizes.
		// The id carries the bundle id so that several charts in one document do not share a clip.
		dc.put("clip", dc.get("defs").append("clipPath").attr("id", "chartClip" + uniqueId).attr("clipPathUnits", "userSpaceOnUse").append("rect")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dc.put("background",  root.append("rect").attr("class", "background chart").attr("fill", "transparent")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		dc.put("chartArea", root.append("g").attr("id", "chartArea" + uniqueId)); //$NON-NLS-2$ //$NON-NLS-3$
		
		dc.put("elementsBackground", dc.get("chartArea").append("rect").attr("class", "background elements").attr("fill", "transparent")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		dc.put("xGridLines", dc.get("chartArea").append("g").attr("class", "gridLines-bottom")); //$NON-NLS-1$ //$NON-NLS-2$
		dc.put("yGridLines", dc.get("chartArea").append("g").attr("class", "gridLines-left")); //$NON-NLS-1$ //$NON-NLS-2$
		
		dc.put("xAxis", dc.get("chartArea").append("g").attr("class", "layoutAxis-bottom")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dc.put("yAxis", dc.get("chartArea").append("g").attr("class", "layoutAxis-left")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Elements and labels reference the same clip, so both are cut at the plot area computed
		// in _recalcLayout.
		dc.put("elementsLayer", dc.get("chartArea").append("g").attr("clip-path", Rave2Common.svgRef("chartClip" + uniqueId))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Labels need separate layer and just like elements need to be clipped
		dc.put("labelsLayer", dc.get("chartArea").append("g").attr("clip-path", Rave2Common.svgRef("chartClip" + uniqueId))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Makes the given data the render data and caches the values label formatter. It rebuilds the
	 * category map from the categories tuples, then refreshes the value axis scale state and all
	 * scale domains. The values item must be continuous and the categories item categorical,
	 * because of the asCont and asCat calls.
	 */
	protected LineData _processData(LineData _data) {
		this._renderData = _data;

		IRSDataSet data0 = _data.getDataSet();
		IRSSlot catSlot = data0.getSlot(CATEGORIES_SLOT);
		IRSSlot valuesSlot = data0.getSlot(VALUES_SLOT);
		this._valuesSlotLabelFormatter = valuesSlot.getDataItem().asCont().getFormatter(RSFormatKind.Label);

		this._xRenderCategoricalValues.clear();

		List<IRSTuple> tuples = catSlot.getDataItem().asCat().getTuples();
		for ( IRSTuple tuple : tuples ) {
			this._xRenderCategoricalValues.put(tuple.getKey(), tuple);
		}
		
		_setValueAxisScalePropertyState();
		this._updateDomain();
		
		return _data;
	}
	
	/**
	 * Picks the size category from the root size and applies size optimization. It then lays out
	 * the axes and positions the background, the clip rect and the elements background from the
	 * resulting plot area.
	 */
	protected void _recalcLayout() {
		this._rootSize = new Dim(this.getDimension().getWidth(), this.getDimension().getHeight());
		
		this._sizeCategory = SizeCategory.Medium;
		if (_rootSize.getWidth() <= SMALL_VISUALIZATION_WIDTH || _rootSize.getHeight() <= SMALL_VISUALIZATION_HEIGHT) {
			this._sizeCategory = SizeCategory.Small;
		}
		else if (_rootSize.getWidth() >= LARGE_VISUALIZATION_WIDTH && _rootSize.getHeight() >= LARGE_VISUALIZATION_HEIGHT) {
			this._sizeCategory = SizeCategory.Large;
		}
		
		// Padding and axis sizing must be set before _updateAxes, because the chart and plot area
		// bounds are derived from the padding and the axis preferred sizes.
		this._optimizeVisualizationSize();
		this._updateAxes();
		
		// Adds the size category as a class on the root, together with the base classes, so the
		// stylesheet can react to it.
		this.getBundleRoot().classed("Rave2LineRenderer surface " + this._sizeCategory, true); //$NON-NLS-1$
		
		this._dc.get("chartArea").attr("transform", "translate(" + this._visualizationPadding.left + ", " + this._visualizationPadding.top + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this._dc.get("background").attr("width", _rootSize.getWidth()).attr("height", _rootSize.getHeight()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		Bounds plotArea = this._getPlotAreaBounds();

		// The clip loses the x axis spill-over on the right, and the elements background also
		// starts lower by the y axis spill-over. Both follow the ranges set at the end of
		// _updateAxes.
		this._dc.get("clip"). //$NON-NLS-1$
			attr("x", plotArea.getLeft()). //$NON-NLS-1$
			attr("y", plotArea.getTop()). //$NON-NLS-1$
			attr("width", plotArea.getWidth() - this._xAxisComponent.layoutSpillOver()). //$NON-NLS-1$
			attr("height", plotArea.getHeight()); //$NON-NLS-1$
		
		
		this._dc.get("elementsBackground"). //$NON-NLS-1$
			attr("x", plotArea.getLeft()). //$NON-NLS-1$
			attr("y", plotArea.getTop() + this._yAxisComponent.layoutSpillOver()). //$NON-NLS-1$
			attr("width", plotArea.getWidth() - this._xAxisComponent.layoutSpillOver()). //$NON-NLS-1$
			attr("height", plotArea.getHeight() - this._yAxisComponent.layoutSpillOver()); //$NON-NLS-1$
	}
	
	/**
	 * Lays the axes out in passes, because each axis's preferred size changes the plot area of the
	 * other. The y axis is drawn first, then the x range is set and the x axis drawn. The x range
	 * is then reduced by the x spill-over and the axis redrawn. Finally the y range top is moved
	 * to the y spill-over, the domains are updated, and the y axis, transforms and grid lines are
	 * applied.
	 */
	protected void _updateAxes() {
		Bounds chartSize = this._getChartSize();
		Bounds plotArea = this._getPlotAreaBounds();
		

		boolean hasTemporal = this._currentData.hasTemporal();
		
		// The y axis may take at most half of the chart width, the same cap _getPlotAreaBounds
		// applies to its preferred size.
		RectStruct yAxisBounds = new RectStruct(0, 0, chartSize.getWidth() / 2.0, plotArea.getHeight());
		
		AbstractScale<Object,Object> scaleY = this.getYScale();
		// The range runs from the plot height down to 0, so larger values map to smaller SVG y
		// coordinates and appear higher.
		scaleY.range(Arrays.asList(plotArea.getHeight(), 0.0));

		Number valueTickInterval = this._valueAxisProperty.tickInterval();
		this._yAxisComponent.
				isNumericAxis(true).
				scale(scaleY).
				displayTickLabels(this._valueAxisProperty.showTickLabels()).
				displayAxisTitle(this._valueAxisProperty.showTitle()).
				displayTicks(this._valueAxisProperty.showTicks()).
				displayAxisLine(this._valueAxisProperty.showLine()).
				tickFormat(this._getYAxisTickFormatter()).
				tickInterval(valueTickInterval != null ? valueTickInterval.doubleValue() : null).
				tickGap(CommonUtils.LINEAR_AXIS_TICK_GAP).
				axisTitle(this._valueAxisProperty.title()).
				allowAutomaticAxisLayoutToChangeOrientation(true).
				bounds(yAxisBounds).
				axisTitleClass("axis-title"). //$NON-NLS-1$
				axisLabelClass("axis-label"). //$NON-NLS-1$
		        axisColor(this._valueAxisProperty.lineColor()).
		        tickColor(this._valueAxisProperty.tickColor()).
		        labelStyle(this._valueAxisProperty.tickLabelFont()).
		        titleStyle(this._valueAxisProperty.titleFont());
		
		this._dc.get("yAxis").call(this._yAxisComponent); //$NON-NLS-1$
		plotArea = this._getPlotAreaBounds();

		RectStruct xAxisBounds = new RectStruct(0, 0, chartSize.getWidth(), chartSize.getHeight() / 2.0);
		
		if (hasTemporal) {
			this.scale.get("x").range(Arrays.asList(plotArea.getLeft(), plotArea.getWidth() + plotArea.getLeft()));  //$NON-NLS-1$
		}
		else {
			((OrdinalScale)this.scale.get("x")).rangePoints(Arrays.asList(plotArea.getLeft(), plotArea.getWidth() + plotArea.getLeft()), _xRenderCategoricalValues.size() <= 1 ? 0 : 1);  //$NON-NLS-1$
		}
		
		this._xAxisComponent.
				isNumericAxis(hasTemporal).
				scale(this.scale.get("x")). //$NON-NLS-1$
				bounds(xAxisBounds).
				displayTickLabels(this._itemAxisProperty.showTickLabels()).
				displayAxisTitle(this._itemAxisProperty.showTitle()).
				displayTicks(this._itemAxisProperty.showTicks()).
				displayAxisLine(this._itemAxisProperty.showLine()).
				axisTitle(this._itemAxisProperty.title()).
				mode(this._itemAxisProperty.tickLabelMode()).
				rotateAngle(this._itemAxisProperty.tickLabelRotateAngle()).
				allowAutomaticAxisLayoutToChangeOrientation(true).
				tickFormat(hasTemporal ? null : this._getXAxisTickFormatter()).
				axisTitleClass("axis-title"). //$NON-NLS-1$
				axisLabelClass("axis-label.selectable"). //$NON-NLS-1$
				axisColor(this._itemAxisProperty.lineColor()).
				tickColor(this._itemAxisProperty.tickColor()).
				labelStyle(this._itemAxisProperty.tickLabelFont()).
				titleStyle(this._itemAxisProperty.titleFont());
		
		this._dc.get("xAxis").call(this._xAxisComponent); //$NON-NLS-1$
		
		plotArea = this._getPlotAreaBounds();
		if (hasTemporal) {
			// Second pass: the right end is pulled in by the spill-over the x axis reported after
			// being drawn, so the last tick label stays inside the chart.
			this.scale.get("x").range(Arrays.asList(plotArea.getLeft(), plotArea.getWidth() + plotArea.getLeft() - this._xAxisComponent.layoutSpillOver())); //$NON-NLS-1$
		}
		else {
			((OrdinalScale)this.scale.get("x")).rangePoints(Arrays.asList(plotArea.getLeft(), plotArea.getWidth() + plotArea.getLeft() - this._xAxisComponent.layoutSpillOver()), _xRenderCategoricalValues.size() <= 1 ? 0 : 1);  //$NON-NLS-1$
		}

		this._xAxisComponent.scale(this.scale.get("x")); //$NON-NLS-1$
		this._dc.get("xAxis").call(this._xAxisComponent); //$NON-NLS-1$
		
		plotArea = this._getPlotAreaBounds();		
		// The top of the y range is now the y axis spill-over instead of 0, leaving room for the
		// top tick label.
		scaleY.range(Arrays.asList(plotArea.getHeight(), this._yAxisComponent.layoutSpillOver()));
		
		// Update the domain only after the y scale range has been set
		this._updateDomain();
		
		this._yAxisComponent.scale(scaleY);		
		this._dc.get("yAxis").call(this._yAxisComponent);		 //$NON-NLS-1$

		plotArea = this._getPlotAreaBounds();

		// Apply possible x-axis layout changes to grid
		this._dc.get("xAxis").attr("transform", "translate( 0, " + plotArea.getHeight() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this._dc.get("yAxis").attr("transform", "translate( " + plotArea.getLeft() + ", 0" + " )"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		this._dc.get("xGridLines").attr("transform", "translate( 0, " + (plotArea.getHeight()) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this._dc.get("yGridLines").attr("transform", "translate( " + (plotArea.getLeft()) + ", 0" + " )"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Grid ticks are copied from the drawn axes so the grid lines align with the tick marks.
		// The bounds add the padding to the plot area origin, and the spill-over trims each grid
		// as it trims the clip.
		this._xAxisGridLines.
				bounds(new RectStruct(this._visualizationPadding.left + plotArea.getLeft(), this._visualizationPadding.top + plotArea.getTop(), plotArea.getWidth(), plotArea.getHeight() - this._yAxisComponent.layoutSpillOver())).
				displayGridlines(this._itemAxisProperty.showGridLines()).
				gridlineColor(this._itemAxisProperty.gridLineColor()).
				scale(this.scale.get("x")). //$NON-NLS-1$
				ticks(this._xAxisComponent.axis().ticks()).
		        dashArray(this._itemAxisProperty.gridPattern());
				
		this._yAxisGridLines.
				bounds(new RectStruct(this._visualizationPadding.left + plotArea.getLeft(), this._visualizationPadding.top + plotArea.getTop(), plotArea.getWidth() - this._xAxisComponent.layoutSpillOver(), plotArea.getHeight())).
				displayGridlines(this._valueAxisProperty.showGridLines()).
				gridlineColor(this._valueAxisProperty.gridLineColor()).
				scale(scaleY).
				ticks(this._yAxisComponent.axis().ticks()).
				dashArray(this._valueAxisProperty.gridPattern());
		
		this._dc.get("xGridLines").call(this._xAxisGridLines); //$NON-NLS-1$
		this._dc.get("yGridLines").call(this._yAxisGridLines); //$NON-NLS-1$
		
		// Done last, because the marker size depends on the final x range.
		this._updateOptimizedMarkerSize();
	}
	
	
	/**
	 * Sorts the value labels so that selected labels come first and filtered ones last,
	 * then hides labels that overlap labels already placed.
	 */
	protected void _updateLabelVisibility() {
		Selector labels = this._dc.get("labelsLayer").selectAll(".markerLabel"); //$NON-NLS-1$ //$NON-NLS-2$
		labels.sort2(new LabelSelectionComparator());

		// Overlap dropping is set not to remove nodes and is allowed to change visibility, so
		// hidden labels stay in the tree. Since the labels were sorted first, selected labels are
		// placed before the others.
		DropOverlap dropOverlap = ((RavePosition)(Rave.capabilities.extension("position"))).drop().remove(false).changeVisibilityAllowed(true); //$NON-NLS-1$
		labels.call(dropOverlap);
	}
	
	protected void _setLineInterpolation(String _interpolation) {
		this._linePathGenerator.interpolate(_interpolation);
	}
	
	/**
	 * Optimization applies only when the optimizeSize property is on and the category is Small.
	 * Compact height needs height < 200 and compact width needs width < 260, so 260×150 is Small
	 * with compact height only. Optimized mode uses fixed 4–20 marker sizes, the small font and
	 * zero padding. Otherwise sizes come from properties and the padding strings are evaluated
	 * against the root size and truncated to int.
	 */
	protected void _optimizeVisualizationSize() {
		boolean isOptimizedVisualization = (boolean)this._properties.getBoolean("optimizeSize").getValue() && this._sizeCategory == SizeCategory.Small; //$NON-NLS-1$
		boolean useCompactHeight = isOptimizedVisualization && _rootSize.getHeight() < SMALL_VISUALIZATION_HEIGHT;
		boolean useCompactWidth = isOptimizedVisualization && _rootSize.getWidth() < SMALL_VISUALIZATION_WIDTH;
		
		this._itemAxisProperty.setSmall(useCompactWidth, isOptimizedVisualization);
		this._valueAxisProperty.setSmall(useCompactHeight, isOptimizedVisualization);
		this._valueAxisScaleProperty.setSmall(useCompactHeight);
		
		if (isOptimizedVisualization) {
			this._minMarkerSize = 4;
			this._maxMarkerSize = 20;
			this._defaultFont = DEFAULT_FONT_SMALL;
			this._visualizationPadding.left = 0;
			this._visualizationPadding.top = 0;
			this._visualizationPadding.right = 0;
			this._visualizationPadding.bottom = 0;
		}
		else {
			this._minMarkerSize = ObjectConverter.toDouble(this._properties.getNumber("lineWithPoints.size.min").getValue()); //$NON-NLS-1$
			this._maxMarkerSize = ObjectConverter.toDouble(this._properties.getNumber("lineWithPoints.size.max").getValue()); //$NON-NLS-1$
			this._defaultFont = DEFAULT_FONT;
			this._visualizationPadding.left = (int)Rave2Common.evaluateSize((String)this._properties.getString("visualization.padding.left").getValue(), this._rootSize.getHeight()); //$NON-NLS-1$
			this._visualizationPadding.top = (int)Rave2Common.evaluateSize((String)this._properties.getString("visualization.padding.top").getValue(), this._rootSize.getWidth()); //$NON-NLS-1$
			this._visualizationPadding.right = (int)Rave2Common.evaluateSize((String)this._properties.getString("visualization.padding.right").getValue(), this._rootSize.getHeight()); //$NON-NLS-1$
			this._visualizationPadding.bottom = (int)Rave2Common.evaluateSize((String)this._properties.getString("visualization.padding.bottom").getValue(), this._rootSize.getWidth()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Derives the plot area from the chart size minus the axis preferred sizes, each capped at
	 * half the chart. For a 400×300 chart with a y axis of 50 and an x axis of 40 this gives x 50,
	 * width 350, height 260; a y axis preferring 250 would be capped at 200.
	 */
	protected Bounds _getPlotAreaBounds() {
		Bounds chartSize = this._getChartSize();
		double yAxisWidth = Math.min(this._yAxisComponent.getPreferredSize(), chartSize.getWidth() / 2.0);
		double xAxisHeight = Math.min(this._xAxisComponent.getPreferredSize(), chartSize.getHeight() / 2.0);
		
		return Bounds.fromXYWH(yAxisWidth, 0, chartSize.getWidth() - yAxisWidth, chartSize.getHeight() - xAxisHeight);
	}
	
	/**
	 * The chart size is the root size minus padding, with the origin at 0,0 inside the translated
	 * chartArea.
	 */
	protected Bounds _getChartSize() {
		return Bounds.fromXYWH(
				0, 
				0, 
				this._rootSize.getWidth() - this._visualizationPadding.left - this._visualizationPadding.right, 
				this._rootSize.getHeight() - this._visualizationPadding.top - this._visualizationPadding.bottom);
	}
	
	/**
	 * Only dirty properties are handled; each case updates the one thing that depends on it.
	 */
	protected void _processProperties(IRSRenderInvalidation _invalidation) {
		this._properties.forEach((_property) -> {
			String key = _property.getName();
			Object value = _property.getValue();
		
			if (_property.isDirty()) {
				switch(key) {
				case "backgroundColor": //$NON-NLS-1$
					this._dc.get("background").style("fill", value.toString()); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case "backgroundColor.elements": //$NON-NLS-1$
					this._dc.get("elementsBackground").style("fill", value.toString()); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case "valueAxis.zeroOrigin": //$NON-NLS-1$
					// Zero origin changes the y domain, which _updateDomain recomputes from the
					// values domain and the scale property.
					this._updateDomain();
					break;
				case "line.interpolate": //$NON-NLS-1$
					this._setLineInterpolation((String)value);
					break;
				case "valueAxis.logarithmic":
					this._setPathGenerators(); // need to set new y scale
					break;
				}
			}
		});
	
		// The color scale is rebuilt from the palette when data changed or the palette is dirty.
		// This reads the series slot of _renderData, so data must have been processed before.
		if (_invalidation.dataChanged() || this._colorCatPalette.isDirty()) {
			updateColorMapping(this.scale, this._renderData.getDataSet().getSlot(SERIES_SLOT).getDataItem()); 
		}
	}
	
	/**
	 * Joins series to ".element0" groups keyed by series key, so a series keeps its group across
	 * updates and only new or vanished keys enter or exit.
	 */
	protected Selector getItemSelector(List<LineSeries> data) {
		return _dc.get("elementsLayer").selectAll(".element0").data(data, new ValueFunction<Object, Object>() { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				LineSeries d = (LineSeries)data;
				return d.getKey();
			}});
	}
	
	/**
	 * Labels are joined against an empty list in optimized Small mode or when value labels are
	 * hidden, so every existing label group lands in the exit selection and is removed by _bind.
	 */
	protected Selector getLabelSelector(List<LineSeries> data) {
		List<LineSeries> labeledItems;
		if ((boolean)this._properties.getBoolean("optimizeSize").getValue() && this._sizeCategory == SizeCategory.Small || //$NON-NLS-1$
			!(boolean)this._properties.getBoolean("valueLabels.visible").getValue()) { //$NON-NLS-1$
			labeledItems = Collections.emptyList();
		}
		else {
			labeledItems = data;
		}
		return _dc.get("labelsLayer").selectAll(".element0label").data(labeledItems, new ValueFunction<Object, Object>() { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				LineSeries d = (LineSeries)data;
				return d.getKey();
			}});
	}
	
	/**
	 * Runs the enter, update and exit steps for series groups and label groups. With _zoomPan true
	 * only positions are refreshed: label groups are neither created nor removed, and decorations
	 * are skipped. When there are no series, both joins run against the empty list so every
	 * existing group exits.
	 */
	protected void _bind(IRSRenderNotification _notification, boolean _zoomPan) {
		List<LineSeries> data = this._renderData.getSeries();
		
		if (!data.isEmpty()) {
			Selector items = this.getItemSelector(data);
			this._createElement(items.enter());
			this._updateElement(items, _zoomPan);
			this._removeElement(items.exit());
			
			Selector labels = this.getLabelSelector(data);
			if (!_zoomPan) {
				this._createElementLabel(labels.enter(), _zoomPan);
			}
			this._updateElementLabel(labels, _zoomPan);
			if (!_zoomPan) {
				this._removeElementLabel(labels.exit());
			}
		}
		else {
			this._removeElement(this.getItemSelector(data).exit());
			this._removeElementLabel(this.getLabelSelector(data).exit());
		}
		
		if (!_zoomPan) {
			this._updateDecorations(_notification);
		}
	}

	/**
	 * Sets the y domain through ScaleUtil from the values domain and the axis scale property. The
	 * x domain is the date extent niced for temporal data, otherwise the category keys in tuple
	 * order. The color domain is set from series keys when that slot is mapped. Returns early
	 * without a data set.
	 */
	protected void _updateDomain() {
		if (this._renderData.getDataSet() == null ) {
			return;
		}
		
		IRSSlot categoriesSlot = this._renderData.getDataSet().getSlot(CATEGORIES_SLOT);
		IRSSlot seriesSlot = this._renderData.getDataSet().getSlot(SERIES_SLOT);
		IRSSlot valuesSlot = this._renderData.getDataSet().getSlot(VALUES_SLOT);

		
		IRSContDomain yDomain = (valuesSlot != null) ? ((IRSContDataItem)valuesSlot.getDataItem()).getDomain() : null;
		
		AbstractScale<Object, Object> yScale = this.getYScale();			
		_valueAxisScaleProperty.adjustPropertyState(true, yDomain);
		ScaleUtil.applyContinuousAxisDomain(yScale, yDomain, this._valueAxisScaleProperty);
		
		if (this._currentData.hasTemporal()) {
			Date minDate = null;
			Date maxDate = null;
			// The first non-null date seeds both bounds and later dates widen them. For tuples t3,
			// t1, t7, min and max start at t3, then min becomes t1 and max t7. With no non-null
			// dates both bounds stay null.
			for (IRSTuple tuple : categoriesSlot.getDataItem().asCat().getTuples()) {
				Date tupleDate = ((IRSTemporalTuple)tuple).getValue();
				if (tupleDate != null) {
					if (minDate == null && maxDate == null) {
						minDate = tupleDate;
						maxDate = tupleDate;
					}
					else if (tupleDate.before(minDate)) {
						minDate = tupleDate;
					}
					else if (tupleDate.after(maxDate)) {
						maxDate = tupleDate;
					}
				}
			}
			
			((LinearScale)this.scale.get("x")).domain(Arrays.asList(minDate, maxDate)).nice(); //$NON-NLS-1$
		}
		else {
			this.scale.get("x").domain(Rave2Common.mapTuples(categoriesSlot, (tup) -> (tup.getKey()))); //$NON-NLS-1$
		}
		
		if (seriesSlot.isMapped()) {
			this.scale.get("color").domain(Rave2Common.mapTuples(seriesSlot, (tup) -> (tup.getKey()))); //$NON-NLS-1$
		}
	}
	
	/**
	 * Replaces the "color" entry with a scale built from the palette and the series categories,
	 * passing null when there is no data item; callers read the scale from the map afterwards.
	 */
	protected AbstractScale<Object, Object> updateColorMapping(Map<String, AbstractScale<Object, Object>> scales, IRSDataItem _dataItem) { 
		scales.put("color", Rave2Common.catPaletteToScale(this._colorCatPalette, _dataItem == null ? null : _dataItem.asCat())); //$NON-NLS-1$
		
		return scales.get("color");		 //$NON-NLS-1$
	}
	
	/**
	 * On a logarithmic axis only exact powers of ten get labels. For 100, log10 is 2 and 2 % 1 is
	 * 0, so it is formatted; 50 gives about 1.699 and an empty label. Zero gives negative
	 * infinity, whose remainder is NaN, so it is unlabeled too.
	 */
	protected ValueFunction<Object, String> _getYAxisTickFormatter() {
		final Rave2LineRenderer my = this;
		if (this._getBooleanPropertyValue("valueAxis.logarithmic", false)) {
			return new ValueFunction<Object, String>() {
				@Override
				public String getValue(Object context, Object data, int index, int groupIndex) {
					if (Math.log10(Math.abs((Double)data)) % 1 == 0) {
						return my.getFormattedYValue((Double)data);
					}
					else {
						return "";
					}
				}
			};					
		}
		else {
			return new ValueFunction<Object, String>() {
				@Override
				public String getValue(Object context, Object data, int index, int groupIndex) {
					return my.getFormattedYValue((Double)data);
				}
			};
		}
	}

	/**
	 * Falls back to Double.toString when _processData has not yet cached a formatter.
	 */
	protected String getFormattedYValue(double _value) {
		return _valuesSlotLabelFormatter != null ? _valuesSlotLabelFormatter.format(_value) : Double.toString(_value);
	}
	
	/**
	 * An inactive property yields the supplied fallback instead of its stored value.
	 */
	private Boolean _getBooleanPropertyValue(String _key, Boolean _inactiveValue) {
		@SuppressWarnings("unchecked")
		IRSValueProperty<Boolean> property = (IRSValueProperty<Boolean>)_properties.getBoolean(_key);
		
		return property.isActive() ? property.getValue() : _inactiveValue;
	}
	
	/**
	 * Ordinal tick values are category keys; each is mapped to its tuple's label caption, or an
	 * empty string when the key is not in the render data.
	 */
	protected ValueFunction<Object, String> _getXAxisTickFormatter() {
		final Rave2LineRenderer my = this;
		return new ValueFunction<Object, String>() {
			@Override
			public String getValue(Object context, Object data, int index, int groupIndex) {
				LineCategory cat = my._renderData.getCategory((String)data);
				return cat != null ? cat.getTuple().getCaption(RSFormatKind.Label) : ""; //$NON-NLS-1$
			}
		};
	}

	protected String _getLineVisibility() {
		return (boolean)this._properties.getBoolean("lines.visible").getValue() ? "visible" : "hidden";
	}
	
	protected String _getMarkerVisibility() {
		return (boolean)this._properties.getBoolean("markers.visible").getValue() ? "visible" : "hidden";
	}
	
	/**
	 * Computes the pixel position of an item through the same category-to-x logic as the path
	 * generator, calling the scales without a scene context.
	 */
	protected static Point getPos(AbstractScale<Object, Object> _x, AbstractScale<Object, Object> _y, LineItem _lineItem, boolean _hasTemporal) {
		Object itemData = _hasTemporal ? ((IRSTemporalTuple) _lineItem.getCategory().getTuple()).getValue() : _lineItem.getCategory().getKey();
		return new Point((Double)_x.getValue(null, itemData, 0, 0), (Double)_y.getValue(null, _lineItem.getValue(), 0, 0));
	}
	
	/**
	 * SVG y grows downward, so a negative angle means the neighbour is above the point. Both
	 * neighbours above puts the label below; both below puts it on top. For mixed cases: previous
	 * at (-10,-10) gives -135° and next at (10,10) gives 45°; 180−135 = 45 is not under 30 but is
	 * over 30, so the label goes left.
	 */
	protected static String getPreferredLabelPosition(Point _prevCoord, Point _currentCoord, Point _nextCoord) {
		/*
		 * We can analyze the place of the previous coordinate relative to the current
		 * label position and select a suitable position. We know the size of the marker
		 * so we can also compute the top/left position by just adding/subtracting the
		 * relative offset (as set in _createLabelOffsetFunction()).
		 */
		if (_prevCoord == null || _nextCoord == null || _nextCoord.getX() < _currentCoord.getX() || _prevCoord.getX() > _currentCoord.getX()) {
			return "top";
		}

		double angleWithPreviousPoint = Math.atan2((_prevCoord.getY() - _currentCoord.getY()), (_prevCoord.getX() - _currentCoord.getX()));
		double angleWithNextPoint = Math.atan2((_nextCoord.getY() - _currentCoord.getY()), (_nextCoord.getX() - _currentCoord.getX()));
		
		if (angleWithNextPoint <= 0 && angleWithPreviousPoint <= 0) {
			return "bottom";
		}
		else if (angleWithNextPoint >= 0 && angleWithPreviousPoint >= 0) {
			return "top";
		}
		else if (180 - Math.abs(angleWithPreviousPoint * 180/Math.PI) < 30 &&
				 Math.abs(angleWithNextPoint * 180/Math.PI) < 30) {
			return "top";
		}
		else if (180 - Math.abs(angleWithPreviousPoint * 180/Math.PI) > 30) {
			return "left";
		}
		else {
			return "right";
		}
	}
	
	/**
	 * The logarithmic property decides the active y scale at each call, and falls back to linear
	 * when that property is inactive.
	 */
	private AbstractScale<Object, Object> getYScale() {
		return this._getBooleanPropertyValue("valueAxis.logarithmic", false) ? this.scale.get("yLogarithmic") : this.scale.get("yContinuous"); //$NON-NLS-1$
	}

	/**
	 * Creates one group per new series holding the line path and one marker path per item, keyed
	 * by item key. Only forecast series also get a dashed forecast path and a confidence polygon.
	 * An empty enter selection is returned untouched.
	 */
	protected Selector _createElement(Selector _items) {
		if (_items.empty()) {
			return _items;
		}
		
		Selector gelement = _items.append("g").attr("class", "element0");  //$NON-NLS-1$ //$NON-NLS-2$
		
		gelement.append("path").attr("class", "line selectable"). //$NON-NLS-1$ //$NON-NLS-2$
			attr("visibility", _getLineVisibility()). //$NON-NLS-1$
			attr("d", _createPathFunction(this._linePathGenerator, false)). //$NON-NLS-1$
			style("fill", "transparent").
			style("stroke", _createColorFunction(this.scale.get("color")));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// Markers can be shown either in actuals or forecasts
		
		gelement.selectAll(".marker").data(   //$NON-NLS-1$
				// Data
				new ValueFunction<Object, Object>() {
					@Override
					public Object getValue(Object context, Object data, int index, int groupIndex) {
						LineData.LineSeries series = (LineData.LineSeries)data;
						return series.getItems().toArray();
					}
				}, 
				
				// Key 
				new ValueFunction<Object, Object>() {
					@Override
					public Object getValue(Object context, Object data, int index, int groupIndex) {
						LineData.LineItem item = (LineData.LineItem)data;
						return item.getKey();
					}
				}
				).
				enter().append("path").  //$NON-NLS-1$
					attr("class", "marker selectable element");  //$NON-NLS-1$
		
		// Show forecast line, only when needed
		Selector forecastElements = gelement.filter(new ValueFunction<SceneNode, Boolean>() {
			@Override
			public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineSeries series = (LineSeries)data;
				return series.isForecast();
			}
		});
		
		forecastElements.append("path").  //$NON-NLS-1$
			attr("class", "forecastLine").
			style("fill", "transparent"). //$NON-NLS-1$
			style("stroke-dasharray", "7, 7");  //$NON-NLS-1$ //$NON-NLS-2$
		
		forecastElements.append("polygon").  //$NON-NLS-1$
			attr("class", "forecastConfidence selectable").
			style("fill-opacity", 0.15);  //$NON-NLS-1$
		
		return gelement;
	}
	
	/**
	 * Divides the x extent by the category count, with at least 1. Ordinal scales use rangeExtent
	 * and time scales use the range, whose ends are the extent. A 50–450 range with 8 categories
	 * gives 50 px per item, which CommonUtils turns into a size between the min and max. Without
	 * data the max size is used.
	 */
	protected void _updateOptimizedMarkerSize() {
		if (this._currentData != null) {
			AbstractScale<Object, Object> xScale = this.scale.get("x"); //$NON-NLS-1$
			List<Object> range = !this._currentData.hasTemporal() ? xScale.rangeExtent.getValue() : xScale.range();
			double scaleWidth = ((Double)range.get(range.size() - 1)) - ((Double)range.get(0));
			int numberOfItems = Math.max(this._renderData.getDataSet().getSlot(CATEGORIES_SLOT).getDataItem().asCat().getTuples().size(), 1);
			double itemWidth = scaleWidth / numberOfItems;
			this._optimizedMarkerSize = CommonUtils.optimizeMarkerSize(this._minMarkerSize, this._maxMarkerSize, itemWidth);
		}
		else {
			this._optimizedMarkerSize = this._maxMarkerSize;
		}
	}
	
	/**
	 * Positions of lines, forecast paths, confidence polygons and markers are always refreshed.
	 * Visibility, colors and marker symbols are refreshed only when not zooming or panning. The
	 * forecast path draws the series' forecast items, while the main line draws its actuals.
	 */
	protected Selector _updateElement(Selector _items, boolean _zoomPan) {
		boolean hasTemporal = this._currentData.hasTemporal();
		AbstractScale<Object, Object> scaleY = this.getYScale();
		
		Selector lineElement = _items.select(".line"); //$NON-NLS-1$
		
		lineElement.attr("d", _createPathFunction(this._linePathGenerator, false)); //$NON-NLS-1$
		
		if (!_zoomPan) {
			lineElement.attr("visibility", _getLineVisibility()). //$NON-NLS-1$
				style("stroke", _createColorFunction(this.scale.get("color"))); //$NON-NLS-1$
		}
		
		Selector forecastElement = _items.select(".forecastLine");  //$NON-NLS-1$
		
		forecastElement.attr("d", _createPathFunction(this._linePathGenerator, true)); //$NON-NLS-1$
		if (!_zoomPan) {
			forecastElement.attr("visibility", _getLineVisibility()). //$NON-NLS-1$
				style("stroke", _createColorFunction(this.scale.get("color"))); //$NON-NLS-1$
		}
		
		Selector forecastConfidence = _items.select(".forecastConfidence");  //$NON-NLS-1$
		forecastConfidence.attr("points", _createPolygonFunction(this.scale.get("x"), scaleY, hasTemporal));  //$NON-NLS-1$
		if (!_zoomPan) {
			forecastConfidence.attr("visibility", _getLineVisibility()). //$NON-NLS-1$
				style("fill", _createColorFunction(this.scale.get("color"))); //$NON-NLS-1$
		}
		
		Selector markers = _items.selectAll(".marker");  //$NON-NLS-1$
		
		markers.attr("transform", _createMarkerTranslationFunction(this.scale.get("x"), scaleY, hasTemporal));  //$NON-NLS-1$ //$NON-NLS-2$
		if (!_zoomPan) {
			markers.
				attr("d", _createMarkerSymbolFunction(this.getProperties(), this._optimizedMarkerSize)).  //$NON-NLS-1$
				attr("visibility", _getMarkerVisibility()). //$NON-NLS-1$
				style("stroke", _createColorFunction(this.scale.get("color"))); //$NON-NLS-1$
		}
		
		return _items;
	}

	/**
	 * Applies the same marker placement and, outside zoom or pan, the same symbol and stroke as
	 * _updateElement, but to a marker selection passed in directly.
	 */
	protected Selector _updateMarkers(Selector _items, boolean _zoomPan) {
		AbstractScale<Object, Object> scaleY = this.getYScale();
		_items.attr("transform", _createMarkerTranslationFunction(this.scale.get("x"), scaleY, this._currentData.hasTemporal())); //$NON-NLS-1$ //$NON-NLS-2$
		if (!_zoomPan) {
			_items.attr("d", _createMarkerSymbolFunction(this.getProperties(), this._optimizedMarkerSize)). //$NON-NLS-1$
			style("stroke", _createColorFunction(this.scale.get("color"))); //$NON-NLS-1$
		}
		
		return _items;
	}
	
	/**
	 * Opacities are set to zero on the exiting groups' parts before the groups are removed from
	 * the tree.
	 */
	protected Selector _removeElement(Selector _items) {
		_items.select(".line").style("stroke-opacity", 0); //$NON-NLS-1$ //$NON-NLS-2$
		_items.select(".forecastLine").style("stroke-opacity", 0); //$NON-NLS-1$ //$NON-NLS-2$
		_items.select(".forecastConfidence").style("stroke-opacity", 0); //$NON-NLS-1$ //$NON-NLS-2$
		_items.selectAll(".marker").style("fill-opacity", 0); //$NON-NLS-1$ //$NON-NLS-2$
		_items.remove();
		
		return _items;
	}
	
	/**
	 * Creates a label group per new series and one text node per item, keyed by item key like the
	 * markers. An empty enter selection is returned as is.
	 */
	protected Selector _createElementLabel(Selector _items, boolean _zoomPan) {
		if (_items.empty()) {
			return _items;
		}
		
		Selector gelement = _items.append("g").attr("class", "element0label");   //$NON-NLS-1$ //$NON-NLS-2$
		
		gelement.
			selectAll(".markerLabel").data( //$NON-NLS-1$
					// Data
					new ValueFunction<Object, Object>() {
						@Override
						public Object getValue(Object context, Object data, int index, int groupIndex) {
							LineData.LineSeries series = (LineData.LineSeries)data;
							return series.getItems().toArray();
						}
					}, 
					
					// Key 
					new ValueFunction<Object, Object>() {
						@Override
						public Object getValue(Object context, Object data, int index, int groupIndex) {
							LineData.LineItem item = (LineData.LineItem)data;
							return item.getKey();
						}
					}
					).
					enter().append("text"). //$NON-NLS-1$
						attr("class", "markerLabel"); //$NON-NLS-1$
		return gelement;
	}
	
	/**
	 * Uses the label color property, or, when contrast coloring is on, a color derived for
	 * accessibility from the value label color and the background. The elements background is used
	 * unless it is "transparent", in which case the chart background is used. Offsets use the
	 * bounding box of the first marker in the elements layer and the merged font size as the label
	 * height.
	 */
	protected Selector _updateElementLabel(Selector _items, boolean _zoomPan) {
		Color contrastLabelColor = Rave.rgb(this._properties.getColor("labelColor").getValue().toString()); //$NON-NLS-1$
		if ((boolean)this._properties.getBoolean("contrast.label.color").getValue()) { //$NON-NLS-1$
			String backgroundColor = this._properties.getColor("backgroundColor.elements").getValue().toString();
			if (backgroundColor.equals("transparent")) {
				backgroundColor = this._properties.getColor("backgroundColor").getValue().toString();
			}
			contrastLabelColor = Rave2Common.contrastColorAccessibility(
					Rave.rgb(this._properties.getColor("valueLabels.color").getValue().toString()),
					Rave.rgb(backgroundColor));
		}
		AbstractScale<Object, Object> scaleY = this.getYScale();
		boolean hasTemporal = this._currentData.hasTemporal();
		
		Selector markerLabels = _items.selectAll(".markerLabel")  //$NON-NLS-1$
			.attr("transform", _createMarkerTranslationFunction(this.scale.get("x"), scaleY, hasTemporal))  //$NON-NLS-1$ //$NON-NLS-2$
			.style("fill-opacity", _createLabelFillOpacityFunction())  //$NON-NLS-1$
			.style("fill", contrastLabelColor)  //$NON-NLS-1$
			.text(_createLabelTextFunction(this.getProperties(), this._percentFormatter))
			.call(Rave2Common.createLabelStyleFn(
				this._defaultFont,
				(Font)this._properties.getFont("valueLabels.font").getValue()))  //$NON-NLS-1$
			.each(_createLabelOffsetFunction(
				this.scale.get("x"),  //$NON-NLS-1$
				scaleY,
				RaveUtil.getInstance().getBBox(this._dc.get("elementsLayer").select(".marker").node()), //$NON-NLS-1$ //$NON-NLS-2$
				Font.merge(this._defaultFont, (Font)this._properties.getFont("valueLabels.font").getValue()).size.value, //$NON-NLS-1$
				this._getPlotAreaBounds(),
				hasTemporal));

		// Add a text shadow to the labels
		if ((boolean)this._properties.getBoolean("label.shadow").getValue()) { //$NON-NLS-1$
			// The shadow color is derived from the label color with contrastShift, so it stays
			// tied to the chosen label color.
			markerLabels.call(
					Rave2Common.textShadow(1, 1, 1, contrastLabelColor.contrastShift(21)));
		}
		
		return _items;
	}
	
	/**
	 * Zeroes fill opacity on exiting label groups, then removes them.
	 */
	protected Selector _removeElementLabel(Selector _items) {
		return _items.attr("fill-opacity", 0).remove(); //$NON-NLS-1$
	}
	
	/**
	 * Restyles existing lines and markers for selection, filtering and highlighting, then re-runs
	 * label overlap dropping when labels are visible. It updates both decoration controllers in
	 * chartArea and completes the notification as the last step.
	 */
	protected void _updateDecorations(IRSRenderNotification _notification) {
		Selector lineElements = this._dc.get("elementsLayer").selectAll(".line");  //$NON-NLS-1$//$NON-NLS-2$
		Selector lineMarkers = this._dc.get("elementsLayer").selectAll(".marker"); //$NON-NLS-1$ //$NON-NLS-2$
		
		lineElements.
			style("stroke-opacity", _createLineStrokeOpacityFunction()).  //$NON-NLS-1$
			attr("stroke-width", _createLineStrokeWidthFunction()); //$NON-NLS-1$
		
		lineMarkers.
			style("fill", _createMarkerFillFunction(this.scale.get("color"))).  //$NON-NLS-1$
			style("stroke-width", _createMarkerStrokeWidthFunction()). //$NON-NLS-1$
			style("fill-opacity", _createMarkerFillOpacityFunction()).  //$NON-NLS-1$
			style("stroke-opacity", _createMarkerStrokeOpacityFunction()); //$NON-NLS-1$
		
		if ((boolean)this._properties.getBoolean("valueLabels.visible").getValue()) { //$NON-NLS-1$
			this._updateLabelVisibility();
		}
		
		this._lineDecorations.update(this._dc.get("chartArea"), createDecorationData());
		this._markerDecorations.update(this._dc.get("chartArea"), this._renderData.getDataSet());
		
		_notification.complete();
	}
	
	/**
	 * Renders the series' actuals or forecast items through the shared generator, so interpolation
	 * and scales match across both paths.
	 */
	protected static ValueFunction<SceneNode, String> _createPathFunction(final LinePathGenerator _generator, final boolean _forecast) {
		return new ValueFunction<SceneNode, String>() {
			@Override
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineData.LineSeries series = (LineData.LineSeries)data;
				return _generator.getValue(context, _forecast ? series.getForecast() : series.getActuals(), index, groupIndex);
			}
		};
	}
	
	/**
	 * The symbol type comes from the property on each call, while the size is the value captured
	 * when the function is created.
	 */
	protected static Symbol _createMarkerSymbolFunction(IRSProperties _props, final double _markerSize) {
		return Rave.svg.symbol().type((String)_props.getEnum("lineWithPoints.symbol").getValue()). //$NON-NLS-1$
			size(_markerSize);
	}
	
	/**
	 * Returns a translate string for the item's pixel position, using the date or the key as in
	 * getPos.
	 */
	protected static ValueFunction<SceneNode, String> _createMarkerTranslationFunction(final AbstractScale<Object, Object> _x, final AbstractScale<Object, Object> _y, final boolean _hasTemporal) {
		return new ValueFunction<SceneNode, String>() {
			@Override
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineData.LineItem d = (LineData.LineItem)data;
				Object itemData = _hasTemporal ? ((IRSTemporalTuple)d.getCategory().getTuple()).getValue() : d.getCategory().getKey();
				return Rave2Common.translate((Double)_x.getValue(context, itemData, index, groupIndex), (Double)_y.getValue(context, d.getValue(), index, groupIndex));
			}
		};
	}
	
	/**
	 * Colors a series by its key and an item by its series key, so a line and its markers share a
	 * color; any other datum is black.
	 */
	protected static ValueFunction<SceneNode, Color> _createColorFunction(final AbstractScale<Object,Object> _color) {
		return new ValueFunction<SceneNode, Color>() {
			@Override
			public Color getValue(SceneNode context, Object data, int index, int groupIndex) {
				if (data instanceof LineData.LineSeries) {
					return Rave.rgb(_color.getValue(context, ((LineData.LineSeries)data).getKey(), index, groupIndex));
				}
				else if (data instanceof LineData.LineItem) {
					return Rave.rgb(_color.getValue(context, ((LineData.LineItem)data).getSeries().getKey(), index, groupIndex));
				}
				else {
					return Rave.rgb("black"); //$NON-NLS-1$
				}
			}
		};
	}
	
	/**
	 * In annotated data, items with no key driver are filled white while keeping the
	 * series-colored stroke.
	 */
	protected static ValueFunction<SceneNode, Color> _createMarkerFillFunction(final AbstractScale<Object, Object> _color) {
		return new ValueFunction<SceneNode, Color>() {
			@Override
			public Color getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineItem d = (LineData.LineItem)data;
				
				if (d.getSeries().getData().isAnnotated() && d.getKeyDriver() == KeyDriverType.none) {
					return Rave.rgb("white"); //$NON-NLS-1$
				}
				
				return Rave.rgb(_color.getValue(context, d.getSeries().getKey(), index, groupIndex));
			}
		};
	}
	
	/**
	 * Checks run in order: highlighted items get 2, annotated items without a key driver get 1.
	 * Non-forecast, filtered or dimmed items then get 0, and only the remaining forecast items get
	 * 2.
	 */
	protected static ValueFunction<SceneNode, Number> _createMarkerStrokeWidthFunction() {
		return new ValueFunction<SceneNode, Number>() {
			@Override
			public Number getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineItem d = (LineData.LineItem)data;
				if (d.isHighlighted()) {
					return 2;
				}
				
				if (d.getSeries().getData().isAnnotated() && d.getKeyDriver() == KeyDriverType.none) {
					return 1;
				}
				
				if (!d.isForecast() || d.isFiltered() || (!d.isSelected() && d.getSeries().getData().hasSelection())) {
					return 0;
				}
				
				return 2;
			}
		};
	}
	
	/**
	 * Forecast markers are unfilled; filtered items and unselected items while a selection exists
	 * get 0.15; everything else gets 0.8.
	 */
	protected static ValueFunction<SceneNode, Number> _createMarkerFillOpacityFunction() {
		return new ValueFunction<SceneNode, Number>() {
			@Override
			public Number getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineItem d = (LineData.LineItem)data;
				
				return d.isForecast() ? 0 : (d.isFiltered() ? 0.15 : (!d.isSelected() && d.getSeries().getData().hasSelection() ? 0.15 : 0.8));
			}
		};
	}
	
	/**
	 * Only annotated data gets a value: 0.15 for dimmed or filtered items, 0.8 for items without a
	 * key driver, and null otherwise.
	 */
	protected static ValueFunction<SceneNode, Number> _createMarkerStrokeOpacityFunction() {
		return new ValueFunction<SceneNode, Number>() {
			@Override
			public Number getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineItem d = (LineData.LineItem)data;
				
				if (d.getSeries().getData().isAnnotated()) {
					if ((!d.isSelected() && d.getSeries().getData().hasSelection()) || d.isFiltered()) {
						return 0.15;
					}
					else if (d.getKeyDriver() == KeyDriverType.none) {
						return 0.8;
					}
				}
				return null;
			}
		};
	}

	/**
	 * "Percent" divides by the category total and "PercentOfColor" by the series total, each
	 * giving an empty label when that total is zero. A value of 25 with a total of 200 formats
	 * 0.125. "Value" and any unlisted format return the item caption.
	 */
	protected static ValueFunction<SceneNode, String> _createLabelTextFunction(IRSProperties _props, final IRSFormatter _percentFormatter) {
		return new ValueFunction<SceneNode, String>() {
			@Override
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineData.LineItem d = (LineData.LineItem)data;
				String labelFormat = (String)_props.getEnum("valueLabels.format").getValue(); //$NON-NLS-1$
				
				switch(labelFormat) {
					case "Value": //$NON-NLS-1$
					default:
						return d.getCaption();
					case "Percent": //$NON-NLS-1$
						return Double.compare(d.getCategory().getTotal(), 0) != 0 ? _percentFormatter.format(d.getValue() / d.getCategory().getTotal()) : ""; //$NON-NLS-1$
					case "PercentOfColor": //$NON-NLS-1$
						return Double.compare(d.getSeries().getTotal(), 0) != 0 ? _percentFormatter.format(d.getValue() / d.getSeries().getTotal()) : ""; //$NON-NLS-1$
				}
			}
		};
	}
	
	/**
	 * Walks the forecast items forward using the high bounds, then backward using the low bounds,
	 * so the points outline a closed band. With three items, i = 0..2 uses items 0, 1, 2 and i =
	 * 3..5 uses 2·3−i−1 = 2, 1, 0. An item without a bound falls back to its value.
	 */
	protected static ValueFunction<SceneNode, String> _createPolygonFunction(
			final AbstractScale<Object, Object> _x,
			final AbstractScale<Object, Object> _y, 
			final boolean _hasTemporal) {
		return new ValueFunction<SceneNode, String>() {
			@Override
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineData.LineSeries d = (LineData.LineSeries)data;
				List<String> pointData = new ArrayList<>();
				List<LineData.LineItem> forecastPoints = d.getForecast();
				
				for(int i = 0; i < 2 * forecastPoints.size(); ++i) {
					LineData.LineItem item;
					Double ypos;
					
					if (i < forecastPoints.size()) {
						item = forecastPoints.get(i);
						ypos = (Double)_y.getValue(context, item.getForecastHighConfidence() != null ? item.getForecastHighConfidence().doubleValue() : item.getValue(), index, groupIndex);
					}
					else {
						item = forecastPoints.get(2*forecastPoints.size() - i - 1);
						ypos = (Double)_y.getValue(context, item.getForecastLowConfidence() != null ? item.getForecastLowConfidence().doubleValue() : item.getValue(), index, groupIndex);
					}
					Object itemData = _hasTemporal ? ((IRSTemporalTuple) item.getCategory().getTuple()).getValue() : item.getCategory().getKey();
					
					Double xpos = (Double)_x.getValue(context, itemData, index, groupIndex);
					
					pointData.add(xpos.toString() + "," + ypos.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				return String.join(" ", pointData);
			}
		};
	}

	/**
	 * Filtered labels are fully transparent; labels of unselected items while a selection exists
	 * fade to 0.15, the rest show at 0.8.
	 */
	protected static ValueFunction<SceneNode, Number> _createLabelFillOpacityFunction() {
		return new ValueFunction<SceneNode, Number>() {
			@Override
			public Number getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineData.LineItem d = (LineData.LineItem)data;
				return d.isFiltered() ? 0 : (!d.isSelected() && d.getSeries().getData().hasSelection() ? 0.15 : 0.8);
			}
		};
	}

	/**
	 * Filtered series fade to 0.15. With no selection every other series shows at 0.8; with a
	 * selection only selected or highlighted series stay at 0.8.
	 */
	protected static ValueFunction<SceneNode, Number> _createLineStrokeOpacityFunction() {
		return new ValueFunction<SceneNode, Number>() {
			@Override
			public Number getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineSeries d = (LineSeries)data;
				
				if (d.isFiltered()) {
					return 0.15;
				}
				else if (!d.getData().hasSelection()) {
					return 0.8;
				}
				else {
					return (!d.isSelected() && !d.isHighlighted()) ? 0.15 : 0.8;
				}
			}
		};
	}
	
	/**
	 * Highlighted series draw at 2.5, all others at 1.7.
	 */
	protected static ValueFunction<SceneNode, Number> _createLineStrokeWidthFunction() {
		return new ValueFunction<SceneNode, Number>() {
			@Override
			public Number getValue(SceneNode context, Object data, int index, int groupIndex) {
				LineSeries d = (LineSeries)data;
				return d.isHighlighted() ? 2.5 : 1.7;
			}
		};
	}

	/**
	 * Places each label relative to its marker from the direction chosen by
	 * getPreferredLabelPosition, with a 2 px gap. Top and bottom use half the marker height, and
	 * bottom adds the label height. Left and right use half the marker width and set the anchor to
	 * end or start. A bottom offset whose value plus half the label height exceeds the plot height
	 * is switched to the top offset.
	 */
	protected static CallbackFunction<SceneNode> _createLabelOffsetFunction(
			final AbstractScale<Object, Object> _x,
			final AbstractScale<Object,Object> _y, 
			final RaveRect _symbolBounds, 
			final double labelHeight, 
			final Bounds _plotArea,
			final boolean _hasTemporal) {
		final double padding = 2;
		return new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode ctx, Object data, int index, int groupIndex) {
				LineData.LineItem d = (LineData.LineItem)data;
				
				int idx = d.getIndex();
				LineData.LineSeries series = d.getSeries();
				Point previous = idx > 0 ? getPos(_x, _y, series.getItems().get(idx - 1), _hasTemporal) : null;
				Point next = idx < series.getItems().size() - 1 ? getPos(_x, _y, series.getItems().get(idx + 1), _hasTemporal) : null;
				Point current = getPos(_x, _y, d, _hasTemporal);

				String labelposition = getPreferredLabelPosition(previous, current, next);
				
				double x = 0;
				double y = 0;
				String anchor = "middle";

				switch(labelposition) {
					case "top":  //$NON-NLS-1$
						y = -(_symbolBounds.height / 2 + padding);
						break;
					case "bottom":  //$NON-NLS-1$
						y = _symbolBounds.height / 2 + labelHeight + padding;
						if (y + labelHeight / 2 > _plotArea.getHeight()) {
							// If on the bottom outside visible area, then put on top
							y = -(_symbolBounds.height / 2 + padding);
						}
						break;
					case "left":  //$NON-NLS-1$
						x = -(_symbolBounds.width / 2 + padding);
						y = labelHeight / 2;
						anchor = "end";
						break;
					case "right": //$NON-NLS-1$
						x = _symbolBounds.width / 2 + padding;
						y = labelHeight / 2;
						anchor = "start";
				}
				
				Rave.select(ctx).
					attr("dx", x).  //$NON-NLS-1$
					attr("dy", y).  //$NON-NLS-1$
					style("text-anchor", anchor); //$NON-NLS-1$
			}
		};
	}
	
	/**
	 * Orders selected items before unselected ones and filtered items last; pairs it cannot order,
	 * including non-item data, compare as 0.
	 */
	class LabelSelectionComparator implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			if (obj1 instanceof LineItem && obj2 instanceof LineItem) {
				LineItem item1 = (LineItem)obj1;
				LineItem item2 = (LineItem)obj2;
				if ((item1.isSelected() && !item2.isSelected()) || item2.isFiltered()) {
					return -1;
				}
				else if ((!item1.isSelected() && item2.isSelected()) || item1.isFiltered()) {
					return 1;
				}
			}
			return 0;
		}
	}

	@Override
	protected double getMinimalVisualizationWidth() {
		return MIN_VISUALIZATION_WIDTH;
	}

	@Override
	protected double getMinimalVisualizationHeight() {
		return MIN_VISUALIZATION_HEIGHT;
	}
}
