/*
 * Draws a bubble chart with Rave: each data point of the first data set becomes an SVG path symbol
 * placed by the x and y scales, sized through a linear size scale and filled from a color scale,
 * with an optional multi-line text label. The host calls init once, which builds the scale map,
 * the axis and grid components, the layered SVG groups kept in _dc and the line and marker
 * decoration controllers. setData only stores the incoming data; render then processes data, then
 * properties, recalculates the layout and binds points to path and label elements by their key.
 * Nearly every helper reads _renderData and the shared scale map, so those helpers can run only
 * after a render has processed data once.
 */
package com.ibm.vida.vizbundles.rave2bubble.renderer;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.Color;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Symbol;
import com.ibm.vida.rave.ext.axis.AxisComponentUtil;
import com.ibm.vida.rave.ext.axis.GridComponentUtil;
import com.ibm.vida.rave.ext.axis.RaveAxis;
import com.ibm.vida.rave.ext.position.RavePosition;
import com.ibm.vida.rave.ext.position.drop.DropOverlap;
import com.ibm.vida.rave.ext.symbol.RaveSymbol;
import com.ibm.vida.rave.ext.text.TextExtensions;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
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
import com.ibm.vida.vizbundles.common.rendering.decorations.LineDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.ScalesImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.BubbleDecorationsData;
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
import com.ibm.vipr.renderingservice.api.IRenderingService;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSDataItemType;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSBooleanProperty;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSContPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.CatEncoding;
import com.ibm.vipr.renderingservice.util.ContEncoding;
import com.ibm.vipr.renderingservice.util.RSContDomain;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Rave2Bubble visualization source code
 * 
 */
public class Rave2BubbleRenderer extends VidaRenderingServiceLegendBase
{

    /**
     * Slot names serve two purposes: they look up slots in the first data set, and the x and y
     * names are also prefixes of the scale map keys built in _createScales, such as x plus
     * "Continuous".
     */
    protected static final String X_SLOT = "x";
    protected static final String Y_SLOT = "y";
    protected static final String CATEGORIES_SLOT = "categories";
    protected static final String SIZE_SLOT = "size";
    protected static final String COLOR_SLOT = "color";

    // visualization size limits
    private static final int SMALL_VISUALIZATION_WIDTH = 250;
    /**
     * With the width above, these set the size category in _recalcLayout: Small when the width is
     * at most 250 or the height at most 200, Large only when the width is at least 410 and the
     * height at least 320, Medium otherwise.
     */
    private static final int SMALL_VISUALIZATION_HEIGHT = 200;
    private static final int LARGE_VISUALIZATION_WIDTH = 410;
    private static final int LARGE_VISUALIZATION_HEIGHT = 320;

    /**
     * Reported through getMinimalVisualizationWidth and getMinimalVisualizationHeight at the end
     * of the class.
     */
    private static final double MIN_VISUALIZATION_WIDTH = 180;
    private static final double MIN_VISUALIZATION_HEIGHT = 90;

    /**
     * Base font for axis text and labels; _optimizeVisualizationSize switches _defaultFont to the
     * 0.65em variant when the compact small layout applies, and Font.merge lays the property fonts
     * over whichever one is current.
     */
    private static final Font DEFAULT_FONT = Font.create(null, Length.parse("0.75em"), null, null);
    private static final Font DEFAULT_FONT_SMALL = Font.create(null, Length.parse("0.65em"), null, null);

    //Capabilities of the renderer
    private static final Capability CAPABILITY_CATSIZE = Capability.limit(  CATEGORIES_SLOT,
                                                                           5000 );
    /**
     * Returned by getCapabilities together with the category and data limits: 5000 categories, 200
     * color values and 5000 data rows.
     */
    private static final Capability CAPABILITY_COLORSIZE = Capability.limit( COLOR_SLOT,
                                                                             200 );
    private static final Capability CAPABILITY_DATASIZE = Capability.limit( "data",
                                                                            5000 );

    /**
     * Data exactly as last given to setData; nothing is derived from it until render sees a data
     * invalidation. getEncodings and the decoration calls read it directly.
     */
    protected IRenderingServiceData _currentData;
    /**
     * Set by _processData to the same object as _currentData. Scale selection, domains, tick
     * formatters and the fill, stroke and opacity functions all read this field, so it has to be
     * set before any of them run.
     */
    protected IRenderingServiceData _renderData; // aggregated data, is used for rendering
    /**
     * Category key to tuple for the x slot, rebuilt in _processData; the x tick formatter reads
     * captions from it and _updateAxes uses its size to choose the point padding of the ordinal
     * range.
     */
    protected Map<String, IRSTuple> _xRenderCategoricalValues;
    /**
     * Same mapping for the y slot, used by the y tick formatter and the y range padding.
     */
    protected Map<String, IRSTuple> _yRenderCategoricalValues;
    protected IRSCatPaletteProperty _colorCatPalette;
    protected IRSContPaletteProperty _colorContPalette;
    protected boolean _xIsCategorical;
    protected boolean _yIsCategorical;
    /**
     * Named selectors for the SVG nodes built in _createCanvas, such as chartArea, clip,
     * background and the element and label layers; layout, binding and decorations all reach their
     * nodes through this map.
     */
    protected Map<String, Selector> _dc;
    protected IRSProperties _properties;
    protected IRSDataContext _dataContext;
    /**
     * Full render size, refreshed on each layout pass; _getChartSize subtracts the padding from
     * it.
     */
    protected Dim _rootSize;
    /**
     * Changed field by field in _optimizeVisualizationSize rather than replaced, then read by
     * _getChartSize, the chartArea translation and the grid bounds.
     */
    protected Insets _visualizationPadding;
    /**
     * Small, Medium or Large, chosen in _recalcLayout; it drives the compact layout, hides labels
     * when size optimisation is on and caps the smallest bubble.
     */
    SizeCategory _sizeCategory;
    // non skinnable property
    protected Font _defaultFont;
    // scales
    protected Map<String, AbstractScale<Object, Object>> scale;

    // axis and axis labels
    protected AxisComponentUtil _xAxisComponent;
    /**
     * Each axis gets its own component from the axis extension; x is oriented bottom and y left in
     * _createAxes.
     */
    protected AxisComponentUtil _yAxisComponent;

    /**
     * Per-axis scale settings whose state follows the mapped slot; setProperty and _processData
     * refresh them, and ScaleUtil reads them when the continuous axis domains are applied.
     */
    protected AxisScaleProperty _valueAxisScaleProperty = null;
    protected AxisScaleProperty _itemAxisScaleProperty = null;

    /**
     * Grid line helpers kept apart from the axes; _updateAxes feeds them the tick values, ticks
     * and scales of the matching axis so grid lines line up with ticks.
     */
    protected GridComponentUtil _xAxisGridLines;
    protected GridComponentUtil _yAxisGridLines;

    /**
     * Resources handed over in init and kept for the lifetime of the renderer.
     */
    protected Map<String, Object> _resources;

    /**
     * Host API from init, passed to both decoration controllers.
     */
    private IRSHostAPI _hostApi;

    /**
     * Created in _initDecorations; it supplies legend entries in getEncodings and draws into
     * chartArea on each bind.
     */
    private LineDecorationsController _lineDecorations;

    private MarkerDecorationsController _markerDecorations;

    /**
     * The item axis properties belong to the horizontal x slot and the value axis properties to
     * the vertical y slot; _processData assigns their slots.
     */
    private AxisProperty _itemAxisProperty;

    private AxisProperty _valueAxisProperty;

    public Rave2BubbleRenderer()
    {
        super();

        // The selector, scale and category maps exist from construction so that init,
        // _createScales and _processData only fill them; the scale objects themselves are added in
        // _createScales.
        _dc = new HashMap<String, Selector>();
        scale = new HashMap<String, AbstractScale<Object, Object>>();

        _xRenderCategoricalValues = new HashMap<String, IRSTuple>();
        _yRenderCategoricalValues = new HashMap<String, IRSTuple>();
    }

    @Override
    public void init( final IRSInitializationParameters _params, IRSHostAPI _hostApi, final Map<String, Object> _resources, final IRenderingService.IInitCompleteCallback _initComplete, final IRenderingService.IInitFailedCallback _initFailed )
    {
        // Properties and data context are kept before the surface setup, which may throw, so
        // getProperties and setProperty have them even when initialisation fails.
        _properties = _params.getProperties();
        _dataContext = _params.getDataContext();
        this._hostApi = _hostApi;

        _visualizationPadding = new Insets();
        _defaultFont = DEFAULT_FONT;

        // Throughout this renderer the item axis is the horizontal x axis and the value axis the
        // vertical y axis.
        _itemAxisProperty = new AxisProperty( "itemAxis", _properties );
        _valueAxisProperty = new AxisProperty( "valueAxis", _properties );

        _valueAxisScaleProperty = new AxisScaleProperty( "valueAxis", _properties );
        _itemAxisScaleProperty = new AxisScaleProperty( "itemAxis", _properties );

        // Categorical and continuous color palettes; updateColorMapping turns one of them into the
        // color scale depending on the color slot's data type.
        _colorCatPalette = _properties.getCatPalette( "colors.categories" );
        _colorContPalette = _properties.getContPalette( "colors.color" );

        this._resources = _resources;

        try
        {
            // Sets up the Rave surface with the bundle's stylesheet; everything that follows draws
            // under getBundleRoot.
            initRaveSurface( _params.getRenderSurface(), _params.getFormat(), Arrays.asList( "rave2bubble.css" ) );
            // Without a bundle root no scene is built, yet init still reports completion.
            // _createScales must come first because getXScale, getYScale and the size range read
            // its map entries.
            if ( getBundleRoot() != null )
            {
                _createScales();
                _createAxes();
                _createCanvas();
                _initDecorations();
            }
            _initComplete.call();
        }
        catch ( Exception e )
        {
            // Any exception from surface setup or scene building is passed to the failure
            // callback, and completion is not reported.
            _initFailed.call( e );
        }
    }

