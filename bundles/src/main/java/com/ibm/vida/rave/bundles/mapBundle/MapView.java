/*
 * Draws a geographic map of regions and bubbles from a GeoJSON object and a data set, with up to
 * three legends, and lets the user pan and zoom it. setup creates the map component and installs
 * the highlighting and the drag and zoom handlers. Each draw reads properties, builds the bubble
 * size scale and the colour palettes, and configures the legends. On full or style updates it also
 * runs layout; it then configures the component, calls it on the element group and rebinds pan and
 * zoom. The drag and zoom handlers change the component's pan or zoom and call it again on the
 * same group, outside draw. The bubble size scale is a static field, shared by all instances and
 * by the size legend's swatch function.
 */
package com.ibm.vida.rave.bundles.mapBundle;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.bundles.components.MapComponentImpl;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Drag;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorGroup;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

public class MapView extends BundleView {

    // global var for custom point size scale
    private static AbstractScale<?, ?> bubbleScale = null;

    /**
     * Created in setup and reused by every draw and by the drag and zoom handlers, which all
     * configure and call this same instance.
     */
    private MapComponentImpl _mapComponent;

    // swatch size for the bubble size legend: the area of a circle whose radius is the scaled bubble size
    private static final ValueFunction<Object, Object> SWATCH_SIZE_FUNC = new ValueFunction<Object, Object>() {
        @SuppressWarnings("unchecked")
        @Override
        public Object getValue(Object context, Object _data, final int index, final int groupIndex) {
            // Squares the scaled size and multiplies it by pi, so a value the scale maps to 10
            // pixels gives a swatch area of about 314.16. It reads the static bubbleScale at call
            // time, and draw passes this function to the legend only when that scale is not null.
            return Math.PI * Math.pow(ObjectConverter.toDouble(bubbleScale.getValue(null, _data, index, groupIndex)), 2);
        }
    };

    // keep track of model scaling
    private double scale;

    /**
     * Zero duration for the transition through which draw calls the map component; region and
     * bubble animation durations are passed to the component separately.
     */
    private static final int transitionDur = 0;

    // pan and zoom events
    private Drag _drag;
    private Zoom _zoom;

    /**
     * Chart area from the last layout. Layout runs only on full or style updates, so other updates
     * reuse the stored rectangle for the component bounds and the background.
     */
    private RectStruct chartRect;

    /**
     * Last zoom scale the zoom handler acted on, starting at 1; the handler redraws only when an
     * event brings a different scale.
     */
    private final double[] currentZoomScale = new double[] {1};

    @InlineStringConstant
    private static final String LEGEND_MAPCOLOR_DISPLAY = "legend.map.display";
    @InlineStringConstant
    private static final String LEGEND_MAPCOLOR_TITLE = "legend.map.title";
    @InlineStringConstant
    private static final String LEGEND_MAPCOLOR_TITLESTYLE_FILL = "legend.map.titlestyle.fill";
    @InlineStringConstant
    private static final String LEGEND_MAPCOLOR_TITLESTYLE_FONTSIZE = "legend.map.titlestyle.fontsize";
    @InlineStringConstant
    private static final String LEGEND_MAPCOLOR_TITLESTYLE_FONTFAMILY = "legend.map.titlestyle.fontfamily";
    @InlineStringConstant
    private static final String LEGEND_BUBBLECOLOR_DISPLAY = "legend.bubble.display";
    @InlineStringConstant
    private static final String LEGEND_BUBBLECOLOR_TITLE = "legend.bubble.title";
    @InlineStringConstant
    private static final String LEGEND_BUBBLECOLOR_TITLESTYLE_FILL = "legend.bubble.titlestyle.fill";
    @InlineStringConstant
    private static final String LEGEND_BUBBLECOLOR_TITLESTYLE_FONTSIZE = "legend.bubble.titlestyle.fontsize";
    @InlineStringConstant
    private static final String LEGEND_BUBBLECOLOR_TITLESTYLE_FONTFAMILY = "legend.bubble.titlestyle.fontfamily";
    @InlineStringConstant
    private static final String LEGEND_BUBBLESIZE_DISPLAY = "legend.size.display";
    @InlineStringConstant
    private static final String LEGEND_BUBBLESIZE_TITLE = "legend.size.title";
    @InlineStringConstant
    private static final String LEGEND_BUBBLESIZE_TITLESTYLE_FILL = "legend.size.titlestyle.fill";
    @InlineStringConstant
    private static final String LEGEND_BUBBLESIZE_TITLESTYLE_FONTSIZE = "legend.size.titlestyle.fontsize";
    @InlineStringConstant
    private static final String LEGEND_BUBBLESIZE_TITLESTYLE_FONTFAMILY = "legend.size.titlestyle.fontfamily";
    @InlineStringConstant
    private static final String REGION_ANIMATION = "regionAnimation";
    @InlineStringConstant
    private static final String BUBBLE_ANIMATION = "bubbleAnimation";
    @InlineStringConstant
    private static final String LEGEND_ANIMATION = "legendAnimation";

