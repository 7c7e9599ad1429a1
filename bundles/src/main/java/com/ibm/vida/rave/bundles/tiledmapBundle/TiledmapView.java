/*
 * Draws a tiled map chart from one data set and keeps a native map sub-component in step with the
 * bundle's properties. Each draw reads the access token and data slots, then builds the feature-id
 * accessors, the value and point-size extents, the palettes, the point-size scale, the three
 * legends, the layout and the clip path. On the first draw that has a token, the sub-component is
 * created, configured and told to load its style. Later draws store an update closure in
 * _pendingUpdate and run it at once only if _mapInitialized is set. Otherwise the closure waits
 * for the single "style.load" callback, which runs whichever closure was stored last.
 */
package com.ibm.vida.rave.bundles.tiledmapBundle;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.nativeImpl.components.TiledmapNativeSubComponentImpl;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.SelectionManager;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.Controller;
import com.ibm.vida.rave.library.framework.TiledmapNativeSubComponent;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * Tiled Map
 */
public class TiledmapView extends BundleView {

    @InlineStringConstant
    private static final String DATASET_DATA = "data";
    @InlineStringConstant
    private static final String TILEDMAP_TOKEN = "tiledmap.token";
    @InlineStringConstant
    private static final String TILEDMAP_STYLE = "tiledmap.style";
    @InlineStringConstant
    private static final String DATASLOT_FEATUREID = "featureId";
    @InlineStringConstant
    private static final String DATASLOT_FEATUREID_REFINEMENT = "featureIdRefinement";
    @InlineStringConstant
    private static final String DATASLOT_VALUE = "value";
    @InlineStringConstant
    private static final String DATASLOT_POINTSIZE = "pointSize";
    @InlineStringConstant
    private static final String DATASLOT_POINTCOLOR = "pointColor";
    @InlineStringConstant
    private static final String PROP_MINSIZE = "minPointSize";
    @InlineStringConstant
    private static final String PROP_MAXSIZE = "maxPointSize";
    @InlineStringConstant
    private static final String PROP_REGIONTRANS = "color.regionTransparency";
    @InlineStringConstant
    private static final String PROP_POINTTRANS = "color.pointTransparency";
    @InlineStringConstant
    private static final String ELEMENT_SHAPE_SELECTOR = ".element-shape";
    /**
     * Bounds applied once, when the map component is created: the first pair holds the minimum of
     * each coordinate and the second pair the maximum.
     */
    private static final double[][] BASE_BOUNDS = new double[][]{new double[]{-180, -85.05112}, new double[]{180, 85.05112}};

    /**
     * Stays null until a draw finds a non-empty token; its nullness decides whether draw creates
     * the component or updates it, and each action handler checks it before forwarding.
     */
    private TiledmapNativeSubComponentImpl _mapComponent;

    /**
     * Set only by the "style.load" callback; while it is false, later draws just replace
     * _pendingUpdate instead of touching the component.
     */
    private boolean _mapInitialized;
    /**
     * Kept in a field so the callback can pass this same reference to off and unregister itself
     * after its first run.
     */
    private TiledmapNativeSubComponent.TiledMapEventCallback _mapInitializedCallback;
    /**
     * Overwritten on every draw, so the update run when the style finishes loading reflects the
     * most recent draw, not the one that created the map.
     */
    private FunctionWrapper _pendingUpdate;

    /**
     * Rebuilt from the slot entries on each draw and handed to the component in both the create
     * path and the update path.
     */
    private SingleValueFunction<Object, Object> _featureIDAccessor;
    private SingleValueFunction<Object, Object> _featureIdRefinementAccessor;
    private SingleValueFunction<Object, Object> _pointColorAccessor;
    private SingleValueFunction<Object, Object> _pointSizeAccessor;

    private SelectionManager _selectionManager = new SelectionManager();

    private TiledmapNativeSubComponent.TiledMapEventCallback _updateProjectionCallback;
    private TiledmapNativeSubComponent.TiledMapEventCallback _dragStart;
    private TiledmapNativeSubComponent.TiledMapEventCallback _moveEnd;

    private String _paletteID;
    /**
     * The feature palette is bound to the "value" slot and colours regions; the point palette is
     * bound to the pointColor slot.
     */
    private Palette _featurePalette;
    private Palette _featureHighlightPalette;
    private Palette _pointPalette;
    private Palette _pointStrokePalette;