    protected void _initDecorations()
    {
        // The suppliers are evaluated each time the decoration renderers ask, so they see the
        // current data set, scales, chart area and element background box rather than values from
        // init time; only the clip reference and font are fixed here.
        BubbleDecorationsData decorationsData = new BubbleDecorationsData( ()->_renderData.getDataSetAt( 0 ),
                                                                        ()->new ScalesImpl( getXScale(), getYScale(), null, null ),
                                                                        ()->_properties,
                                                                        ()->_dc.get( "chartArea" ).node().getBoundingClientRect(),
                                                                        ()->Rave.util.getBBox( _dc.get( "elementsBackground" ).node() ),
                                                                        Rave2Common.svgRef( "chartClip" + getUniqueBundleId() ),
                                                                        DEFAULT_FONT );

        LineRenderersImpl lineRenderers = new LineRenderersImpl(
                                                                 new BaseLineRenderer( decorationsData ),
                                                                 new TrendLineRenderer( decorationsData ),
                                                                 new PolyFitLineRenderer( decorationsData ) );

        _lineDecorations = new LineDecorationsController( lineRenderers, _hostApi );
        // Each line decoration kind is registered against both the x and y slots, matching the two
        // entries built by createDecorationData.
        _lineDecorations.registerSlots( Decoration.baseLines, Arrays.asList( X_SLOT, Y_SLOT ) );
        _lineDecorations.registerSlots( Decoration.trendLines, Arrays.asList( X_SLOT, Y_SLOT ) );
        _lineDecorations.registerSlots( Decoration.polyFitLines, Arrays.asList( X_SLOT, Y_SLOT ) );

        MarkerRenderersImpl markerRenderers = new MarkerRenderersImpl( new DataMarkerRenderer( decorationsData ),
                                                                       new FreeMarkerRenderer( decorationsData ),
                                                                       new DataPointMarkerRenderer( decorationsData ) );

        // Marker decorations take the whole first data set in update and getEncodingEntries
        // instead of registered slots.
        _markerDecorations = new MarkerDecorationsController( markerRenderers, _hostApi );
    }

    @Override
    public void setData( final IRenderingServiceData _data )
    {
        // Null data is ignored, so the previously stored data remains in place for the next
        // render.
        if ( _data == null )
        {
            return;
        }

        // Only stored here; the derived state in _renderData, the category maps and the scale
        // domains changes when render runs with a data invalidation.
        _currentData = _data;
    }

    @Override
    public void setProperty( final String _name, final Object _value )
    {
        switch ( _name )
        {
            // The contrast color and shadow settings only make sense with visible labels, so their
            // active state follows labels.visible.
            case "labels.visible":
                _properties.get( "contrast.label.color" ).setActive( (boolean) _value );
                _properties.get( "label.shadow" ).setActive( (boolean) _value );
                break;

            // Changing the logarithmic flag or the bounds can require the x axis scale property
            // state to be recomputed from the x slot's type and domain.
            case "itemAxis.logarithmic":
            case "itemAxis.minValue":
            case "itemAxis.maxValue":
                _setItemAxisScalePropertyState();
                break;

            case "valueAxis.logarithmic":
            case "valueAxis.minValue":
            case "valueAxis.maxValue":
                _setValueAxisScalePropertyState();
                break;
        }
    }

    @Override
    public IRSProperties getProperties()
    {
        return _properties;
    }

    @Override
    public IRSPropertyApi getPropertyApi()
    {
        return new Rave2BubblePropertyApi();
    }

    private void _setItemAxisScalePropertyState()
    {
        // Before the first processed data there is no slot to inspect, so the property state stays
        // as it is.
        if ( _renderData == null )
        {
            return;
        }

        // Only the first data set is used by this renderer.
        IRSDataSet data0 = _renderData.getDataSetAt( 0 );
        setAxisScalePropertyState( data0.getSlot( X_SLOT ), _itemAxisScaleProperty );
    }

    private void _setValueAxisScalePropertyState()
    {
        if ( _renderData == null )
        {
            return;
        }

        IRSDataSet data0 = _renderData.getDataSetAt( 0 );
        setAxisScalePropertyState( data0.getSlot( Y_SLOT ), _valueAxisScaleProperty );
    }

    private void setAxisScalePropertyState( IRSSlot _slot, AxisScaleProperty _axisScaleProperty )
    {
        // Continuous items pass their domain so the property can relate its limits to the data;
        // any other type passes false and a null domain.
        IRSDataItem dataItem = _slot.getDataItem();
        boolean isContinuous = dataItem.getType() == RSDataItemType.Cont;
        _axisScaleProperty.adjustPropertyState( isContinuous, isContinuous ? dataItem.asCont().getDomain() : null );
    }

    @Override
    public void render( final IRSRenderInvalidation _invalidation, final IRSRenderNotification _notification )
    {
        // A zero width or height leaves nothing to draw, so the notification completes at once and
        // no data or properties are processed.
        Dimension renderDim = getDimension();
        if ( Double.compare( renderDim.getHeight(), 0 ) == 0 || Double.compare( renderDim.getWidth(), 0 ) == 0 )
        {
            _notification.complete();
            return;
        }

        // Data is handled before properties because _processProperties updates the color mapping
        // from _renderData, which _processData sets.
        if ( _invalidation.dataChanged() )
        {
            _processData( _currentData );
        }

        if ( _invalidation.propertiesChanged() )
        {
            _processProperties( _invalidation );
        }

        // Any of the three invalidations can change axis sizes, padding or bubble ranges, so the
        // whole layout is recalculated.
        if ( _invalidation.dataChanged() || _invalidation.sizeChanged() || _invalidation.propertiesChanged() )
        {
            _recalcLayout();
        }

        // With nothing changed the scene is left as is; otherwise elements are rebound with
        // zoomPan false, which also refreshes symbols, colors and removals.
        if ( !_invalidation.propertiesChanged() && !_invalidation.sizeChanged() && !_invalidation.dataChanged() )
        {
            _notification.complete();
        }
        else
        {
            _bind( _notification, false );
        }
    }

    @Override
    public List<IRSEncoding> getEncodings()
    {
        // Returns an empty list when there is no first data set; otherwise one entry per mapped
        // size or color slot plus an optional annotations entry.
        List<IRSEncoding> encodings = new ArrayList<>();

        if ( _currentData.getDataSetAt( 0 ) != null )
        {
            String encodingId;

            IRSSlot colorSlot = _currentData.getDataSetAt( 0 ).getSlot( COLOR_SLOT );
            IRSSlot sizeSlot = _currentData.getDataSetAt( 0 ).getSlot( SIZE_SLOT );
            // The size legend is built only for a mapped size slot, whose item is read as
            // continuous.
            if ( sizeSlot.isMapped() )
            {
                IRSDataItem dataItem = sizeSlot.getDataItem();
                // Caption priority: the size.title property value when that property exists and
                // yields a value, otherwise the data item's label caption.
                String caption = _properties.getString( "size.title" ) != null ? _properties.getString( "size.title" ).<String> peekValue() : null;
                caption = (caption != null) ? caption : dataItem.getCaption( RSFormatKind.Label );
                final String subCaption = dataItem.getSubCaption( RSFormatKind.Label );

                AbstractScale<Object, Object> sizeScale = scale.get( SIZE_SLOT );
                // Apply the min and max explicit to calculate the size scale domain correct
                IRSContDomain sizeDomain = dataItem.asCont().getDomain();
                // The explicit bubble size minimum and maximum are applied to the size scale
                // first, and the legend domain is then read back from that scale, so the legend
                // shows the range bubbles are actually scaled over.
                ScaleUtil.applyContinuousDomain( sizeScale, sizeDomain, _properties.getNumber( "bubble.size.minValue" ) != null ? _properties.getNumber( "bubble.size.minValue" ).<Number> peekValue() : null, _properties.getNumber( "bubble.size.maxValue" ) != null ? _properties.getNumber( "bubble.size.maxValue" ).<Number> peekValue() : null, true );
                // The new domain keeps the data domain's explicit flag while taking both bounds
                // from the adjusted scale.
                sizeDomain = new RSContDomain( (Double) sizeScale.domain().get( 0 ), (Double) sizeScale.domain().get( 1 ), sizeDomain.isExplicit() );

                encodingId = SIZE_SLOT;
                encodings.add( new ContEncoding( sizeSlot.getName(), encodingId, caption, subCaption, dataItem, sizeDomain, new ArrayList<>( 0 ) ) );
            }

            if ( colorSlot.isMapped() )
            {

                // A continuous color item yields a continuous encoding with the continuous
                // palette; any other type gets a categorical encoding carrying the categorical
                // palette and the current symbol shape.
                if ( colorSlot.getDataItem().getType() == RSDataItemType.Cont )
                {
                    encodingId = COLOR_SLOT;
                    encodings.add( ContEncoding.fromDataSlot( colorSlot, encodingId, 0, RSFormatKind.Label, null, _colorContPalette ) );
                }
                else
                {
                    encodingId = COLOR_SLOT;
                    encodings.add( CatEncoding.fromDataSlot( colorSlot, encodingId, 0, RSFormatKind.Label, _colorCatPalette, _dataContext, _properties.<String> getEnum( "symbolShape" ).peekValue() ) );
                }
            }

            // Line and marker decoration entries are merged into one annotations encoding, added
            // only if at least one entry exists.
            final List<IRSCatEncodingEntry> lineEntries = _lineDecorations.getEncodingEntries( createDecorationData() );
            final List<IRSCatEncodingEntry> markerEntries = _markerDecorations.getEncodingEntries( _currentData.getDataSetAt( 0 ) );
            if ( !lineEntries.isEmpty() || !markerEntries.isEmpty() )
            {
                // Marker entries are appended onto the list returned by the line controller, so
                // that list becomes the annotation entry list.
                lineEntries.addAll( markerEntries );
                final CatEncoding lineDecorationsEncoding = new CatEncoding( null, "annotations", "Annotations", null, null, lineEntries );
                encodings.add( lineDecorationsEncoding );
            }

        }

        return encodings;
    }

    @Override
    public List<IRSCapability> getCapabilities()
    {
        // Three fixed limits: categories, color values and data rows.
        return Arrays.<IRSCapability> asList( CAPABILITY_CATSIZE, CAPABILITY_COLORSIZE, CAPABILITY_DATASIZE );
    }

    @Override
    public IInteractivity getInteractivity()
    {
        // No interactivity object is offered.
        return null;
    }

    //
    // Custom functions
    //

    /**
     * Initialize Rave extensions
     */
    protected void _initRaveExtensions()
    {
        //Initialize Rave Axes
        RaveAxis.init();
        //Initialize Rave Position module
        RavePosition.init();
        //Initialize Rave Text module
        TextExtensions.init();
        //Initialize Rave Symbol module
        RaveSymbol.init();
    }

    /**
     * Cleanup all Rave related objects
     */
    protected void _destroy()
    {

    }

    /**
     * Create Scales based on preset
     */
    protected void _createScales()
    {
        // Apply scales
        scale.put( X_SLOT + "Continuous", Rave.scale.linear() );
        // Every axis has three scale variants stored under slot name plus Continuous, Categorical
        // or Logarithmic; getXScale and getYScale pick one per render from the slot type and the
        // logarithmic property.
        scale.put( Y_SLOT + "Continuous", Rave.scale.linear() );
        scale.put( X_SLOT + "Categorical", Rave.scale.ordinal() );
        scale.put( Y_SLOT + "Categorical", Rave.scale.ordinal() );
        scale.put( X_SLOT + "Logarithmic", Rave.scale.log() );
        scale.put( Y_SLOT + "Logarithmic", Rave.scale.log() );
        // Placeholder ordinal color scale; updateColorMapping replaces this entry with a
        // palette-based scale when properties are processed.
        scale.put( COLOR_SLOT, Rave.scale.ordinal() );
        // Linear size scale mapping size values to pixel sizes; _recalcLayout sets its range and
        // _updateDomain its domain and clamping.
        scale.put( SIZE_SLOT, Rave.scale.linear() );
    }