    /**
     * Package-private; MapBundle.createView builds each instance from its bundle context.
     */
    MapView(BundleContext context) {
        super(context);
    }

    /**
     * Order: base setup, then the component that every draw and handler uses, then highlighting,
     * then the drag and zoom behaviours that draw later binds in bindPanZoom.
     */
    @Override
    public void setup() {
        super.setup();
        _mapComponent = new MapComponentImpl();
        setupHighlighting();
        setupPanZoom();
    }

    /**
     * One legend each for region colour, bubble colour and bubble size, at indices 0, 1 and 2 in
     * renderRegionsAndBubbles.
     */
    @Override
    protected int getLegendCount() {
        return 3;
    }

    /**
     * Returns false; this view pans and zooms through the drag and zoom behaviours from
     * setupPanZoom instead.
     */
    @Override
    protected boolean isZoomSupported() {
        return false;
    }

    /**
     * Returns null on every path. When the update needs nothing or the data model fails
     * validation, it stops before resetUpdate. Otherwise it sets the border, clears the selection
     * on full updates, resets the zoom transform, reads the optional initial scale, renders, and
     * resets the update state.
     */
    public AsyncDrawOperation draw() {
        // nothing to update
        if (isUpdateNothing()) {
            return null;
        }
        preDraw("g.vizlibrary-map");

        if (!validateDataModel()) {
            return null;
        }
        setBorder("border.width", "border.color");

        // Runs only when the deselectAll action is set to bind automatically; that action is
        // called with every element shape path inside the chart.
        if (updateType == 0 && context.actions.action("deselectAll").autoBind()) {
            // deselect all the regions on a full update
            context.actions.action("deselectAll").call(context.node.selectAll(".chart .element-shape-path"));
        }

        // reset the transform attribute
        context.node.selectAll(".mapzoom").attr("transform", null);

        // check if the user has specified an initial scale else reset to the default value
        if (context.getPropertyValue("scale") != null && !getStringProperty("scale").isEmpty()) {
            // A non-empty scale property becomes both the stored scale and the component's base
            // scale; the property is checked for null before its string form is tested for
            // emptiness.
            scale = ObjectConverter.toDouble(context.getPropertyValue("scale"));
            _mapComponent.baseScale(scale);
        } else {
            // NaN marks that no initial scale was given; no base scale is sent to the component in
            // this case.
            scale = Double.NaN;
        }

        renderRegionsAndBubbles();
        resetUpdate();
        return null;
    }