    /**
     * Maps the point-size domain to pixel radii in [_min, _max]; for example, domain [0, 100] with
     * range [5, 25] maps 50 to 15.
     */
    protected LinearScale _pointSizeScale;
    /**
     * Pixel sizes clamped to the container width; their midpoint becomes the default point size,
     * for example min 4 and max 20 give 12.
     */
    private double _min;
    private double _max;

    protected TiledmapView(BundleContext context)
    {
        super(context);
    }

    /**
     * Registers the selection-state styling and binds four actions to the map component. Because
     * each handler checks for null, the actions can fire before the first draw without reaching
     * the component.
     */
    @Override
    public void setup() {
        super.setup();
        final TiledmapView self = this;
        _selectionManager.onStateChange(new RunFunction<Selection<?>>() {
            @Override
            public Object run(final Selection<?> context, final Object... args) {
                // Every non-exiting element is first made fully transparent, and then the state
                // classes raise opacity. The order matters, because later styles override earlier
                // ones: an element that is both highlighted and deemphasized ends with stroke 1
                // and fill 0.3.
                context.filter(BundleUtils.notExit).style("stroke-opacity", 0).style("fill-opacity", 0);
                context.filter(".highlighted").style("stroke-opacity", 1);
                context.filter(".selected").style("stroke-opacity", 1);
                context.filter(".deemphasized").style("fill-opacity", 0.3);
                return null;
            }
        });
        ActionImpl action;

        // The caller must pass the affected items as an ArrayEx in the first argument; the same
        // cast applies to select and deselect.
        action = this.context.actions.action("highlight");
        action.setOperation(new ActionOperation() {
            @Override
            public void call(final Object... args) {
                if (self._mapComponent != null)
                    self._mapComponent.highlightAction((ArrayEx<Object>) args[0]);
            }
        });

        action = this.context.actions.action("select");
        action.setOperation(new ActionOperation() {
            @Override
            public void call(final Object... args) {
                if (self._mapComponent != null)
                    self._mapComponent.selectAction((ArrayEx<Object>) args[0]);
            }
        });

        action = this.context.actions.action("deselect");
        action.setOperation(new ActionOperation() {
            @Override
            public void call(final Object... args) {
                if (self._mapComponent != null)
                    self._mapComponent.deselectAction((ArrayEx<Object>) args[0]);
            }
        });

        action = this.context.actions.action("deselectAll");
        action.setOperation(new ActionOperation() {
            @Override
            public void call(final Object... args) {
                // Takes no arguments and clears every selection on the component.
                if (self._mapComponent != null)
                    self._mapComponent.deselectAllAction();
            }
        });
    }

    /**
     * Registers the callback with the base view and also, wrapped, with the map component. This
     * relies on _mapComponent having been created by an earlier draw that found a token.
     */
    @Override
    public void on(String eventName, final Controller.BundleEventCallback callback) {
        super.on(eventName, callback);
        _mapComponent.on(eventName, new TiledmapNativeSubComponent.TiledMapEventCallback() {
            public void onEvent(OMap<String, Object> e) {
                callback.onEvent(e);
            }
        });
    }