    /**
     * Create Axes based on preset
     */
    protected void _createAxes()
    {
        // create axis
        _xAxisComponent = ((RaveAxis)Rave.capabilities.extension( "axis" )).axisComponentUtil();
        // All four components come from the same axis extension, two as axes and two as grid line
        // helpers.
        _yAxisComponent = ((RaveAxis)Rave.capabilities.extension( "axis" )).axisComponentUtil();
        _xAxisGridLines = ((RaveAxis)Rave.capabilities.extension( "axis" )).gridComponentUtil();
        _yAxisGridLines = ((RaveAxis)Rave.capabilities.extension( "axis" )).gridComponentUtil();
        // Set axis orientation
        _yAxisComponent.orient( "left" );
        // The axis and grid orientations must match, since the grid receives the axis tick values
        // and the same translation.
        _xAxisComponent.orient( "bottom" );

        // Grid orientations mirror the axes: the y grid starts from the left and the x grid from
        // the bottom.
        _yAxisGridLines.orient( "left" );
        _xAxisGridLines.orient( "bottom" );
    }

    /**
     * Create canvas based on preset
     */
    protected void _createCanvas()
    {
        // Builds the scene once: a defs block with a clip rectangle, a full-size background rect,
        // then a chartArea group holding, in paint order, the elements background, both grid line
        // groups, both axis groups, the bubble layer and the label layer.
        Map<String, Selector> dc = _dc;

        // Create top level container
        getBundleRoot().attr( "id", getUniqueBundleId() ).attr( "data-charttype", "bubble" ).attr( "class", "Rave2BubbleRenderer surface" );

        // Add definition block
        dc.put( "defs", getBundleRoot().append( "defs" ) );

        // Add clipping path for the chart
        dc.put( "clip", dc.get( "defs" ).append( "clipPath" ).attr( "id", "chartClip" + getUniqueBundleId() ).attr( "clipPathUnits", "userSpaceOnUse" ).append( "rect" ) );

        // Create the chart background rect {{{
        dc.put( "background", getBundleRoot().append( "rect" ).attr( "class", "background chart" ).attr( "fill", "transparent" ) );

        // }}}
        // Create chart area {{{
        dc.put( "chartArea", getBundleRoot().append( "g" ).attr( "id", "chartArea" + getUniqueBundleId() ) );
        // Appended first inside chartArea, so the elements background paints beneath grid lines,
        // axes, bubbles and labels.
        dc.put( "elementsBackground", dc.get( "chartArea" ).append( "rect" ).attr( "class", "background elements" ).attr( "fill", "transparent" ) );
        dc.put( "xGridLines", dc.get( "chartArea" ).append( "g" ).attr( "class", "gridLines-" + "bottom" ) );
        dc.put( "yGridLines", dc.get( "chartArea" ).append( "g" ).attr( "class", "gridLines-" + "left" ) );
        dc.put( "xAxis", dc.get( "chartArea" ).append( "g" ).attr( "class", "layoutAxis-" + "bottom" ) );
        // Axis groups are later translated in _updateAxes so the axes meet at the plot area's
        // lower left corner.
        dc.put( "yAxis", dc.get( "chartArea" ).append( "g" ).attr( "class", "layoutAxis-" + "left" ) );

        // Create element layers {{{
        dc.put( "elementsLayer", dc.get( "chartArea" ).append( "g" ).attr( "clip-path", Rave2Common.svgRef( "chartClip" + getUniqueBundleId() ) ) );
        // Labels go in their own clipped layer after the bubbles, so they paint above every
        // bubble; both layers share the clip rectangle that _recalcLayout sizes in chartArea's
        // coordinates, since the clip uses userSpaceOnUse.
        dc.put( "labelsLayer", dc.get( "chartArea" ).append( "g" ).attr( "clip-path", Rave2Common.svgRef( "chartClip" + getUniqueBundleId() ) ) );
        // }}}
        // }}}
    }

    /**
     * Process new arriving data
     * 
     * @param _data
     * 
     * @return processed data
     */
    protected IRenderingServiceData _processData( final IRenderingServiceData _data )
    {
        // Assign the modified, not aggregated, data to the _renderData variable, which stores the processed data used for rendering
        _renderData = _data;

        // Only the first data set is read; its x and y slot types decide whether each axis is
        // categorical.
        IRSDataSet data0 = _data.getDataSetAt( 0 );
        IRSSlot xSlot = data0.getSlot( X_SLOT );
        IRSSlot ySlot = data0.getSlot( Y_SLOT );
        _xIsCategorical = xSlot.getDataItem().getType() == RSDataItemType.Cat;
        _yIsCategorical = ySlot.getDataItem().getType() == RSDataItemType.Cat;
        // Category maps are cleared on every data change so keys from an earlier data set cannot
        // leak into tick captions or padding decisions.
        _xRenderCategoricalValues.clear();
        if ( xSlot.getDataItem().getType() == RSDataItemType.Cat )
        {
            for ( IRSTuple tuple : xSlot.getDataItem().asCat().getTuples() )
            {
                _xRenderCategoricalValues.put( tuple.getKey(), tuple );
            }
        }
        _yRenderCategoricalValues.clear();
        if ( ySlot.getDataItem().getType() == RSDataItemType.Cat )
        {
            for ( IRSTuple tuple : ySlot.getDataItem().asCat().getTuples() )
            {
                _yRenderCategoricalValues.put( tuple.getKey(), tuple );
            }
        }

        // update axis property slots
        _itemAxisProperty.setSlot( xSlot );
        // The axis properties are told their current slot before the scale property state and
        // domains are derived from it.
        _valueAxisProperty.setSlot( ySlot );

        // Scale property states are refreshed before _updateDomain, which applies domains
        // according to these properties.
        _setItemAxisScalePropertyState();
        _setValueAxisScalePropertyState();

        // Update input domains
        _updateDomain();
        // Returns the same object it received; no copy or aggregation takes place.
        return _data;
    }

    protected void _recalcLayout()
    {
        // Get size category of we have small, medium, large view
        _rootSize = new Dim( getDimension().getWidth(), getDimension().getHeight() );
        // Worked case: 300 by 250 fails the small test (300 > 250, 250 > 200) and the large test
        // (300 < 410), so it stays Medium; 500 by 400 becomes Large; 240 by 500 is Small because
        // of the width.
        _sizeCategory = SizeCategory.Medium;
        if ( _rootSize.getWidth() <= SMALL_VISUALIZATION_WIDTH || _rootSize.getHeight() <= SMALL_VISUALIZATION_HEIGHT )
        {
            _sizeCategory = SizeCategory.Small;
        }
        else
        {
            // Large needs both dimensions at or above the limits; one large dimension alone keeps
            // Medium.
            if ( _rootSize.getWidth() >= LARGE_VISUALIZATION_WIDTH && _rootSize.getHeight() >= LARGE_VISUALIZATION_HEIGHT )
            {
                _sizeCategory = SizeCategory.Large;
            }
        }

        // Padding and fonts must be settled before the axes are laid out, because _getChartSize
        // and the axis label styles depend on them.
        _optimizeVisualizationSize();
        _updateAxes();

        // Update ranges
        scale.get( SIZE_SLOT ).range( _updateSizeRange() );

        // Tag the root with the current size category
        getBundleRoot().classed( "Rave2BubbleRenderer surface " + _sizeCategory, true );

        // Perform last layout calculation
        _dc.get( "chartArea" ).attr( "transform", "translate(" + _visualizationPadding.left + ", " + _visualizationPadding.top + ")" );
        // Background rect
        _dc.get( "background" ).attr( "width", _rootSize.getWidth() ).attr( "height", _rootSize.getHeight() );

        // The plot area is read after the axes were laid out, so it reflects their final preferred
        // sizes.
        Bounds plotArea = _getPlotAreaBounds();
        // The clip width drops the x axis spill-over so bubbles stop where the x axis layout ends;
        // the clip starts at the plot area's top-left within chartArea.
        _dc.get( "clip" ).attr( "x", plotArea.getLeft() ).attr( "y", plotArea.getTop() ).attr( "width", plotArea.getWidth() - _xAxisComponent.layoutSpillOver() ).attr( "height", plotArea.getHeight() );
        // Elements background has to managed separately, because of the axis spill overs
        _dc.get( "elementsBackground" ).attr( "x", plotArea.getLeft() ).attr( "y", plotArea.getTop() + _yAxisComponent.layoutSpillOver() ).attr( "width", plotArea.getWidth() - _xAxisComponent.layoutSpillOver() ).attr( "height", plotArea.getHeight() - _yAxisComponent.layoutSpillOver() );
    }