    /**
     * Every unbound slot turns its legend off. Without bubbleSize, the size legend is hidden and
     * the shared scale is nulled; without bubbleColor or featureColor, the matching palette stays
     * null.
     */
    private void renderRegionsAndBubbles() {

        JSONObject geoJsonObject = (JSONObject) context.getPropertyValue("geoJSONObject");

        DataSet ds = dataModel.dataset("data");

        // An empty list replaces missing data, so the List casts and toArray below still work on a
        // data set with no rows.
        if (ds.data() == null) {
            ds.data(new ArrayEx<Object>());
        }

        // bubble sizes in pixels
        double bubbleMinSize = Math.abs(getCSSSizeToPixelNumber("minBubbleSize").doubleValue());
        // A size given as a negative number is used by its absolute value, so -8 and 8 both give
        // an 8 pixel bubble.
        double bubbleMaxSize = Math.abs(getCSSSizeToPixelNumber("maxBubbleSize").doubleValue());
        double defaultBubbleSize = Math.abs(getCSSSizeToPixelNumber("bubbleSize").doubleValue());

        // Legend flags start from the display properties. They are then switched off below for
        // each slot that is unbound or, for size, has no numeric domain.
        boolean useMapColorLegend = getBooleanProperty("legend.map.display");
        boolean useBubbleColorLegend = getBooleanProperty("legend.bubble.display");
        boolean useBubbleSizeLegend = getBooleanProperty("legend.size.display");

        DataSlotEntry bubbleSizeAccessor = ds.slot("bubbleSize").entry();

        if (bubbleSizeAccessor != null) {
            // A null domain hides the size legend and falls back to 0 to 1; with minimum and
            // maximum sizes of 5 and 20 pixels, a value of 0.5 then maps to 12.5.
            List<Object> domain = ScaleManager.numericDomain((List<Object>) ds.data(), bubbleSizeAccessor);
            if (domain == null) {
                useBubbleSizeLegend = false;
                domain = new ArrayEx<Object>(new Object[] {0.0, 1.0});
            }

            // Assigning the static field means the last map drawn sets the scale that
            // SWATCH_SIZE_FUNC reads for every MapView.
            bubbleScale = (AbstractScale<?, ?>) Rave.scale
                    .linear()
                    .domain(domain)
                    .range(new ArrayEx<Object>(new Object[] {bubbleMinSize, bubbleMaxSize} ));
        } else {
            useBubbleSizeLegend = false;
            // With no bubbleSize slot the scale is null, so the size legend gets no swatch
            // function and the component gets a null bubble scale alongside the default bubble
            // size.
            bubbleScale = null;
        }

        Palette bubblePalette = null;
        DataSlotEntry bubbleColorAccessor = ds.slot("bubbleColor").entry();
        // The bubble palette is built from the point palette properties, fed the bubbleColor
        // slot's data and accessor, and given the shared null colour; without the slot it stays
        // null and its legend is hidden.
        if (bubbleColorAccessor != null) {
            // create a colour steps scale
            bubblePalette = getDynamicPalette("color.pointPalette", "color.pointDynamicPalette.min",
                    "color.pointDynamicPalette.mid", "color.pointDynamicPalette.max");
            bubblePalette.setData(ds, "bubbleColor");
            bubblePalette.setAccessor((SingleValueFunction<Object, Object>) bubbleColorAccessor);
            bubblePalette.setNullColor(getStringProperty("color.null"));
        } else {
            useBubbleColorLegend = false;
        }

        Palette regionPalette = null;
        DataSlotEntry regionColorAccessor = ds.slot("featureColor").entry();
        // Region colouring mirrors the bubble palette, using the feature palette properties and
        // the featureColor slot.
        if (regionColorAccessor != null) {

            regionPalette = getDynamicPalette("color.featurePalette", "color.featureDynamicPalette.min",
                    "color.featureDynamicPalette.mid", "color.featureDynamicPalette.max");
            regionPalette.setData(ds, "featureColor");
            regionPalette.setAccessor((SingleValueFunction<Object, Object>) regionColorAccessor);
            regionPalette.setNullColor(getStringProperty("color.null"));
        } else {
            useMapColorLegend = false;
        }

        // One duration is shared by the legend transition, the clip transition and the background.
        final int duration = ObjectConverter.toInt(context.getPropertyValue("legendAnimationDuration"));
        // Initial position from the properties; on full or style updates it is replaced by the
        // position the layout chooses.
        String legendPosition = getLegendPosition();

        // format the legend groups; a legend whose data slot is not bound is not displayed
        _legends
                .visible(useMapColorLegend || useBubbleColorLegend || useBubbleSizeLegend)
                .position(legendPosition)
                .transition(!"none".equals(context.getPropertyValue("legendAnimation")), duration)
                .setPreExecute(context.getPreExecute())
                // region color legend
                .visible(0, useMapColorLegend)
                .selector(0, context.node.selectAll("g.legend.feature"))
                .palette(0, regionPalette)
                .shape(0, "circle")
                .title(0, context.getDataSlotLabel("legend.map.title", regionColorAccessor))
                .titleFill(0, ObjectConverter.asString(context.getPropertyValue("legend.map.titlestyle.fill")))
                .titleFontSize(0, ObjectConverter.asString(context.getPropertyValue("legend.map.titlestyle.fontsize")))
                .titleFontFamily(0, ObjectConverter.asString(context.getPropertyValue("legend.map.titlestyle.fontfamily")))
                .setDataSlot(0, regionColorAccessor)

                // bubble color point legend
                .visible(1, useBubbleColorLegend)
                .selector(1, context.node.selectAll("g.legend.point"))
                .palette(1, bubblePalette)
                .shape(1, "circle")
                .title(1, context.getDataSlotLabel("legend.bubble.title", bubbleColorAccessor))
                .titleFill(1, ObjectConverter.asString(context.getPropertyValue("legend.bubble.titlestyle.fill")))
                .titleFontSize(1, ObjectConverter.asString(context.getPropertyValue("legend.bubble.titlestyle.fontsize")))
                .titleFontFamily(1, ObjectConverter.asString(context.getPropertyValue("legend.bubble.titlestyle.fontfamily")))
                .setDataSlot(1, bubbleColorAccessor)

                // bubble size legend
                .visible(2, useBubbleSizeLegend)
                .selector( 2, context.node.selectAll("g.legend.size") )
                .scale( 2, bubbleScale )
                .swatchSize( 2, bubbleScale == null ? null : SWATCH_SIZE_FUNC )
                .shape( 2, "circle" )
                .title( 2, context.getDataSlotLabel("legend.size.title", bubbleSizeAccessor ) )
                .titleFill( 2, ObjectConverter.asString(context.getPropertyValue("legend.size.titlestyle.fill")) )
                .titleFontSize( 2, ObjectConverter.asString(context.getPropertyValue("legend.size.titlestyle.fontsize")) )
                .titleFontFamily( 2, ObjectConverter.asString(context.getPropertyValue("legend.size.titlestyle.fontfamily")) )
                .setDataSlot(2, bubbleSizeAccessor);

        // on a full or style update, run the layout to get the position
        // information of the chart and the legends
        if (updateType <= 1) {
            // The layout reserves legend space only when any legend is visible. The legend
            // position, chart rectangle and legend rectangle it chooses then drive the legends and
            // the clip on the content group.
            prepareLayoutComponent();
            prepareLayoutSizables(_layoutComponent, false,  false,  false, false, _legends.anyVisible());
            _legends.preLayout(_layoutComponent);
            _layoutComponent.layout();
            legendPosition = _layoutComponent.legendPosition();
            chartRect = _layoutComponent.elementRect();
            RectStruct legendRect = _layoutComponent.legendRect();

            _legends.position(legendPosition);
            _legends.rectangle(legendRect);
            // Clips the content group to the chart rectangle, animating the clip definitions in
            // defs over the legend duration.
            _clip.clipRect(chartRect)
            .applyTo(context.node.select(".content"))
            .run((Selection) context.node.select("defs").transition().duration(duration));

            // update the legend positioning
            _legends.rectangle(legendRect);
        }

        // Configures the component for this draw. Zoom limits arrive as percentages and are
        // divided by 100, so minZoom 50 and maxZoom 400 become 0.5 and 4. Each animation is on
        // unless its property is exactly none.
        _mapComponent
                .geoJSONObject(geoJsonObject)
                // region formatting info
                .borderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("border.width")))
                .borderColor(ObjectConverter.asString(context.getPropertyValue("border.color")))
                // bubble formatting info
                .bubbleBorderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("bubbleBorder.width")))
                .bubbleBorderColor(ObjectConverter.asString(context.getPropertyValue("bubbleBorder.color")))
                // map model data info
                .geoJSONfeatureIdLookup(getStringProperty("idLookup"))
                .regionsAndBubblesData(((List<?>)ds.data()).toArray())
                .featureId((SingleValueFunction<Object,Object>)ds.slot("featureId").entry())
                .bubbleColor((SingleValueFunction<Object,Object>)bubbleColorAccessor)
                .bubbleSize((SingleValueFunction<Object,Object>)bubbleSizeAccessor)
                .featureLbl((SingleValueFunction<Object,Object>)ds.slot("featureLabel").entry())
                .labelFormatter(context.getCustomFormatterForElementLabels(ds.slot("featureLabel").entry()))
                .bubblePalette(bubblePalette)
                .regionPalette(regionPalette)
                .nullColor(getStringProperty("color.null"))
                .bubbleScale(bubbleScale)
                .defaultBubbleSize(defaultBubbleSize)
                // bounding rect
                .bounds(chartRect)
                .setZoomExtent(ObjectConverter.toDouble(context.getPropertyValue("minZoom")) / 100, ObjectConverter.toDouble(context.getPropertyValue("maxZoom")) / 100)
                // global formatting info
                .featureLabel(getBooleanProperty("showLabels"))
                .dropLabels(getBooleanProperty("dropLabels"))
                .projectionType(getStringProperty("mapProjection"))
                .rotation(getDoubleProperty("mapRotationLongitude"), getDoubleProperty("mapRotationLatitude"))
                // animation info
                .regionAnimationDuration(ObjectConverter.toDouble(context.getPropertyValue("regionAnimationDuration")))
                .regionAnimation(!"none".equals(context.getPropertyValue("regionAnimation")))
                .bubbleAnimationDuration(ObjectConverter.toDouble(context.getPropertyValue("bubbleAnimationDuration")))
                .bubbleAnimation(!"none".equals(context.getPropertyValue("bubbleAnimation")))
                .flashDuration(ObjectConverter.toDouble(context.getPropertyValue("flashDuration")))
                .flash(getBooleanProperty("flash"));

        setBackgroundProperties(chartRect, duration);

        // draw the legends before the map elements
        _legends.draw();

        // Calls the component on the element group through a zero-duration transition; the drag
        // and zoom handlers call it on the same group directly.
        context.node
                .selectAll("g.element-group")
                .transition()
                .duration(transitionDur)
                .call(_mapComponent);

        // update zoom and pan dependent information
        bindPanZoom();
    }

    /**
     * Returns 4 for label style changes on points or features while showLabels is false, and for
     * graticule style changes while displayGraticule is false, as the comment below describes for
     * the graticule; every other property follows the base class.
     */
    @Override
    protected int requireUpdate(String property) {
        if ((property.equals("pointLabelFont") ||
                property.equals("pointLabelColor") ||
                property.equals("pointLabelSize")) &&
                !getBooleanProperty("showLabels")) {
            return 4;
        } else if ((property.equals("featureLabelFont") ||
                property.equals("featureLabelColor") ||
                property.equals("featureLabelSize")) &&
                !getBooleanProperty("showLabels")) {
            return 4;
        } else if ((property.equals("graticuleColor") ||
                property.equals("graticuleStrokeThickness")) &&
                !getBooleanProperty("displayGraticule")) {
            // Setting graticule color while displayGraticule is false should not trigger
            // an update.
            return 4;

        } else {
            return super.requireUpdate(property);
        }
    }

    // Reorders the highlighted region's group before running the default highlight operation.
    private static class MapHighlightOperation extends ActionOperation {
        /**
         * The operation the action had before wrapping; call delegates to it after reordering.
         */
        @SwiftWeak(false) private ActionOperation _defOp;

        public MapHighlightOperation(ActionOperation defOp) {
            _defOp = defOp;
        }

        /**
         * Moves each sibling that follows the selected node's parent group, up to the first
         * g.region node, in front of that group. With children A, P, B, C, R, where P is the
         * parent and R the first region, B and C are moved, giving A, B, C, P, R, so P ends after
         * them. Without any g.region node, every later sibling moves. The children are first
         * copied to an array because the loop removes and reinserts them.
         */
        private void adjustNodesZOrder(Selector selected) {
            SceneNode node = (SceneNode) selected.node();
            SceneNode parentG = node.getParentNode();
            SceneNode grandParentG = parentG.getParentNode();
            List<SceneNode> childList = grandParentG.getChildNodes();
            SceneNode[] children = new SceneNode[childList.size()];
            for (int i=0; i<childList.size(); ++i) {
                    children[i] = childList.get(i);
            }
            // move the siblings that follow the selected group, up to the first region node, in front of it
            Selector regions = Rave.select(grandParentG).selectAll("g.region");
            // The first node of the first group found by the g.region selection under the
            // grandparent, or null when there is none.
            SceneNode firstBubbleNode = regions.size() > 0 ? (SceneNode) ((SelectorGroup)regions.get(0)).get(0) : null;
            boolean move = false;
            for (SceneNode child : children) {
                if (child == parentG) {
                    move = true;
                } else if (child == firstBubbleNode) {
                    move = false;
                } else if (move) {
                    grandParentG.removeChild(child);
                    grandParentG.insertBefore(child, parentG);
                }
            }
        }

        /**
         * args[0] must be the Selector of the highlighted node; the same arguments then go
         * unchanged to the default operation.
         */
        @Override
        public void call(Object ... args) {
            adjustNodesZOrder((Selector)args[0]);
            _defOp.call(args);
        }
    }

    /**
     * setupDefaultActions must run first, so the highlight action already holds the default
     * operation that the wrapper delegates to.
     */
    private void setupHighlighting() {
        // the original stroke styles are reset to null so that they come from CSS
        // rather than from inline styles
        OMap<String, Object> originalStyle = new OMap<String, Object>();
        originalStyle.put("stroke-width", null);
        originalStyle.put("stroke", null);
        BundleUtils.setupDefaultActions(context, ".chart .element-shape-path", originalStyle);
        ActionImpl action = context.actions.action("highlight");
        action.setOperation(new MapHighlightOperation(action.getOperation()));
    }

    // creates the drag and zoom behaviours that pan and zoom the map
    private void setupPanZoom() {
        // The handlers reach the component and node through self, so they act on whatever the view
        // holds when the event fires.
        final MapView self = this;

        // pan the map on drag
        _drag = Rave.behavior.drag()
                .on("drag.mapview", new RunFunction<SceneNode>() {
                    @Override
                    public Object run(SceneNode d, Object... params) {
                        // Pans by the drag deltas and calls the component again at once, with no
                        // transition and without going through draw.
                        Drag.EventObject event = (Drag.EventObject)(Object)Rave.event.get();
                        self._mapComponent.panMap(event.dx, event.dy);
                        self.context.node.selectAll("g.element-group").call(self._mapComponent);
                        return null;
                    }
                });

        // zoom the map when the zoom scale changes
        _zoom = Rave.behavior.zoom()
                .on("zoom.mapview", new RunFunction<SceneNode>() {
                    @Override
                    public Object run(SceneNode d, Object... params) {
                        Zoom.EventObject event = (Zoom.EventObject)(Object)Rave.event.get();
                        // Events that keep the same scale are ignored. A changed scale stops
                        // further propagation of the source event, records the new scale and zooms
                        // the component.
                        if (self.currentZoomScale[0] != event.scale) {
                            // stop the source event from propagating any further
                            if (event.sourceEvent != null) {
                                ((Event)(Object)event.sourceEvent).stopImmediatePropagation();
                            }
                            // zoom has happened, rebind the zoom scale
                            self.currentZoomScale[0] = event.scale;

                            self._mapComponent.zoomMap(event.scale);
                            self.context.node.selectAll("g.element-group").call(self._mapComponent);
                        }
                        return null;
                    }
                });
    }

    private void bindPanZoom() {
        // The current projection scale becomes both the zoom scale and the lower limit, and the
        // upper limit is 15 times it, so a projection scale of 150 allows 150 to 2250. This runs
        // after the component is configured in each render.
        double minScale = _mapComponent.scaleProjection();
        _zoom.scale(_mapComponent.scaleProjection());
        _zoom.scaleExtent(new Dim(minScale, minScale * 15));

        // bind pan and zoom to the background and to the map
        context.node.selectAll("rect.background").call((RunFunction)_drag).call((RunFunction)_zoom);
        // Both behaviours go on every background rect and on the map zoom group, so gestures on
        // empty chart area and on the map itself both pan and zoom.
        context.node.selectAll("g.mapzoom").call((RunFunction)_drag).call((RunFunction)_zoom);
    }

    /**
     * Each parenthesised block nests under the entry before it. draw and its helpers rely on these
     * groups: defs for the clip, g.content as the clip target, g.mapzoom whose transform draw
     * resets, g.element-group for the component, and the three g.legend groups for legend indices
     * 0 to 2.
     */
    @Override
    protected String[] getGroupStructure() {
        return new String[] {
                "defs",

                "g.vizlibrary vizlibrary-map",
                    "(",

                        "rect.background chart",
                        "g.chart",
                            "(",
                                    "g.content",
                                        "(",
                                            "rect.background elements",
                                            "g.gridlines",
                                                "(",
                                                    "g.grid left",
                                                    "g.grid bottom",
                                                ")",
                                                "g.mapzoom",
                                                    "(",
                                                        "g.elements",
                                                            "(",
                                                                "g.element-group",
                                                            ")",
                                                    ")",
                                        ")",
                            ")",
                    "g.legends",
                    "(",
                        "g.legends-layout",
                        "g.legend feature",
                        "g.legend point",
                        "g.legend size",
                    ")",
                ")"
        };
    }

}