    /**
     * Returns null on every path. It exits early, without creating a map, when the token is
     * missing or empty or when the data model fails validation.
     */
    public AsyncDrawOperation draw() {
        String accessToken = (String)getStringProperty(TILEDMAP_TOKEN);
        if(accessToken == null || accessToken.equals(""))
            return null;

        final TiledmapView self = this;
        preDraw("g.vizlibrary-tiledmap");

        context.node.selectAll("g.legends").style("pointer-events", "all");

        if(!validateDataModel("*"))
            return null;

        JSONObject geo = (JSONObject)context.getPropertyValue("tiledmap.geoJson");
        JSONObject featureMeta = (JSONObject)context.getPropertyValue("tiledmap.geoJson");

        // An entry is null when its slot is unbound, and the later code checks each one before
        // use.
        DataSet dataSet = dataModel.dataset(DATASET_DATA);
        final DataSlotEntry featureIDDataSlotEntry = dataSet.slot(DATASLOT_FEATUREID).entry();
        final DataSlotEntry featureIdRefinementSlotEntry = dataSet.slot(DATASLOT_FEATUREID_REFINEMENT).entry();
        dataSet.slot(DATASLOT_FEATUREID).entry();
        dataSet.slot(DATASLOT_FEATUREID_REFINEMENT).entry();
        final DataSlotEntry valueDataSlotEntry = dataSet.slot(DATASLOT_VALUE).entry();
        final DataSlotEntry pointSizeDataSlotEntry = dataSet.slot(DATASLOT_POINTSIZE).entry();
        final DataSlotEntry pointColorDataSlotEntry = dataSet.slot(DATASLOT_POINTCOLOR).entry();
        ArrayEx<Object> data = ObjectConverter.listToArray((List) dataSet.data());

        // Rows are keyed by the string form of their feature id, so a later row with a duplicate
        // id replaces an earlier one. The map stays empty when the featureId slot is unbound.
        ES6Map<String, Object> dataMap = ES6Map.create();
        if (featureIDDataSlotEntry != null) {
            for (int i = 0; i < data.length(); i++) {
                Object d = data.get(i);
                String id = ObjectConverter.toString(featureIDDataSlotEntry.getValue(d));
                dataMap.set(id, d);
            }
        }
        this._featureIDAccessor = (SingleValueFunction<Object, Object>) accessorOf(featureIDDataSlotEntry);
        this._featureIdRefinementAccessor = (SingleValueFunction<Object, Object>) accessorOf(featureIdRefinementSlotEntry);
        this._pointColorAccessor = (SingleValueFunction<Object, Object>) accessorOf(pointColorDataSlotEntry);
        this._pointSizeAccessor = (SingleValueFunction<Object, Object>) accessorOf(pointSizeDataSlotEntry);

        Selector g = context.node.select("g.chart");
        Selector gMap = g.select("g.map");
        Selector gMapOverlay = g.select("g.mapOverlay");
        Selector gPoints = g.select("g.points");

        // Uses the slot's declared domain if it has one, otherwise the extent of the slot values
        // over all rows, and [0, 0] when the value slot is unbound. Elements 0 and 1 become the
        // component's minimum and maximum.
        List<Object> valueExtent = valueDataSlotEntry != null ? (valueDataSlotEntry.domain() != null ? valueDataSlotEntry.domain() : Rave.extent(data.toArray(), new ValueFunction<Object[], Object>()
        {
            @SwiftMethodOverload(skipParameters = 1)
            public Object getValue(final Object[] context, final Object data, final int index, final int groupIndex)
            {
                return valueDataSlotEntry.getValue(data);
            }
        })) : new ArrayEx<Object>(0, 0);
        // Follows the same order as the value extent: the declared domain, else the computed
        // extent, else [0, 0].
        List<Object> pointSizeDomain = new ArrayEx<Object>(0, 0);
        if(pointSizeDataSlotEntry != null)
        {
            if(pointSizeDataSlotEntry.domain() != null)
                pointSizeDomain = pointSizeDataSlotEntry.domain();
            else
            {
                pointSizeDomain = Rave.extent(data.toArray(), new ValueFunction<Object[], Object>()
                {
                    @SwiftMethodOverload(skipParameters = 1)
                    public Object getValue(final Object[] context, final Object data, final int index, final int groupIndex)
                    {
                        return pointSizeDataSlotEntry.getValue(data);
                    }
                });
            }
        }

        String currentPaletteId = getStringProperty("color.palette");
        _paletteID = currentPaletteId;
        _featurePalette = Library.palettes.getPalette(currentPaletteId);
        _featurePalette.setData(dataSet, "value");

        // The point palette is an adjusted variant of the same palette id, with 0 passed as the
        // adjustment.
        _pointPalette = Library.palettes.getAdjustedColorPalette(_paletteID, 0);
        _pointPalette.setData(dataSet, DATASLOT_POINTCOLOR);

        //calculate the circle radius for points
        // the bundle's container; the bundle's own node when that is the scene's root
        final SceneNode container = _chart.node().getParentNode();
        // Its width is the extent against which the min and max point sizes are converted and
        // clamped.
        final NodeRect bb = (container.getParentNode() != null ? container.getParentNode() : container).getBoundingClientRect();
        _min = evaluateSize(getStringProperty(PROP_MINSIZE), bb.width, 10d);
        _max = evaluateSize(getStringProperty(PROP_MAXSIZE), bb.width, 10d);
        final LinearScale pointSizeScale = Rave.scale.linear().domain(pointSizeDomain).range(new ArrayEx<Object>(_min, _max));
        _pointSizeScale = pointSizeScale;

        new ValueFunction<SceneNode, Object>()
        {
            @SwiftMethodOverload(skipParameters = 1)
            public Object getValue(final SceneNode context, final Object data, final int index, final int groupIndex)
            {
                return pointSizeScale.getValue(context, ((TiledMapDatum)data).pointSize, index, groupIndex);
            }
        };

        //create null color palette for legends
        OrdinalScale nullColorPalette = null;
        // Builds an ordinal scale spanning the size domain's endpoints with a single colour, so
        // every size-legend swatch is drawn in the configured null colour.
        if(pointSizeScale != null)
        {
            Object minValue = pointSizeScale.domain().get(0);
            Object maxValue = pointSizeScale.domain().get(1);
            String nullColor = ObjectConverter.asString(context.getPropertyValue("color.null"));
            nullColorPalette = Rave.scale.ordinal().domain(new ArrayEx<Object>(minValue, maxValue)).range(new ArrayEx<Object>(nullColor));
        }

        boolean showLegend = isShowLegend();
        String legendPosition = getLegendPosition();
            _legends.visible(showLegend).position(legendPosition).transition(false, 0).setPreExecute(context.getPreExecute());
        // The size legend is shown only when legends are on and the pointSize slot is bound. Its
        // swatch size is the circle area π·r², where r comes from the size scale, so r = 10 gives
        // about 314.16.
        _legends.visible(0, showLegend && ObjectConverter.toBoolean(pointSizeDataSlotEntry)).selector(0, context.node.selectAll("g.legend.size")).scale(0, (AbstractScale)nullColorPalette).shape(0, "circle").swatchSize(0, new ValueFunction<Object, Object>()
        {
            public Object getValue(final Object context, final Object _data, final int index, final int groupIndex)
            {
                return Math.PI * Math.pow(ObjectConverter.toDouble(ObjectConverter.toDouble(pointSizeScale.getValue(null, _data, index, groupIndex))), 2);
            }
        }).title(0, context.getDataSlotLabel("legend.pointsize.title", pointSizeDataSlotEntry)).titleFill(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill"))).titleFontSize(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize"))).titleFontFamily(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily"))).setDataSlot(0, pointSizeDataSlotEntry);
        // The point-colour legend at index 1 uses the point palette with square swatches and is
        // shown only when pointColor is bound.
        _legends.visible(1, showLegend && ObjectConverter.toBoolean(pointColorDataSlotEntry)).selector(1, context.node.selectAll("g.legend.point")).palette(1, _pointPalette).shape(1, "square").title(1, context.getDataSlotLabel("legend.pointcolor.title", pointColorDataSlotEntry)).titleFill(1, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill"))).titleFontSize(1, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize"))).titleFontFamily(1, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily"))).setDataSlot(1, pointColorDataSlotEntry);
        // The region legend at index 2 uses the feature palette and is shown only when the value
        // slot is bound.
        _legends.visible(2, showLegend && ObjectConverter.toBoolean(valueDataSlotEntry)).selector(2, context.node.selectAll("g.legend.region")).palette(2, _featurePalette).shape(2, "square").title(2, context.getDataSlotLabel("legend.regioncolor.title", valueDataSlotEntry)).titleFill(2, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill"))).titleFontSize(2, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize"))).titleFontFamily(2, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily"))).setDataSlot(2, valueDataSlotEntry);

        // Layout is recomputed only for update types 0 and 1; higher types reuse the rectangles
        // from the previous layout.
        if (this.updateType <= 1)
        {
            prepareLayoutComponent();
            prepareLayoutSizables(_layoutComponent, false, false, false, false, _legends.anyVisible());
            _legends.preLayout(_layoutComponent);
            _layoutComponent.layout();
        }

        RectStruct chartRect = _layoutComponent.elementRect();
        _legends.rectangle(_layoutComponent.legendRect());
        _legends.draw();

        // Moves the chart group to the top-left corner of the element rectangle produced by the
        // layout.
        g.attr("transform", "translate(" + chartRect.x + "," + chartRect.y + ")");

        //generate clip path the size of the bundle (1 px padding)
        _clip.clipRect(new RectStruct(1, 1, chartRect.width - 2, chartRect.height - 2)).applyTo(g).run((Selection<?>)context.node.select("defs"));

        final JSONObject jsonPalette = Library.palettes.getJSONPalette((String)getStringProperty("color.palette"));

        // Captures this draw's rectangle, accessors, palettes, data and extents, so running it
        // later applies this draw's state to the existing component.
        final FunctionWrapper updateMapComponent = new FunctionWrapper()
        {
            public void function()
            {
                self._mapComponent.setContainerRect(chartRect);
                self._mapComponent.setup(self.context.node);
                self._mapComponent.valueAccessor(valueDataSlotEntry);
                self._mapComponent.featureIdAccessor(self._featureIDAccessor);
                self._mapComponent.featureIdRefinementAccessor(self._featureIdRefinementAccessor);
                self._mapComponent.pointColorAccessor(self._pointColorAccessor);
                self._mapComponent.pointSizeAccessor(self._pointSizeAccessor);
                self._mapComponent.setPaletteDef(jsonPalette);
                self._mapComponent.setPalette(self._featurePalette);
                self._mapComponent.setPointPalette(self._pointPalette);

                self._mapComponent.setPointSizeScale(self._pointSizeScale);
                String nullColor = self.getStringProperty("color.null");
                String nullColorDefault = ObjectConverter.toString(self.getPropertyDefault("color.null"));
                // An empty null-colour property falls back to the property's default value.
                self._mapComponent.setNullColor(nullColor.equals("") ? nullColorDefault : nullColor);
                self._mapComponent.setDefaultPointSize((_min + _max) / 2);
                self._mapComponent.setGeoJson(geo);
                self._mapComponent.setFeatureMeta(featureMeta);
                self._mapComponent.setRegionTransparency(20);
                self._mapComponent.setPointTransparency(getIntProperty(PROP_POINTTRANS));

                // Only a full update (type 0) resends the rows and the value extent, and it fires
                // "style.load" on the component.
                if(self.updateType == 0)
                {
                    self._mapComponent.setMapData(data);
                    self._mapComponent.minimumValue(ObjectConverter.toDouble(valueExtent.get(0)));
                    self._mapComponent.maximumValue(ObjectConverter.toDouble(valueExtent.get(1)));
                    self._mapComponent.fire("style.load");
                }

                // The map style is reapplied for update types 0 and 1.
                if(self.updateType <= 1)
                    self._mapComponent.mapStyle(self.getStringProperty(TILEDMAP_STYLE));
            }
        };

        _pendingUpdate = updateMapComponent;

        // On the first creation, g.map is cleared, the component is configured in full with the
        // token, and it is drawn into g.map. The style and bounds are set next, and the load
        // callback is registered last.
        if(_mapComponent == null)
        {
            gMap.selectAll("*").remove();

            _mapComponent = new TiledmapNativeSubComponentImpl();
            _mapComponent.accessToken(accessToken);
            _mapComponent.setContainerRect(chartRect);
            _mapComponent.setup(context.node);
            _mapComponent.valueAccessor(valueDataSlotEntry);
            _mapComponent.featureIdAccessor(_featureIDAccessor);
            _mapComponent.featureIdRefinementAccessor(_featureIdRefinementAccessor);
            _mapComponent.pointColorAccessor(self._pointColorAccessor);
            _mapComponent.pointSizeAccessor(self._pointSizeAccessor);
            _mapComponent.setMapData(data);
            _mapComponent.minimumValue(ObjectConverter.toDouble(valueExtent.get(0)));
            _mapComponent.maximumValue(ObjectConverter.toDouble(valueExtent.get(1)));
            _mapComponent.setGeoJson(geo);
            _mapComponent.setFeatureMeta(featureMeta);
            _mapComponent.setPaletteDef(jsonPalette);
            _mapComponent.setPalette(self._featurePalette);
            _mapComponent.setPointPalette(self._pointPalette);
            
            _mapComponent.setPointSizeScale(self._pointSizeScale);
            String nullColor = getStringProperty("color.null");
            String nullColorDefault = ObjectConverter.toString(getPropertyDefault("color.null"));
            _mapComponent.setNullColor(nullColor.equals("") ? nullColorDefault : nullColor);
            _mapComponent.setDefaultPointSize((_min + _max) / 2);
            _mapComponent.setRegionTransparency(20);
            _mapComponent.setPointTransparency(getIntProperty(PROP_POINTTRANS));
            _mapComponent.draw(gMap);
            _mapComponent.mapStyle(getStringProperty(TILEDMAP_STYLE));
            _mapComponent.setMaxBounds(BASE_BOUNDS);

            //Wait until the map style has loaded before updating the map component
            _mapInitializedCallback = new TiledmapNativeSubComponent.TiledMapEventCallback()
            {
                // Runs once: it marks the map initialized, unregisters itself and runs the pending
                // update, which is whichever closure the latest draw stored.
                public void onEvent(OMap<String, Object> e)
                {
                    self._mapInitialized = true;
                    self._mapComponent.off("style.load", self._mapInitializedCallback);
                    self._pendingUpdate.function();
                }
            };
            _mapComponent.on("style.load", _mapInitializedCallback);
        }
        else if(_mapInitialized)
            updateMapComponent.function();

        JSONArray features = new JSONArray();
        ArrayEx<TiledMapDatum> filteredFeatures = new ArrayEx<TiledMapDatum>();

        // Each feature's id is taken from the "name" property, or "NAME" when that is absent, and
        // looked up in dataMap. Matched features are wrapped with their value, point colour and
        // point size, each set to 0 when its slot is unbound.
        for (int i = 0; i < features.size(); i++) {
            JSONObject feature = (JSONObject)features.get(i);
            JSONObject featureProperties = (JSONObject)feature.get("properties");
            Object name = featureProperties.get("name");
            if(name == null)
                name = featureProperties.get("NAME");
            String id = ObjectConverter.asString(name);
            Object datum = dataMap.get(id);
            if(datum != null)
            {
                filteredFeatures.push(new TiledMapDatum
                (
                    feature,
                    datum,
                    id,
                    (valueDataSlotEntry != null ? ObjectConverter.toDouble(valueDataSlotEntry.getValue(datum)) : 0d),
                    (pointColorDataSlotEntry != null ? ObjectConverter.toDouble(pointColorDataSlotEntry.getValue(datum)) : 0d),
                    (pointSizeDataSlotEntry != null ? ObjectConverter.toDouble(pointSizeDataSlotEntry.getValue(datum)) : 0d)
                ));
            }
        }

        resetUpdate();
        return null;
    }

    /**
     * Converts the CSS size relative to the extent and uses defValue when the conversion returns
     * null. The result is then clamped to [0, extent]: with extent 400, a converted 600 becomes
     * 400 and a converted -5 becomes 0.
     */
    private double evaluateSize(Object value, double extent, double defValue) {
        Double v = CSSConverter.convertCSSSizeToPixelNumber(value, extent, 10d);
        double d = v != null ? v : defValue;
        return Math.max(0, Math.min(d, extent));
    }

    @Override
    protected int getLegendCount()
    {
        // The three legends are indexed 0 for size, 1 for point colour and 2 for region, matching
        // the draw code.
        return 3;
    }

    @Override
    protected String[] getGroupStructure()
    {
        // The g.chart, g.map, g.legends and "g.legend size/point/region" entries are the groups
        // that draw selects by class.
        return new String[] { "defs", "g.vizlibrary vizlibrary-tiledmap", "(", "rect.background chart", "g.chart", "(", "g.mapOverlay", "g.points", "g.map", ")", "g.legends", "(", "g.legends-layout", "g.legend size", "g.legend point", "g.legend region", ")", ")" };
    }

    /**
     * Pairs a feature with its matching data row; the centroid is computed from the feature once,
     * at construction.
     */
    private static final class TiledMapDatum implements BundleDatum
    {
        public Object data;
        public JSONObject feature;
        public String id;
        public Double value;
        public Double pointColor;
        public Double pointSize;
        public double[] centroid;

        public TiledMapDatum(JSONObject feature, Object data, String id, Double value, Double pointColor, Double pointSize)
        {
             this.data = data;
             this.feature = feature;
             this.id = id;
             this.value = value;
             this.pointColor = pointColor;
             this.pointSize = pointSize;
             this.centroid = Rave.geo.centroid(feature);
        }

        public Object originalData()
        {
            return data;
        }

        /**
         * Wraps the single row in a one-element list.
         */
        public List<Object> originalDataList()
        {
            return new ArrayEx<Object>(this.data);
        }
    }

    /**
     * A zero-argument callback used for the deferred map update, marked as a function class for
     * the code generator.
     */
    @FunctionClass(value = "function")
    private interface FunctionWrapper
    {
        void function();
    }
}