    protected void _updateAxes()
    {
        // Axes are laid out in several passes because each axis size changes the plot area the
        // other depends on: y first, then x, then x again with its spill-over, then y with its
        // spill-over, and finally the translations and grids.
        Bounds chartSize = _getChartSize();
        Bounds plotArea = _getPlotAreaBounds();
        AbstractScale<Object, Object> scaleX = getXScale();
        AbstractScale<Object, Object> scaleY = getYScale();
        // The y axis may use at most half the chart width, matching the cap in _getPlotAreaBounds.
        RectStruct bounds = new RectStruct( 0, 0, chartSize.getWidth() / 2, plotArea.getHeight() );
        // Set the range for the y axis
        if ( _yIsCategorical )
        {
            // Add padding to the nested scale
            ( (OrdinalScale) scaleY ).rangePoints( Arrays.<Object> asList(0, plotArea.getHeight() ), _yRenderCategoricalValues.size() <= 1 ? 0 : 1 );
        }
        else
        {
            // Let the padding be initially zero, until we calculate the correct padding of the axis layout. It has an effect on the plot area bounds.
            scaleY.range( Arrays.<Object> asList( plotArea.getHeight(), 0.0 ) );
        }

        // A tick interval is only passed to continuous axes; categorical axes get null.
        Number valueTickInterval = _valueAxisProperty.tickInterval();

        // Configure the y axis
        _yAxisComponent.isNumericAxis( !_yIsCategorical ).scale( scaleY ).displayTickLabels( _valueAxisProperty.showTickLabels() ).displayAxisTitle( _valueAxisProperty.showTitle() ).displayTicks( _valueAxisProperty.showTicks() ).displayAxisLine( _valueAxisProperty.showLine() ).tickFormat( _getYAxisTickFormatter() ).axisTitle( _valueAxisProperty.title() ).tickInterval( _yIsCategorical ? null : valueTickInterval != null ? valueTickInterval.doubleValue() : null ).tickGap( CommonUtils.LINEAR_AXIS_TICK_GAP ).allowAutomaticAxisLayoutToChangeOrientation( true ).bounds( bounds ).axisTitleClass( "axis-title" ).axisLabelClass( _yIsCategorical ? "axis-label.selectable" : "axis-label" )
        .axisColor( _valueAxisProperty.lineColor() ).tickColor( _valueAxisProperty.tickColor() ).labelStyle( _valueAxisProperty.tickLabelFont() ).titleStyle( _valueAxisProperty.titleFont() );

        // Render
        _dc.get( "yAxis" ).call( _yAxisComponent );

        // Refresh (in the chart area)
        plotArea = _getPlotAreaBounds();
        // The x axis may use the full chart width and at most half the chart height.
        bounds = new RectStruct( 0, 0, chartSize.getWidth(), chartSize.getHeight() / 2 );
        // Adjust x range to fit the plot are exactly
        if ( _xIsCategorical )
        {
            // Add padding to the nested scale
            ( (OrdinalScale) scaleX ).rangePoints( Arrays.<Object> asList(plotArea.getLeft(), plotArea.getWidth() + plotArea.getLeft() ), _xRenderCategoricalValues.size() <= 1 ? 0 : 1 );
        }
        else
        {
            // The x range runs from the plot area's left edge across its width, in chartArea
            // coordinates; for example left 50 and width 350 gives 50 to 400.
            scaleX.range( Arrays.<Object> asList(plotArea.getLeft(), plotArea.getWidth() + plotArea.getLeft() ) );
        }

        // As for y, a null item interval leaves tick spacing to the axis component.
        Number itemTickInterval = _itemAxisProperty.tickInterval();

        // Unlike y, the x axis colors and fonts come straight from the itemAxis properties, with
        // the fonts merged over the current default font.
        _xAxisComponent.isNumericAxis( !_xIsCategorical ).scale( scaleX ).bounds( bounds ).displayTickLabels( _itemAxisProperty.showTickLabels() ).displayAxisTitle( _itemAxisProperty.showTitle() ).displayTicks( _itemAxisProperty.showTicks() ).displayAxisLine( _itemAxisProperty.showLine() ).mode( _itemAxisProperty.tickLabelMode() ).allowAutomaticAxisLayoutToChangeOrientation( true ).tickFormat( _getXAxisTickFormatter() ).tickInterval( _xIsCategorical ? null : itemTickInterval != null ? itemTickInterval.doubleValue() : null ).tickGap( CommonUtils.LINEAR_AXIS_TICK_GAP )
            .axisTitleClass( "axis-title" ).axisTitle( _itemAxisProperty.title() ).axisLabelClass( _xIsCategorical ? "axis-label.selectable" : "axis-label" )

        .axisColor( Rave2Common.colorToString( ( _properties.<IRSColor> getColor( "itemAxis.line.color" ) ).getValue() ) ).tickColor( Rave2Common.colorToString( _properties.<IRSColor> getColor( "itemAxis.ticks.color" ).getValue() ) ).labelStyle( Rave2Common.composeFontStyleProperty( Font.merge( _defaultFont, _properties.<Font> getFont( "itemAxis.ticks.labels.font" ).getValue() ), _properties.<IRSColor> getColor( "itemAxis.ticks.labels.color" ).getValue() ) )
            .titleStyle( Rave2Common.composeFontStyleProperty( Font.merge( _defaultFont, _properties.<Font> getFont( "itemAxis.title.font" ).getValue() ), _properties.<IRSColor> getColor( "itemAxis.title.color" ).getValue() ) );

        // Render
        _dc.get( "xAxis" ).call( _xAxisComponent );

        // Adjust the range again to have the padding of the axis included
        plotArea = _getPlotAreaBounds();
        // Second x pass: the right end is pulled in by the spill-over so the last tick label fits;
        // with the example above and a spill-over of 12 the range becomes 50 to 388.
        if ( _xIsCategorical )
        {
            // Add padding to the nested scale
            ( (OrdinalScale) scaleX ).rangePoints( Arrays.<Object> asList(plotArea.getLeft(), plotArea.getWidth() + plotArea.getLeft() - _xAxisComponent.layoutSpillOver() ), _xRenderCategoricalValues.size() <= 1 ? 0 : 1 );
        }
        else
        {
            // Rendering the axis again with the narrowed range keeps ticks and scale consistent.
            scaleX.range( Arrays.<Object> asList(plotArea.getLeft(), plotArea.getWidth() + plotArea.getLeft() - _xAxisComponent.layoutSpillOver() ) );
        }
        // Update the scales adapted the range and configure the axis again
        _xAxisComponent.scale( scaleX );
        // Render
        _dc.get( "xAxis" ).call( _xAxisComponent );

        // The plot area is read again since the x axis may have changed its height.
        plotArea = _getPlotAreaBounds();
        if ( _yIsCategorical )
        {
            // Add padding to the nested scale
            ( (OrdinalScale) scaleY ).rangePoints( Arrays.<Object> asList(0.0, plotArea.getHeight() ), _yRenderCategoricalValues.size() <= 1 ? 0 : 1 );
        }
        else
        {
            // The continuous y range runs from the bottom up to the spill-over, so larger values
            // appear higher and the top label keeps room.
            scaleY.range( Arrays.<Object> asList(plotArea.getHeight(), _yAxisComponent.layoutSpillOver() ) );
        }
        // Domains are applied again after the final ranges are set, before the y axis renders for
        // the last time.
        _updateDomain();
        // Update the scales adapted the range and configure the axis again
        _yAxisComponent.scale( scaleY );
        // Render
        _dc.get( "yAxis" ).call( _yAxisComponent );

        // Reposition the axis so the intersection make sense
        plotArea = _getPlotAreaBounds();
        // The x axis is moved to the bottom of the plot area and the y axis to its left edge, so
        // both meet at the lower left corner.
        _dc.get( "xAxis" ).attr( "transform", "translate( " + 0 + ", " + plotArea.getHeight() + ")" );
        _dc.get( "yAxis" ).attr( "transform", "translate( " + plotArea.getLeft() + ", " + 0 + " )" );

        // Reposition the grid lines
        _dc.get( "xGridLines" ).attr( "transform", "translate( " + 0 + ", " + plotArea.getHeight() + ")" );
        _dc.get( "yGridLines" ).attr( "transform", "translate( " + plotArea.getLeft() + ", " + 0 + " )" );

        // Configure grids with same values as the axis
        _xAxisGridLines.bounds( new RectStruct( _visualizationPadding.left + plotArea.getLeft(), _visualizationPadding.top + plotArea.getTop(), plotArea.getWidth(), plotArea.getHeight() - _yAxisComponent.layoutSpillOver() ) ).displayGridlines( _itemAxisProperty.showGridLines() ).gridlineColor( _itemAxisProperty.gridLineColor() ).tickValues( _xAxisComponent.axis().tickValues() ).scale( scaleX ).ticks( _xAxisComponent.axis().ticks() ).dashArray( _itemAxisProperty.gridPattern() );
        // Grid bounds add the padding back because they are given in root coordinates while the
        // plot area is relative to chartArea; each grid uses the other axis's spill-over to trim
        // its extent.
        _yAxisGridLines.bounds( new RectStruct( _visualizationPadding.left + plotArea.getLeft(), _visualizationPadding.top + plotArea.getTop(), plotArea.getWidth() - _xAxisComponent.layoutSpillOver(), plotArea.getHeight() ) ).displayGridlines( _valueAxisProperty.showGridLines() ).gridlineColor( _valueAxisProperty.gridLineColor() ).tickValues( _yAxisComponent.axis().tickValues() ).scale( scaleY ).ticks( _yAxisComponent.axis().ticks() ).dashArray( _valueAxisProperty.gridPattern() );
        // Render the grid line
        _dc.get( "xGridLines" ).call( _xAxisGridLines );
        // Grids render after their axes have been called, so they receive the final tick values.
        _dc.get( "yGridLines" ).call( _yAxisGridLines );
    }

    protected void _updateLabelVisibility()
    {
        // Overlap handling for labels is set up with remove(false) and
        // changeVisibilityAllowed(true), then applied to every label group in the label layer.
        DropOverlap dropOverlap = ( (RavePosition)Rave.capabilities.extension( "position" ) ).drop().remove( false ).changeVisibilityAllowed( true );
        Selector labels = _dc.get( "labelsLayer" ).selectAll( ".element0label" );
        labels.call( dropOverlap );
    }

    /**
     * Optimizes the visualization size to make use of all available space
     */
    protected void _optimizeVisualizationSize()
    {
        // The compact layout only applies when optimizeSize is on and the size category is Small.
        final boolean isSmallViz = ( (boolean) _properties.getBoolean( "optimizeSize" ).getValue() ) && (_sizeCategory == SizeCategory.Small );

        // Compute if we have a small x or y axis
        final boolean isSmallHeight = isSmallViz && _rootSize.getHeight() < SMALL_VISUALIZATION_HEIGHT;
        // A dimension counts as small only when strictly below the small limit, so a height of
        // exactly 200 can be in the Small category yet not mark the value axis small.
        final boolean isSmallWidth = isSmallViz && _rootSize.getWidth() < SMALL_VISUALIZATION_WIDTH;

        // Both axis and scale properties learn which axis is small and whether the whole view is
        // compact.
        _itemAxisProperty.setSmall( isSmallWidth, isSmallViz );
        _valueAxisProperty.setSmall( isSmallHeight, isSmallViz );

        // Handle linear axis scale
        _valueAxisScaleProperty.setSmall( isSmallHeight );
        _itemAxisScaleProperty.setSmall( isSmallWidth );

        // The compact layout drops all padding and uses the smaller font; otherwise padding comes
        // from the four padding properties.
        if ( isSmallViz )
        {
            _defaultFont = DEFAULT_FONT_SMALL;
            _visualizationPadding.left = 0;
            _visualizationPadding.top = 0;
            _visualizationPadding.right = 0;
            _visualizationPadding.bottom = 0;
        }
        else
        {
            _defaultFont = DEFAULT_FONT;
            // evaluateSize resolves each padding string against a root dimension, and the cast to
            // int truncates any fraction.
            _visualizationPadding.left = (int) Rave2Common.evaluateSize( _properties.<String> getString( "visualization.padding.left" ).getValue(), _rootSize.getHeight() );
            _visualizationPadding.top = (int) Rave2Common.evaluateSize( _properties.<String> getString( "visualization.padding.top" ).getValue(), _rootSize.getWidth() );
            _visualizationPadding.right = (int) Rave2Common.evaluateSize( _properties.<String> getString( "visualization.padding.right" ).getValue(), _rootSize.getHeight() );
            _visualizationPadding.bottom = (int) Rave2Common.evaluateSize( _properties.<String> getString( "visualization.padding.bottom" ).getValue(), _rootSize.getWidth() );
        }
    }

    /**
     * Calculate plot area in pixel for bubbles
     */
    protected Bounds _getPlotAreaBounds()
    {
        // Each axis may take at most half of the chart in its direction, so a large preferred size
        // cannot push the plot area past the chart.
        Bounds chartSize = _getChartSize();

        // Cap the axis with a value, because the highest value for the axis length is very dependent on the actual value. Here we want to avoid that to pass the outer boundary.
        double yAxisWidth = Math.min( _yAxisComponent.getPreferredSize(), chartSize.getWidth() / 2 );
        double xAxisHeight = Math.min( _xAxisComponent.getPreferredSize(), chartSize.getHeight() / 2 );

        // Worked case: a 400 by 300 chart with a y axis preferring 50 and an x axis preferring 40
        // gives a plot area at x 50, y 0, width 350, height 260; a y axis preferring 250 would be
        // capped at 200.
        return Bounds.fromXYWH( yAxisWidth, 0, chartSize.getWidth() - yAxisWidth, chartSize.getHeight() - xAxisHeight );
    }

    protected Bounds _getChartSize()
    {
        // The chart size is the root size minus padding, with origin at chartArea's translated
        // corner.
        return Bounds.fromXYWH( 0, 0, _rootSize.getWidth() - _visualizationPadding.left - _visualizationPadding.right, _rootSize.getHeight() - _visualizationPadding.top - _visualizationPadding.bottom );
    }

    /**
     * Process new property states
     * 
     * @param _invalidation
     */
    protected void _processProperties( final IRSRenderInvalidation _invalidation )
    {
        // Compute domain if theres a property that change this
        boolean affectsDomain = false;

        // Only dirty properties are acted on; colors for backgrounds are applied immediately,
        // while scale-related keys merely mark the domain for recalculation.
        for ( IRSValueProperty<?> property : _properties )
        {
            String key = property.getName();
            Object value = property.getValue();
            if ( property.isDirty() )
            {
                switch ( key )
                {
                    case "backgroundColor":
                        _dc.get( "background" ).style( "fill", value.toString() );
                        break;
                    case "backgroundColor.elements":
                        _dc.get( "elementsBackground" ).style( "fill", value.toString() );
                        break;
                    case "labelColor":
                        _dc.get( "elementsBackground" ).selectAll( ".element0label" ).style( "fill", value.toString() );
                        break;
                    case "itemAxis.niceScaling":
                    case "itemAxis.minValue":
                    case "itemAxis.maxValue":
                    case "itemAxis.logarithmic":
                    case "itemAxis.zeroOrigin":
                    case "valueAxis.niceScaling":
                    case "valueAxis.minValue":
                    case "valueAxis.maxValue":
                    case "valueAxis.logarithmic":
                    case "valueAxis.zeroOrigin":
                    case "bubble.size.minValue":
                    case "bubble.size.maxValue":
                        // Any of these axis or bubble size keys sets the flag once; the domain
                        // update then runs a single time after the loop.
                        affectsDomain = true;
                        // We have to update the domain
                        break;

                }
            }
        }

        // Update color mapping and scales, if properties related with colors has changed.
        if ( _invalidation.dataChanged() || ( _colorCatPalette ).isDirty() || ( _colorContPalette ).isDirty() )
        {
            // The color scale is rebuilt on a data change or when either palette is dirty, from
            // the first data set's color slot item.
            updateColorMapping( scale, _renderData.getDataSetAt( 0 ).getSlot( COLOR_SLOT ).getDataItem() );
        }

        // Update the domain because a property has changed, which basically affects the domain.
        if ( affectsDomain )
        {
            // Update input domains
            _updateDomain();
        }
    }

    protected Selector getItemSelector( List<IRSDataPoint> data )
    {
        // Draw filtered bubbles first, selected ones last, and smaller bubbles on top of larger ones
        Collections.sort( data, new Comparator<IRSDataPoint>()
        {

            @Override
            public int compare( IRSDataPoint a, IRSDataPoint b )
            {
                // Ordering rule: filtered points come before unfiltered ones, and among equally
                // filtered points unselected come before selected, so selected bubbles are drawn
                // after the others.
                if ( ( Rave2BubbleDataPoint.isFiltered( a ) && !Rave2BubbleDataPoint.isFiltered( b ) ) || ( Rave2BubbleDataPoint.isFiltered( a ) == Rave2BubbleDataPoint.isFiltered( b ) && !Rave2BubbleDataPoint.isSelected( a ) && Rave2BubbleDataPoint.isSelected( b ) ) )
                {
                    return -1;
                }
                else if ( ( Rave2BubbleDataPoint.isFiltered( b ) && !Rave2BubbleDataPoint.isFiltered( a ) ) || ( Rave2BubbleDataPoint.isFiltered( a ) == Rave2BubbleDataPoint.isFiltered( b ) && Rave2BubbleDataPoint.isSelected( a ) && !Rave2BubbleDataPoint.isSelected( b ) ) )
                {
                    return 1;
                }
                else
                {
                    Number bVal = Rave2BubbleDataPoint.getSize( b );
                    Number aVal = Rave2BubbleDataPoint.getSize( a );
                    // Ties are broken by size, larger first: sizes 10 and 5 give signum(5 - 10) =
                    // -1, so the 10 bubble comes first and the 5 bubble is drawn on top of it. A
                    // null size counts as 0.
                    return (int) Math.signum( ( bVal != null ? bVal.doubleValue() : 0 ) - ( aVal != null ? aVal.doubleValue() : 0 ) );
                }
            }
        } );

        //  Get selector the bubbles attach to
        Selector items = _dc.get( "elementsLayer" ).selectAll( ".element0" ).data( data, new ValueFunction<Object, Object>()
        {
            @Override
            public Object getValue( Object context, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;
                // Joining by point key keeps each bubble element tied to the same data point
                // across renders, so only new keys enter and vanished keys exit.
                return d.getKey();
            }
        } );

        return items;
    }

    protected Selector getLabelSelector( List<IRSDataPoint> data )
    {
        List<IRSDataPoint> labeledItems;
        // Labels are switched off by joining an empty list when the compact small layout is active
        // or labels.visible is false, which sends every existing label to the exit selection.
        if ( ( ( (boolean) _properties.getBoolean( "optimizeSize" ).getValue() ) && (_sizeCategory == SizeCategory.Small ) ) || !( (boolean) _properties.getBoolean( "labels.visible" ).getValue() ) )
        {
            labeledItems = Collections.emptyList();
        }
        else
        {
            labeledItems = data;
        }

        // Get selection of labels
        Selector labels = _dc.get( "labelsLayer" ).selectAll( ".element0label" ).data( labeledItems, new ValueFunction<Object, Object>()
        {
            @Override
            public Object getValue( Object context, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;
                // Same key function as the bubbles, so labels follow their points.
                return d.getKey();
            }
        } );

        return labels;
    }

    /**
     * Bind data and apply changes on scenegraph
     * 
     * @param _notification
     *            rendering service object
     * @param _zoomPan
     *            is the rendering triggered by zooming or panning
     * 
     */
    protected void _bind( final IRSRenderNotification _notification, final boolean _zoomPan )
    {
        // Binding reads _renderData, so it relies on _processData having run at least once.
        IRSDataSet data0 = _renderData.getDataSetAt( 0 );
        // With no points, both joins are made against an empty list so every existing bubble and
        // label is removed.
        if ( !data0.getDataPoints().isEmpty() )
        {
            // getItemSelector sorts this list in place before joining.
            final Selector items = getItemSelector( data0.getDataPoints() );

            // Process new data
            _createElement( items.enter() );
            // Entering bubbles are created first and then updated together with existing ones, so
            // their size, colors and opacity are set in one place.
            _updateElement( items, _zoomPan );
            _removeElement( items.exit() );

            // LABELS
            final Selector labels = getLabelSelector( data0.getDataPoints() );

            // During zoom or pan no labels are added or removed; only existing labels are
            // repositioned and restyled.
            if ( !_zoomPan )
            {
                _createElementLabel( labels.enter(), _zoomPan );
            }
            _updateElementLabel( labels, _zoomPan );
            if ( !_zoomPan )
            {
                _removeElementLabel( labels.exit() );
            }
        }
        else
        {
            // The exit selections of the empty joins hold every current bubble and label.
            _removeElement( getItemSelector( Collections.<IRSDataPoint> emptyList() ).exit() );
            _removeElementLabel( getLabelSelector( Collections.<IRSDataPoint> emptyList() ).exit() );
        }
        // Update the label visibilities
        _updateLabelVisibility();

        // Decorations are refreshed after the elements, using the layout and scales just computed.
        updateDecorations();

        _notification.complete();
    }

    /**
     * update all ranges and domains according to the current data
     */
    protected void _updateDomain()
    {
        // Reads the three slots from _renderData; unmapped slots leave their scale domains
        // untouched.
        IRSSlot xSlot = _renderData.getDataSetAt( 0 ).getSlot( X_SLOT );
        IRSSlot ySlot = _renderData.getDataSetAt( 0 ).getSlot( Y_SLOT );
        IRSSlot sizeSlot = _renderData.getDataSetAt( 0 ).getSlot( SIZE_SLOT );

        // VALUES AXIS {{{
        AbstractScale<Object, Object> yScale = getYScale();
        // The y scale is chosen by getYScale, so categorical, logarithmic or linear variants get
        // the matching domain.
        if ( ySlot.isMapped() )
        {
            if ( ySlot.getDataItem().getType() == RSDataItemType.Cat )
            {
                // create categorical scale
                List<Object> domain = ySlot.getDataItem().asCat().getTuples().stream().map( IRSTuple::getKey ).collect( Collectors.toList() );
                // reverse the category order for the vertical axis
                Collections.reverse( domain );

                // Reversing the keys makes the first category map to the bottom of the vertical
                // axis, since the categorical y range runs from 0 at the top to the plot height.
                _applyCategoricalAxisDomain( yScale, domain );
            }
            else
            {
                // apply nice scaling for the y range based on the domain
                IRSContDomain yDomain = ySlot.getDataItem().asCont().getDomain();
                // Continuous domains go through ScaleUtil together with the axis scale property,
                // which carries the user settings such as bounds.
                ScaleUtil.applyContinuousAxisDomain( yScale, yDomain, _valueAxisScaleProperty );
            }
        }
        // END VALUES AXIS }}}
        // ITEM AXIS {{{
        AbstractScale<Object, Object> xScale = getXScale();
        if ( xSlot.isMapped() )
        {
            // Categorical x keys keep their original order, so the first category sits at the
            // left.
            if ( xSlot.getDataItem().getType() == RSDataItemType.Cat )
            {
                // Force column scale item values be treated as categories
                _applyCategoricalAxisDomain( xScale, xSlot.getDataItem().asCat().getTuples().stream().map( IRSTuple::getKey ).collect( Collectors.toList() ) );
            }
            else
            {
                // apply nice scaling for the x range based on the domain
                IRSContDomain xDomain = xSlot.getDataItem().asCont().getDomain();
                // Same handling as the y axis, with the item axis settings.
                ScaleUtil.applyContinuousAxisDomain( xScale, xDomain, _itemAxisScaleProperty );
            }
        }
        // END ITEM AXIS }}}

        if ( sizeSlot.isMapped() )
        {
            // The explicit bubble size minimum and maximum are applied to the size domain, and
            // clamping is enabled so values outside it map to the range ends instead of beyond
            // them.
            AbstractScale<Object, Object> sizeScale = scale.get( SIZE_SLOT );
            // Apply the min and max explicit to calculate the size scale domain correct
            ScaleUtil.applyContinuousDomain( sizeScale, sizeSlot.getDataItem().asCont().getDomain(), _properties.getNumber( "bubble.size.minValue" ) != null ? _properties.getNumber( "bubble.size.minValue" ).<Number> getValue() : null, _properties.getNumber( "bubble.size.maxValue" ) != null ? _properties.getNumber( "bubble.size.maxValue" ).<Number> getValue() : null, true );
            ( (LinearScale) sizeScale ).clamp( true );
        }
    }

    /**
     * Returns the `value` of the specified boolean property or the `_inactiveValue` if the property is not active. If the property value does not exist (i.e not defined by user)
     * and cannot be reset then `_inactiveValue` is returned.
     * 
     * @param _key
     *            the key of the boolean property to get the value for
     * @param _inactiveValue
     *            the value to return if the property is not active
     * @return the value of the boolean property specified by `_key` or `_inactiveValue` if the property is not active
     */
    private boolean _getBooleanPropertyValue( String _key, boolean _inactiveValue )
    {
        IRSBooleanProperty property = _properties.getBoolean( _key );
        // A missing or inactive property yields the fallback; only an active property returns its
        // stored value.
        return property != null && property.isActive() ? property.<Boolean> getValue().booleanValue() : _inactiveValue;
    }

    /**
     * Apply domain on the passed categorical scale
     * 
     * @param _scale
     *            the categorical scale to apply the domain on
     * @param _domain
     *            the domain to apply
     * @return scale with applied domain
     */
    protected AbstractScale<Object, Object> _applyCategoricalAxisDomain( AbstractScale<Object, Object> _scale, List<Object> _domain )
    {
        // update the categorical domain or remove it
        if ( _domain != null && _domain.size() > 0 )
        {
            // Empty or null category lists leave the scale's domain as it was and return null
            // instead of the scale.
            return _scale.domain( _domain );
        }
        else
        {
            return null;
        }
    }

    /**
     * Calculates the color map scale for the bubbles
     * 
     * @param scales
     *            The map storing the scales with entries "color, ...". To set the "color" mapping scale, simply do "scales.put("color", ...)".
     * @param _dataItem
     *            The data item providing the values to map colors on
     */
    protected AbstractScale<Object, Object> updateColorMapping( Map<String, AbstractScale<Object, Object>> scales, final IRSDataItem _dataItem )
    {
        // Check if a continuous color property item has a value entered and the data item is continuous
        if ( _dataItem != null && _dataItem.getType() == RSDataItemType.Cont )
        {
            // Get color range and convert it to a scale
            scales.put( COLOR_SLOT, Rave2Common.contPaletteToScale( _colorContPalette, _dataItem.asCont() ) );
        }
        else
        {
            // Every non-continuous case, including a null item, uses the categorical palette; a
            // null item passes null as the category source.
            scales.put( COLOR_SLOT, Rave2Common.catPaletteToScale( _colorCatPalette, _dataItem == null ? null : _dataItem.asCat() ) );
        }

        // Returns the stored entry so callers get the same scale the fill and stroke functions
        // read.
        return scales.get( COLOR_SLOT );
    }

    /**
     * get range for the size scale
     * 
     * @return range as minimum and maximum bubble size in pixels
     */
    List<Object> _updateSizeRange()
    {
        // Bubble sizes are measured against the shorter side of the plot area.
        Bounds plotArea = _getPlotAreaBounds();
        double extent = Math.min( plotArea.getHeight(), plotArea.getWidth() );

        double minBubbleSizeInPx;
        double maxBubbleSizeInPx;

        // Use the size mapping
        IRSSlot sizeSlot = _renderData.getDataSetAt( 0 ).getSlot( SIZE_SLOT );
        // A mapped size slot uses the smallest-size property for the lower bound; otherwise the
        // single bubble.size property sets both ends of the range.
        Length minBubbleSize = sizeSlot.isMapped() ? (Length)_properties.getLength( "bubble.value.smallest.size" ).getValue() : (Length)_properties.getLength( "bubble.size" ).getValue();

        // Length values are resolved to pixels relative to the plot extent.
        minBubbleSizeInPx = minBubbleSize.calculatePx( extent, 10.0 );
        if ( _sizeCategory == SizeCategory.Small )
        {
            // In the Small category the minimum is capped at one percent of the extent, rounded:
            // an extent of 150 gives round(1.5) = 2, so a 6 px minimum becomes 2 px.
            minBubbleSizeInPx = Math.min( minBubbleSizeInPx, Math.round( 0.01 * extent ) );
        }
        if ( sizeSlot.isMapped() )
        {
            // Without a biggest-size property the maximum defaults to five percent of the shorter
            // plot side, never below the minimum: an extent of 300 gives 15 px.
            Length maxBubbleSize = (Length)_properties.getLength( "bubble.value.biggest.size" ).getValue();
            if ( maxBubbleSize != null )
            {
                maxBubbleSizeInPx = maxBubbleSize.calculatePx( extent, 10.0 );
            }
            else
            {
                maxBubbleSizeInPx = Math.max( minBubbleSizeInPx, Math.round( 0.05 * Math.min( plotArea.getHeight(), plotArea.getWidth() ) ) );
            }
        }
        else
        {
            // With no size mapping both bounds come from bubble.size, so every bubble has the same
            // size in the Small category only if the cap above did not lower the minimum.
            Length maxBubbleSize = (Length)_properties.getLength( "bubble.size" ).getValue();
            maxBubbleSizeInPx = maxBubbleSize.calculatePx( extent, 10.0 );
        }

        // The pair becomes the size scale range in _recalcLayout; range()[0] is later read as the
        // minimum bubble size.
        return Arrays.<Object> asList( minBubbleSizeInPx, maxBubbleSizeInPx );
    }

    /**
     * Returns the tick formatter function for the x axis
     */
    protected ValueFunction<Object, String> _getXAxisTickFormatter()
    {
        // The formatter is chosen once per layout from the x slot type and the logarithmic
        // property, matching the scale choice in getXScale.
        Rave2BubbleRenderer my = this;
        IRSSlot xSlot = _renderData.getDataSetAt( 0 ).getSlot( X_SLOT );
        if ( xSlot.getDataItem().getType() == RSDataItemType.Cat )
        {
            return new ValueFunction<Object, String>()
            {
                @Override
                public String getValue( Object context, Object data, int index, int groupIndex )
                {

                    // Ticks of a categorical axis are category keys, so the caption comes from the
                    // tuple stored for that key in _processData.
                    return my._xRenderCategoricalValues.get( data ).getCaption( RSFormatKind.Label );
                }
            };
        }
        else if ( _getBooleanPropertyValue( "itemAxis.logarithmic", false ) )
        {
            return new ValueFunction<Object, String>()
            {
                @Override
                public String getValue( Object context, Object data, int index, int groupIndex )
                {
                    // In case of a logarithmic axis show only ticks for values which are 10^n
                    if ( Math.log10( Math.abs( (double) data ) ) % 1 == 0 )
                    {
                        // Only exact powers of ten get a label: 100 gives log10 = 2 and is
                        // formatted, 50 gives about 1.70 and returns an empty string, 0.01 gives
                        // -2 and is formatted.
                        return xSlot.getDataItem().asCont().getFormatter( RSFormatKind.Label ).format( data );
                    }
                    return "";
                }
            };
        }
        else
        {
            return new ValueFunction<Object, String>()
            {
                @Override
                public String getValue( Object context, Object data, int index, int groupIndex )
                {
                    // Plain continuous ticks always use the slot's label formatter.
                    return xSlot.getDataItem().asCont().getFormatter( RSFormatKind.Label ).format( data );
                }
            };
        }
    }

    /**
     * Returns the tick formatter function for the y axis
     */
    protected ValueFunction<Object, String> _getYAxisTickFormatter()
    {
        Rave2BubbleRenderer my = this;

        IRSSlot ySlot = _renderData.getDataSetAt( 0 ).getSlot( Y_SLOT );
        if ( ySlot.getDataItem().getType() == RSDataItemType.Cat )
        {
            return new ValueFunction<Object, String>()
            {
                @Override
                public String getValue( Object context, Object data, int index, int groupIndex )
                {
                    return my._yRenderCategoricalValues.get( data ).getCaption( RSFormatKind.Label );
                }
            };
        }
        else if ( _getBooleanPropertyValue( "valueAxis.logarithmic", false ) )
        {
            return new ValueFunction<Object, String>()
            {
                @Override
                public String getValue( Object context, Object data, int index, int groupIndex )
                {
                    // In case of a logarithmic axis show only ticks for values which are 10^n
                    if ( Math.log10( Math.abs( (double) data ) ) % 1 == 0 )
                    {
                        return ySlot.getDataItem().asCont().getFormatter( RSFormatKind.Label ).format( data );
                    }
                    return "";
                }
            };
        }
        else
        {
            return new ValueFunction<Object, String>()
            {
                @Override
                public String getValue( Object context, Object data, int index, int groupIndex )
                {
                    return ySlot.getDataItem().asCont().getFormatter( RSFormatKind.Label ).format( data );
                }
            };
        }

    }

    /**
     * Draw new Symbols
     * 
     * @param _items
     *            bubble obejects
     * 
     * @return drawn symbol
     */
    protected Selector _createElement( Selector _items )
    {
        // New bubbles start as zero-sized symbols at their final position with their fill;
        // _updateElement then gives them their real size.
        final AbstractScale<Object, Object> scaleX = getXScale();
        final AbstractScale<Object, Object> scaleY = getYScale();

        // Add symbol
        return _items.append( "path" ).attr( "class", "element0" ).classed( "selectable", true ).classed( "element", true ).attr( "d", Rave.svg.symbol().type( (String) _properties.getEnum( "symbolShape" ).getValue() ).size( 0.0 ) ).attr( "transform", _createTranslationFunction( scaleX, scaleY ) ).attr( "fill", _createFillFunction() );
    }

    private AbstractScale<Object, Object> getXScale()
    {
        // Categorical slots always use the ordinal scale; otherwise an active logarithmic item
        // axis property selects the log scale, else the linear one.
        if ( _renderData.getDataSetAt( 0 ).getSlot( X_SLOT ).getDataItem().getType() == RSDataItemType.Cat )
        {
            return scale.get( X_SLOT + "Categorical" );
        }
        else if ( _getBooleanPropertyValue( "itemAxis.logarithmic", false ) )
        {
            return scale.get( X_SLOT + "Logarithmic" );
        }
        else
        {
            return scale.get( X_SLOT + "Continuous" );
        }
    }

    private AbstractScale<Object, Object> getYScale()
    {
        // Same choice for the y axis with the value axis logarithmic property.
        if ( _renderData.getDataSetAt( 0 ).getSlot( Y_SLOT ).getDataItem().getType() == RSDataItemType.Cat )
        {
            return scale.get( Y_SLOT + "Categorical" );
        }
        else if ( _getBooleanPropertyValue( "valueAxis.logarithmic", false ) )
        {
            return scale.get( Y_SLOT + "Logarithmic" );
        }
        else
        {
            return scale.get( Y_SLOT + "Continuous" );
        }
    }

    /**
     * Update a bubble scenegraph object
     * 
     * @param _items
     *            bubble graph object
     * @param _zoomPan
     *            is the rendering triggered by zooming or panning
     * 
     * @return updated symbol
     */
    protected Selector _updateElement( final Selector _items, final boolean _zoomPan )
    {
        // Filtered state is set as a class on every bound bubble, including during zoom or pan.
        _items.classed( "filtered", new ValueFunction<SceneNode, Boolean>()
        {
            @Override
            public Boolean getValue( SceneNode root, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;
                return Rave2BubbleDataPoint.isFiltered( d );
            }
        } );

        final AbstractScale<Object, Object> scaleX = getXScale();
        final AbstractScale<Object, Object> scaleY = getYScale();

        // Position is refreshed on every bind, since zoom and pan change only the scales.
        _items.attr( "transform", _createTranslationFunction( scaleX, scaleY ) );

        // Shape, size, colors and opacities are recomputed only outside zoom and pan.
        if ( !_zoomPan )
        {
            // The smallest size range value converted to a symbol size; it is used for bubbles
            // with no size value and for every bubble when size is unmapped.
            final double minimumSymbolSize = _calculateSymbolSize( ( (Number) scale.get( SIZE_SLOT ).range().get( 0 ) ).doubleValue() );
            IRSSlot sizeSlot = _currentData.getDataSetAt( 0 ).getSlot( SIZE_SLOT );
            if ( sizeSlot.isMapped() )
            {
                final Rave2BubbleRenderer my = this;
                _items.<ValueFunction<Object, String>> attr( "d", new ValueFunction<Object, String>()
                {
                    @Override
                    public String getValue( Object context, Object data, int index, int groupIndex )
                    {
                        IRSDataPoint d = (IRSDataPoint) data;
                        Number bubbleSize = Rave2BubbleDataPoint.getSize( d );
                        // The size scale turns a size value into pixels and _calculateSymbolSize
                        // converts that to the symbol size; a null size falls back to the minimum.
                        Double symbolSize = bubbleSize != null ? _calculateSymbolSize( (double) my.scale.get( SIZE_SLOT ).getValue( context, bubbleSize, index, groupIndex ) ) : minimumSymbolSize;
                        return _createSymbol( symbolSize ).getValue( context, data, index, groupIndex );
                    }
                } );
            }
            else
            {
                // Without a size mapping every bubble gets the same symbol.
                _items.<ValueFunction<SceneNode, String>> attr( "d", _createSymbol( minimumSymbolSize ) );
            }

            // Each appearance attribute is a per-point function, so filtered, selected,
            // highlighted and annotated states are evaluated separately for each bubble.
            _items.attr( "fill", _createFillFunction() ).attr( "fill-opacity", _createFillOpacityFunction() ).attr( "stroke-width", _createStrokeWidthFunction() ).attr( "stroke-opacity", _createStrokeOpacityFunction() ).attr( "stroke", _createStrokeFunction() );
        }

        return _items;
    }

    /**
     * Calculate symbol size from radius
     * 
     * @param _symbolSize
     *            bubble size
     * 
     * @return symbol size
     */
    protected double _calculateSymbolSize( double _symbolSize )
    {
        // Squares twice the input: a size of 5 px gives (2 * 5)^2 = 100.
        return Math.pow( 2 * _symbolSize, 2 );
    }

    /**
     * Update symbol depending on size property
     * 
     * @param _symbolSize
     *            symbol size
     * 
     * @return symbol
     */
    protected Symbol _createSymbol( double _symbolSize )
    {
        // The shape is read from the symbolShape property each time, so a shape change applies on
        // the next non-zoom bind.
        return Rave.svg.symbol().type( (String) _properties.getEnum( "symbolShape" ).getValue() ).size( _symbolSize );
    }

    /**
     * Remove symbol
     * 
     * @param _items
     *            bubble graph object
     * 
     * @return removed symbol
     */
    protected Selector _removeElement( Selector _items )
    {
        // Exiting bubbles are reset to a zero-sized symbol and then removed.
        return _items.attr( "d", Rave.svg.symbol().type( (String) _properties.getEnum( "symbolShape" ).getValue() ).size( 0.0 ) ).remove();
    }

    /**
     * create bubble label
     * 
     * @param _items
     *            bubble grpah objects
     * 
     * @return created label
     */
    protected Selector _createElementLabel( Selector _items, boolean zoomPan )
    {
        final AbstractScale<Object, Object> scaleX = getXScale();
        final AbstractScale<Object, Object> scaleY = getYScale();

        // The font checker extension is applied to each line of the new label.
        FontChecker fontChecker = ((FontChecker)Rave.capabilities.extension( "fontchecker"));
        // Each new label is a group placed next to its bubble holding one text element, whose
        // lines are written as tspans by _createMultiLineLabel.
        return _items.append( "g" ).attr( "class", "element0label" ).attr( "transform", _createLabelTranslationFunction( scaleX, scaleY ) ).append( "text" ).call( Rave2Common.createLabelStyleFn( _defaultFont, _properties.<Font> getFont( "labels.font" ).getValue() ) ).each( _createMultiLineLabel() ).selectAll( "tspan" ).call( fontChecker );

    }

    /**
     * update bubble label
     * 
     * @param _items
     *            label graph object
     * 
     * @return updated label
     */
    protected Selector _updateElementLabel( final Selector _items, boolean _zoomPan )
    {
        final AbstractScale<Object, Object> scaleX = getXScale();
        final AbstractScale<Object, Object> scaleY = getYScale();

        // The label color defaults to the labelColor property and may be replaced by a
        // contrast-adjusted variant.
        Color contrastLabelColor = Rave.rgb( _properties.getColor( "labelColor" ).getValue().toString() );
        // Contrast adjustment applies only while contrast.label.color is true, a flag setProperty
        // ties to label visibility.
        if ( (boolean) _properties.getBoolean( "contrast.label.color" ).getValue() )
        {
            // Contrast the label color to the background
            String backgroundColor = ( (_properties.getColor( "backgroundColor.elements" )).getValue() ).toString();
            // A transparent element background falls back to the chart background color for the
            // contrast test.
            if ( backgroundColor.equals( "transparent" ) )
            {
                backgroundColor = String.valueOf( _properties.getColor( "backgroundColor" ).getValue() );

            }
            // Contrast ratios below 4.5 shift the label color until it reaches 4.5 against that
            // background.
            if ( Rave2Common.calculateContrastRatio( contrastLabelColor, Rave.rgb( backgroundColor ) ) < 4.5 )
            {
                contrastLabelColor = Rave.rgb( _properties.getColor( "labelColor" ).getValue().toString() ).contrastShift( backgroundColor, 4.5 );
            }
        }

        // Position, overlap-dependent opacity and fill are refreshed on every bind, including zoom
        // and pan.
        _items.attr( "transform", _createLabelTranslationFunction( scaleX, scaleY ) ).attr( "fill-opacity", _createLabelFillOpacityFunction() ).style( "fill", contrastLabelColor );

        // The shadow uses a contrast shift of 21 from the label color, and the label font is
        // reapplied over the default font.
        _items.select( "text" ).call( Rave2Common.textShadow( 1, 1, 1, contrastLabelColor.contrastShift( 21 ) ) ).call( Rave2Common.createLabelStyleFn( _defaultFont, _properties.<Font> getFont( "labels.font" ).getValue() ) );

        return _items;
    }

    /**
     * remove Bubble label
     * 
     * @param _items
     *            label graph object
     * 
     * @return removed label
     */
    protected Selector _removeElementLabel( Selector _items )
    {
        // Labels become fully transparent and are removed.
        return _items.attr( "fill-opacity", 0 ).remove();
    }

    private void updateDecorations()
    {
        // Line decorations get the chart area and the paired x and y slot items; marker
        // decorations get the whole first data set.
        _lineDecorations.update( _dc.get( "chartArea" ), createDecorationData() );
        _markerDecorations.update( _dc.get( "chartArea" ), _currentData.getDataSetAt( 0 ) );
    }

    private DataItemImpl[] createDecorationData()
    {
        IRSDataSet data0 = _currentData.getDataSetAt( 0 );
        IRSSlot xSlot = data0.getSlot( X_SLOT );
        IRSSlot ySlot = data0.getSlot( Y_SLOT );
        // Each entry pairs a slot with the other axis slot, x with y and y with x, matching the
        // slots registered for the line decorations.
        final DataItemImpl[] decorationData = { new DataItemImpl( X_SLOT, xSlot, ySlot ), new DataItemImpl( Y_SLOT, ySlot, xSlot ) };
        return decorationData;
    }

    /**
     * Multiline labels
     * 
     * @return callback that writes the label lines
     */
    protected CallbackFunction<SceneNode> _createMultiLineLabel()
    {
        final Rave2BubbleRenderer my = this;
        return new CallbackFunction<SceneNode>()
        {
            @Override
            public void run( SceneNode pathNode, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;
                // The label text is split into lines by labelFormat with the arguments 20 and 2.
                final List<String> formattedLabel = Rave2Common.labelFormat( Rave2BubbleDataPoint.getLabel( d, my._dataContext ), 20, 2 );
                for ( int i = 0; i < formattedLabel.size(); i++ )
                {
                    // The first line keeps dy 0 and each later line moves down 12 and resets x to
                    // 0, so lines stack left-aligned under each other.
                    Rave.select( pathNode ).append( "tspan" ).attr( "dy", i == 0 ? 0 : 12 ).attr( "x", 0 ).text( formattedLabel.get( i ) );
                }
            }
        };
    }

    /**
     * Create Bubble Location Functions
     * 
     * @param scaleX
     *            x acis scale
     * @param scaleY
     *            y axis scale
     * @return bubble translation function
     */
    protected ValueFunction<SceneNode, String> _createTranslationFunction( final AbstractScale<Object, Object> scaleX, final AbstractScale<Object, Object> scaleY )
    {
        return new ValueFunction<SceneNode, String>()
        {
            @Override
            public String getValue( SceneNode context, Object data, int index, int groupIndex )
            {

                IRSDataPoint d = (IRSDataPoint) data;
                // Returns an SVG translate of the x and y scale outputs for the point.
                return "translate(" + scaleX.getValue( context, Rave2BubbleDataPoint.getX( d ), index, groupIndex ) + ", " + scaleY.getValue( context, Rave2BubbleDataPoint.getY( d ), index, groupIndex ) + ")";
            }
        };
    }

    /**
     * function to draw a fill colour for the bubbles
     * 
     * @return fill color of the bubble
     */
    protected ValueFunction<SceneNode, Color> _createFillFunction()
    {
        final Rave2BubbleRenderer my = this;
        return new ValueFunction<SceneNode, Color>()
        {

            @Override
            public Color getValue( SceneNode context, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;

                Color color = null;
                // An annotated point that is not a key driver (its keydriver decoration equals
                // none, with none as the default) gets a white fill.
                if ( Rave2BubbleDataPoint.isDataAnnotated( d, (IRSDataSet)my._renderData.getDataSetAt( 0 ) ) && d.getDecoration( Decoration.keydriver.toString(),
                                                                                                                                 KeyDriverType.none.toString()
                                                                                                                                 ).equals( KeyDriverType.none.toString() ) )
                {
                    // Make the fill color white, if it is annotated but not key driver member
                    return Rave.rgb( "white" );
                }
                else
                {
                    // Points without a color value take the first entry of the color scale's
                    // range.
                    if ( ( Rave2BubbleDataPoint.getColor( d ) ) != null )
                    {
                        color = Rave.rgb( my.scale.get( COLOR_SLOT ).getValue( context, Rave2BubbleDataPoint.getColor( d ), index, groupIndex ) );

                    }
                    else
                    {
                        color = Rave.rgb( my.scale.get( COLOR_SLOT ).range().get( 0 ) );
                    }

                    // Filtered points get a desaturated version of their color.
                    return Rave2BubbleDataPoint.isFiltered( d ) ? Rave2Common.desaturateColor( color ) : color;
                }

            }
        };
    }

    /**
     * function to draw a stroke colour for the bubble
     * 
     * @return color of the line
     */
    protected ValueFunction<SceneNode, Color> _createStrokeFunction()
    {
        final Rave2BubbleRenderer my = this;
        // The border color is read once when the function is created, not per bubble.
        final Color borderColor = Rave.rgb( _properties.getColor( "border.color" ).getValue() );
        return new ValueFunction<SceneNode, Color>()
        {
            @Override
            public Color getValue( SceneNode context, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;
                Color color;

                if ( Rave2BubbleDataPoint.getColor( d ) != null )
                {
                    color = Rave.rgb( my.scale.get( COLOR_SLOT ).getValue( context, Rave2BubbleDataPoint.getColor( d ), index, groupIndex ) );
                }
                else
                {
                    color = Rave.rgb( my.scale.get( COLOR_SLOT ).range().get( 0 ) );
                }

                // Checks run in order: annotated non-key-driver points keep the series color as
                // outline around their white fill, then selection or highlight, then the uncolored
                // case, then the border color.
                if ( Rave2BubbleDataPoint.isDataAnnotated( d, (IRSDataSet)my._renderData.getDataSetAt( 0 ) ) && d.getDecoration( Decoration.keydriver.toString(),
                                                                                                                                 KeyDriverType.none.toString()
                                                                                                                                 ).equals( KeyDriverType.none.toString() ) )
                {
                    return color;
                }
                else if ( !Rave2BubbleDataPoint.isFiltered( d ) && ( Rave2BubbleDataPoint.isHighlighted( d ) || Rave2BubbleDataPoint.isSelected( d ) ) )
                {
                    // Highlighted or selected points that are not filtered get a
                    // lightness-adjusted variant of their fill color.
                    return Rave2Common.applyLightnessToColor( color, 0.7f );
                }
                else if ( Rave2BubbleDataPoint.getColor( d ) == null && Rave2BubbleDataPoint.isColorMapped( d, (IRSDataSet)my._renderData.getDataSetAt( 0 ) ) && !Rave2BubbleDataPoint.isColorCategorical( d ) )
                {
                    // A point with no color value while a non-categorical color slot is mapped
                    // gets a gray outline of 192, 192, 192.
                    return Rave.rgb( 192, 192, 192 );
                }
                else
                {
                    // Default stroke comes from the border.color property.
                    return borderColor;
                }
            }
        };
    }

    /**
     * function to draw an opacity value for stroke colour for the bubble
     * 
     * @return opacity of the stroke
     */
    protected ValueFunction<SceneNode, Number> _createStrokeOpacityFunction()
    {
        final Rave2BubbleRenderer my = this;
        return new ValueFunction<SceneNode, Number>()
        {
            @Override
            public Number getValue( SceneNode context, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;

                // Any point that is filtered or not selected counts as disabled here, so ordinary
                // unselected points fall into this group too.
                boolean isDisabled = Rave2BubbleDataPoint.isFiltered( d ) || !Rave2BubbleDataPoint.isSelected( d );

                // Annotated points: disabled gives 0.3, otherwise 0.9 for a non-key-driver and 0.7
                // for a key driver.
                if ( Rave2BubbleDataPoint.isDataAnnotated( d, (IRSDataSet)my._renderData.getDataSetAt( 0 ) ) )
                {
                    if ( isDisabled )
                    {
                        return 0.3;
                    }
                    else
                    {

                        if ( d.getDecoration( Decoration.keydriver.toString(), KeyDriverType.none.toString() ).equals( KeyDriverType.none.toString() ) )
                        {
                            return 0.9;
                        }
                        return 0.7;
                    }
                }
                else
                {
                    // Other points: disabled and not highlighted gives 0.3; highlighting or
                    // selection gives 0.9.
                    return isDisabled && !Rave2BubbleDataPoint.isHighlighted( d ) ? 0.3 : 0.9;
                }
            }
        };
    }

    /**
     * create a function which creates opacity value for the fill colour of the bubble
     * 
     * @return opacity of the bubble
     */
    protected ValueFunction<SceneNode, Number> _createFillOpacityFunction()
    {
        final Rave2BubbleRenderer my = this;
        return new ValueFunction<SceneNode, Number>()
        {

            @Override
            public Number getValue( SceneNode context, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;
                // Annotated non-key-driver points are fully opaque so their white fill shows
                // clearly.
                if ( Rave2BubbleDataPoint.isDataAnnotated( d, (IRSDataSet)my._renderData.getDataSetAt( 0 ) ) && d.getDecoration( Decoration.keydriver.toString(), KeyDriverType.none.toString() ).equals( KeyDriverType.none.toString() ) )
                {
                    return 1;
                }
                // Filtered points, and unselected points while isDataSelected reports true for the
                // data set, are faded to 0.2; the rest use 0.7.
                return ( !Rave2BubbleDataPoint.isSelected( d ) && Rave2BubbleDataPoint.isDataSelected( d, (IRSDataSet)my._renderData.getDataSetAt( 0 ) ) ) || Rave2BubbleDataPoint.isFiltered( d ) ? 0.2 : 0.7;

            }
        };
    }

    /**
     * function to draw strokes for the bubbles
     * 
     * @return width of the border line
     */
    protected ValueFunction<SceneNode, String> _createStrokeWidthFunction()
    {
        final Rave2BubbleRenderer my = this;
        // The border width string is read once and returned unchanged for ordinary points.
        final String borderWidth = _properties.<String> getString( "border.width" ).getValue();
        return new ValueFunction<SceneNode, String>()
        {
            @Override
            public String getValue( SceneNode context, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;
                // Selected or highlighted unfiltered points get at least a 2 px outline: a 1px
                // border resolves to 1 and yields "2px", while a 3px border falls through to the
                // checks below.
                if ( !Rave2BubbleDataPoint.isFiltered( d ) && ( Rave2BubbleDataPoint.isHighlighted( d ) || Rave2BubbleDataPoint.isSelected( d ) ) )
                {
                    Bounds plotArea = _getPlotAreaBounds();
                    double extent = Math.min( plotArea.getHeight(), plotArea.getWidth() );

                    if ( Length.parse( borderWidth ).calculatePx( extent, 10.0 ) <= 2 )
                    {
                        return "2px";
                    }
                }
                // Annotated non-key-driver points get a 1px outline regardless of the border width
                // property.
                if ( Rave2BubbleDataPoint.isDataAnnotated( d, (IRSDataSet)my._renderData.getDataSetAt( 0 ) ) && d.getDecoration( Decoration.keydriver.toString(), KeyDriverType.none.toString() ).equals( KeyDriverType.none.toString() ) )
                {
                    return "1px";
                }
                else
                {
                    return borderWidth;
                }
            }
        };
    }

    /**
     * Label locator
     * 
     * @param scaleX
     *            value on the x axis of scale
     * @param scaleY
     *            value on the y axis of scale
     * @return x,y value of the bubble locator
     */
    protected ValueFunction<SceneNode, String> _createLabelTranslationFunction( final AbstractScale<Object, Object> scaleX, final AbstractScale<Object, Object> scaleY )
    {
        final Rave2BubbleRenderer my = this;
        // The smallest size range value is the offset for points without a size mapping or value.
        final double minSize = ( (Number) scale.get( SIZE_SLOT ).range().get( 0 ) ).doubleValue();
        return new ValueFunction<SceneNode, String>()
        {
            @Override
            public String getValue( SceneNode context, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;
                double size = minSize;
                // With a mapped size and a value, the offset is that bubble's scaled size instead.
                if ( Rave2BubbleDataPoint.isSizeMapped( d, (IRSDataSet)my._renderData.getDataSetAt( 0 ) ) )
                {
                    Number bubbleSize = Rave2BubbleDataPoint.getSize( d );
                    if ( bubbleSize != null )
                    {
                        size = (double) my.scale.get( SIZE_SLOT ).getValue( context, bubbleSize, index, groupIndex );
                    }
                }
                // The label sits right of the bubble by the size offset and up by half of it: x
                // 100, y 200 and size 10 give translate(110, 195).
                return "translate(" + ( (double) scaleX.getValue( context, Rave2BubbleDataPoint.getX( d ), index, groupIndex ) + size ) + ", " + ( (double) scaleY.getValue( context, Rave2BubbleDataPoint.getY( d ), index, groupIndex ) - size / 2 ) + ")";

            }
        };
    }

    /**
     * Create a function to apply fill opacities to a label where the opacity depends on whether or not a label is overlapping
     * 
     * @return opacity value of the label
     */
    protected ValueFunction<SceneNode, Double> _createLabelFillOpacityFunction()
    {
        final Rave2BubbleRenderer my = this;

        return new ValueFunction<SceneNode, Double>()
        {
            @Override
            public Double getValue( SceneNode node, Object data, int index, int groupIndex )
            {
                IRSDataPoint d = (IRSDataPoint) data;
                // Overlapping or filtered labels are hidden with opacity 0; an unselected label
                // while isDataSelected reports true gets 0.15; every other label 0.8.
                return node.getAttribute( "overlap" ) != null && (boolean) node.getAttribute( "overlap" ) || Rave2BubbleDataPoint.isFiltered( d )
                                ? 0 : !Rave2BubbleDataPoint.isSelected( d ) && Rave2BubbleDataPoint.isDataSelected( d, (IRSDataSet)my._renderData.getDataSetAt( 0 ) ) ? 0.15 : 0.8;
            }
        };
    }

    /**
     * Minimum width the renderer reports, the 180 set in the constants.
     */
    protected double getMinimalVisualizationWidth()
    {
        return MIN_VISUALIZATION_WIDTH;
    }

    protected double getMinimalVisualizationHeight()
    {
        return MIN_VISUALIZATION_HEIGHT;
    }

}
