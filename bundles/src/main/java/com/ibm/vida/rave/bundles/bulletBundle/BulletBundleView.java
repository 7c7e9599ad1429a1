/*
 * Draws a bullet chart from the "bulletData" dataset: setup creates the bullet component and
 * default actions, and each full draw reads slot entries and properties, builds an ordinal color
 * scale and the legend, runs the layout, then configures a value scale and the component and
 * renders it into the element group through a transition. The value scale in _valueScale comes
 * from computeDomain and stays null until the first full draw; getCoordinateScale exposes it for
 * ROLE_Y1. setup must run before draw, because draw configures the component that setup creates.
 * Range, measure and marker values are grouped by slot and sorted by absolute size before reaching
 * the component.
 */
package com.ibm.vida.rave.bundles.bulletBundle;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.components.BulletComponentDataUtilities;
import com.ibm.vida.rave.bundles.components.BulletComponentImpl;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.LinearCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.LogCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;

import java.util.ArrayList;
import java.util.List;

public class BulletBundleView extends BundleView 
{

    /**
     * Keyed by this instance's id and reused across draws, so each draw overwrites its settings
     * rather than building a new component.
     */
    private BulletComponentImpl _bulletComponent;

    // data item names
    private static final String MIN_SLOT = "min";
    private static final String MID_SLOT = "mid";
    private static final String MAX_SLOT = "max";
    private static final String ACTUAL_SLOT = "actual";
    private static final String FORECAST_SLOT = "forecast";
    private static final String PREVIOUS_SLOT = "previous";
    private static final String GOAL_SLOT = "goal";
    private static final String SUBTITLE_SLOT = "subtitle";
    private static final String TITLE_SLOT = "title";

    // property names
    private static final String GOOD_COLOR = "color.good";
    private static final String SATISFACTORY_COLOR = "color.satisfactory";
    private static final String UNSATISFACTORY_COLOR = "color.unsatisfactory";
    private static final String ACTUAL_COLOR = "color.actual";
    private static final String FORECAST_COLOR = "color.forecast";
    private static final String MARKER_COLOR = "color.marker";
    private static final String CATEGORY_HEIGHT = "bullet.categoryHeight";
    private static final String BULLET_SIZE = "bullet.size";
    private static final String BULLET_MARKER_SIZE = "bullet.markerSize";
    private static final String BULLET_BORDER_WIDTH = "bullet.border.width";
    private static final String BULLET_BORDER_COLOR = "bullet.border.color";
    private static final String TITLE_AUTO_AREA_WIDTH = "bullet.title.autoAreaWidth";
    private static final String TITLE_AREA_WIDTH = "bullet.title.areaWidth";
    private static final String TITLE_VISIBLE = "bullet.title.display";
    private static final String TITLE_COLOR = "bullet.title.color";
    private static final String TITLE_FONT= "bullet.title.font";
    private static final String TITLE_FONT_FAMILY = "bullet.title.fontfamily";
    private static final String TITLE_FONT_SIZE = "bullet.title.fontsize";
    private static final String TITLE_TEXT = "bullet.title.text";
    private static final String SUBTITLE_VISIBLE = "bullet.subtitle.display";
    private static final String SUBTITLE_COLOR = "bullet.subtitle.color";
    private static final String SUBTITLE_FONT= "bullet.subtitle.font";
    private static final String SUBTITLE_FONT_FAMILY = "bullet.subtitle.fontfamily";
    private static final String SUBTITLE_FONT_SIZE = "bullet.subtitle.fontsize";
    private static final String SUBTITLE_TEXT = "bullet.subtitle.text";

    /**
     * Name of the single dataset draw reads; every slot name above is looked up inside it.
     */
    private static final String BULLET_DATASET = "bulletData";

    /**
     * Package-private; BulletBundle.createView is the shown caller.
     */
    BulletBundleView(BundleContext context)
    {
        super(context);
    }

    public void setup() {
        super.setup();

        _bulletComponent = new BulletComponentImpl(this.context.instanceId());
        
        OMap<String, Object> style = new OMap<String, Object>();
        style.put("stroke-width", "0px");
        // Registers the default actions for rect elements inside .bulletContent, passing a style
        // map that sets stroke-width to 0px.
        BundleUtils.setupDefaultActions(this.context, ".bulletContent rect", style);
    }
        
    public AsyncDrawOperation draw() {

    	// Every path through draw returns null; this exit skips all work when nothing needs
    	// updating, and a failed validation below exits the same way, but only after preDraw has
    	// run.
    	if (isUpdateNothing())
			return null;
			
        preDraw("g.vizlibrary-bullet");
        
        if (!validateDataModel())
			return null;
        
        // get the dataset
        DataSet dataSet = dataModel.dataset(BULLET_DATASET);

        // get the data slot entries
        DataSlotEntry titleDataSlotEntry = dataSet.slot(TITLE_SLOT).entry();
        DataSlotEntry subtitleDataSlotEntry = dataSet.slot(SUBTITLE_SLOT).entry();
        DataSlotEntry minDataSlotEntry = dataSet.slot(MIN_SLOT).entry();
        DataSlotEntry midDataSlotEntry = dataSet.slot(MID_SLOT).entry();
        DataSlotEntry maxDataSlotEntry = dataSet.slot(MAX_SLOT).entry();
        DataSlotEntry actualDataSlotEntry = dataSet.slot(ACTUAL_SLOT).entry();
        DataSlotEntry forecastDataSlotEntry = dataSet.slot(FORECAST_SLOT).entry();
        DataSlotEntry previousDataSlotEntry = dataSet.slot(PREVIOUS_SLOT).entry();
        DataSlotEntry goalDataSlotEntry = dataSet.slot(GOAL_SLOT).entry();

        // Rows are copied into an ArrayEx once and reused both as the component's data and as
        // input to each buildBulletData call.
        ArrayEx<Object> data = ObjectConverter.listToArray((List) dataSet.data());

        // compute the color map        
        this.colorDomain = new ArrayEx(new Object[] {MIN_SLOT, MID_SLOT, MAX_SLOT, ACTUAL_SLOT, FORECAST_SLOT, PREVIOUS_SLOT, GOAL_SLOT});
        this.colorRange = new ArrayEx(new Object[] {
            context.properties.property(UNSATISFACTORY_COLOR).value(),
            context.properties.property(SATISFACTORY_COLOR).value(),
            context.properties.property(GOOD_COLOR).value(),
            context.properties.property(ACTUAL_COLOR).value(),
            context.properties.property(FORECAST_COLOR).value(),
            context.properties.property(MARKER_COLOR).value(),
            context.properties.property(MARKER_COLOR).value()});
        // The same ordinal scale feeds the legend swatches and the component's colorAccessor, so
        // legend and chart colors stay in step.
        OrdinalScale colorScale = Rave.scale.ordinal().
            domain(this.colorDomain).
            range(this.colorRange);

        // legends
        boolean useLegend = isShowLegend();
        String legendPosition = getLegendPosition();     

        // set up the legend objects
        _legends.visible(useLegend).
            position(legendPosition).
            setPreExecute(context.getPreExecute()).
            selector(0, context.node.selectAll("g.legend")).
            scale(0, colorScale).
            shape(0, "square").
            swatchSize(0, new ValueFunction<Object, Object>(){
                // Every legend item gets the same swatch size of 400, whatever the datum or index.
                @Override
                @SwiftMethodOverload(skipParameters=1)
                public Object getValue(Object thisArg, Object datum, int index, int groupIndex) {
                    return 400;
                }
            }).
            title(0, ObjectConverter.asString(context.getPropertyValue("legend.title"))).
            titleFill(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill"))).
            titleFontSize(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize"))).
            titleFontFamily(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily"))).
            formatterList(0, new ArrayEx(), "none", null);

        // Calculate Layout
        prepareLayoutComponent();
        // Only the last flag, taken from useLegend, varies here; the other four are always passed
        // false.
        prepareLayoutSizables(_layoutComponent, false, false, false, false, useLegend);          

        // The legend is prepared before layout() runs, and the element rectangle, legend rectangle
        // and legend position are read only after it.
        _legends.preLayout(_layoutComponent);
        _layoutComponent.layout();
        
        // The position is read back after layout, replacing the property value fetched earlier.
        legendPosition = _layoutComponent.legendPosition();
        RectStruct elementRect = _layoutComponent.elementRect();

        RectStruct legendRect = _layoutComponent.legendRect();

        // animation properties
        String effect = getStringProperty("effect.name");
        // _duration, derived from the effect name, times the element transition; the separate
        // duration read straight from effect.duration times the background and the legend.
        _duration = getEffectDuration(effect);

        // set bounding rect
        _bulletComponent.
            width(elementRect.width).
            height(elementRect.height).
            x(elementRect.x).
            y(elementRect.y);  

        // Specify the animation properties
        int duration = ObjectConverter.toInt(context.getPropertyValue("effect.duration"));

        // category height
        int categoryHeight = ObjectConverter.toInt(context.getPropertyValue(CATEGORY_HEIGHT));
        // Clamped to at most 100 with no lower bound: a property of 150 becomes 100, while -5
        // stays -5.
        categoryHeight = categoryHeight <=  100 ? categoryHeight : 100;

        // bullet size
        int bulletSize = ObjectConverter.toInt(context.getPropertyValue(BULLET_SIZE));
        // Same cap of 100 as the category height, again with no lower bound.
        bulletSize = bulletSize <=  100 ? bulletSize : 100;

        // marker size
        int  bulletMarkerSize = ObjectConverter.toInt(context.getPropertyValue(BULLET_MARKER_SIZE));
        // Same cap of 100 as the category height and bullet size.
        bulletMarkerSize = bulletMarkerSize <=  100 ? bulletMarkerSize : 100;

        // background & border
        setBackgroundProperties(elementRect, duration);
        
        // y axis
        // domain and use a scale for calculating width
        boolean isLogScale = this.getBooleanProperty("axis.y.scale.log");
        // The scale is rebuilt on each draw, log or linear according to axis.y.scale.log, with its
        // domain from computeDomain.
        _valueScale = isLogScale ? LogCoordinateScale.create(computeDomain(dataSet)) : LinearCoordinateScale.create(computeDomain(dataSet));                
        _valueScale.
            range(0, elementRect.width, 0.0, 0.0, false);
        boolean includeZero = getBooleanProperty("axis.y.scale.includeZero");
        if (includeZero)
            _valueScale.includeZero();
        boolean nice = getBooleanProperty("axis.y.scale.nice");
        if (nice)
            _valueScale.nice();
      
        // The manual min and max are applied last, after includeZero and nice have adjusted the
        // domain.
        _valueScale.
            setMinValue(getProperty("axis.y.scale.min")).
            setMaxValue(getProperty("axis.y.scale.max")); 
        
        // get chart title properties
        OMap<String, Object> chartTitleProps = new OMap<String, Object>();
        // All title and subtitle settings go to the component unconverted in one map, keyed by the
        // names below.
        chartTitleProps.put("titleAreaWidth", context.getPropertyValue(TITLE_AREA_WIDTH));
        chartTitleProps.put("titleAutoAreaWidth", context.getPropertyValue(TITLE_AUTO_AREA_WIDTH));
        chartTitleProps.put("titleVisible", context.getPropertyValue(TITLE_VISIBLE));
        chartTitleProps.put("titleText", context.getPropertyValue(TITLE_TEXT));
        chartTitleProps.put("titleColor", context.getPropertyValue(TITLE_COLOR));
        chartTitleProps.put("titleFont", context.getPropertyValue(TITLE_FONT));
        chartTitleProps.put("titleFontFamily", context.getPropertyValue(TITLE_FONT_FAMILY));
        chartTitleProps.put("titleFontSize", context.getPropertyValue(TITLE_FONT_SIZE));

        // get subtitle properties
        chartTitleProps.put("subtitleVisible", context.getPropertyValue(SUBTITLE_VISIBLE));
        chartTitleProps.put("subtitleText", context.getPropertyValue(SUBTITLE_TEXT));
        chartTitleProps.put("subtitleColor", context.getPropertyValue(SUBTITLE_COLOR));
        chartTitleProps.put("subtitleFont", context.getPropertyValue(SUBTITLE_FONT));
        chartTitleProps.put("subtitleFontFamily", context.getPropertyValue(SUBTITLE_FONT_FAMILY));
        chartTitleProps.put("subtitleFontSize", context.getPropertyValue(SUBTITLE_FONT_SIZE));
        
        // y axis formatter
        ValueFunction<Object, String> fmt = context.getCustomFormatterWithFlag(new String[] { "ROLE_Y1", "bottom", "axis", "all" }, null, null, false);

        BulletComponentDataUtilities bulletDataUtility = new BulletComponentDataUtilities();
        // Slots are grouped into three sets for the component: min/mid/max as ranges,
        // actual/forecast as measures, goal/previous as markers.
        ArrayEx<DataSlotEntry> rangeDataSlotEntries = new ArrayEx<DataSlotEntry>(new DataSlotEntry[] {minDataSlotEntry, midDataSlotEntry, maxDataSlotEntry});
        ArrayEx<DataSlotEntry> measureDataSlotEntries = new ArrayEx<DataSlotEntry>(new DataSlotEntry[] {actualDataSlotEntry, forecastDataSlotEntry});
        ArrayEx<DataSlotEntry> markerDataSlotEntries = new ArrayEx<DataSlotEntry>(new DataSlotEntry[] {goalDataSlotEntry, previousDataSlotEntry});

        // orders entries by descending absolute value
        Comparator<BulletComponentDataUtilities.BulletDatum> sortFunction = new
        Comparator<BulletComponentDataUtilities.BulletDatum>(){
                public int compare(BulletComponentDataUtilities.BulletDatum data1, BulletComponentDataUtilities.BulletDatum data2) {
                    double diff = Math.abs(data2.value.doubleValue()) - Math.abs(data1.value.doubleValue());
                    if (diff == 0) return 0;
                    return diff < 0 ? -1 : 1;
                }
            
        };
        
        // Setup the bundle
        _bulletComponent.
            data(data.toArray()).
            titleDataAccessor(this.accessorOf(titleDataSlotEntry)).
            subtitleDataAccessor(this.accessorOf(subtitleDataSlotEntry)).
            defsNode(context.node.select("defs")).
            colorAccessor(colorScale).
            rangesInfo(bulletDataUtility.buildBulletData(data, rangeDataSlotEntries, sortFunction)).
            measuresInfo(bulletDataUtility.buildBulletData(data, measureDataSlotEntries, sortFunction)).
            markersInfo(bulletDataUtility.buildBulletData(data, markerDataSlotEntries, sortFunction)).
            categoryHeight(categoryHeight).
            bulletSize(bulletSize).
            bulletMarkerSize(bulletMarkerSize).
            bulletBorderWidth(context.convertCSSSizeToPixels(context.getPropertyValue(BULLET_BORDER_WIDTH))).
            bulletBorderColor(ObjectConverter.asString(context.getPropertyValue(BULLET_BORDER_COLOR))).
            chartTitleProperties(chartTitleProps).
            yAxisLabelFormatter(fmt).
            yAxisScale(_valueScale).
            yAxisTickColor(this.getStringProperty("axis.y.ticks.style.stroke")).
            yAxisColor(this.getStringProperty("axis.y.line.style.stroke")).
            showYAxisLabels(this.getBooleanProperty("axis.y.labels.display")).
            showYAxisLine(this.getBooleanProperty("axis.y.line.display")).
            showYAxisTicks(this.getBooleanProperty("axis.y.ticks.display")).
            showYAxisTitle(false);
        
        // setup the label style
        String labelString = ObjectConverter.asString(context.getPropertyValue("axis.y.labels.style.font"));            
        // A non-empty shorthand font string wins and is parsed into a style map; otherwise the
        // separate fill, font-size and font-family properties are passed.
        if (labelString != null && labelString.length() > 0) {            
            OMap<String,Object> style = FontPropertyParser.parseCSSFont(labelString);
            _bulletComponent.yAxisLabelStyle(style);
        } else {
            _bulletComponent.yAxisLabelStyle(
                ObjectConverter.asString(context.getPropertyValue("axis.y.labels.style.fill")),
                ObjectConverter.asString(context.getPropertyValue("axis.y.labels.style.font-size")),
                ObjectConverter.asString(context.getPropertyValue("axis.y.labels.style.font-family")));
        }

        // Setup the y axis tick intervals
        Object tickInterval = context.getPropertyValue("axis.y.scale.tickInterval");
        if(tickInterval == null) {
            _bulletComponent.yAxisTickInterval(null);             
        } else {
            _bulletComponent.yAxisTickInterval(ObjectConverter.toDouble(tickInterval));
        }

        // The component is invoked on the element group named in getGroupStructure, inside a
        // transition lasting _duration.
        _chart.selectAll("g.element-group").
            transition().
            duration(_duration).
            call(_bulletComponent);           

        // Legend animation is on unless the effect name is exactly "none"; the legend then draws
        // into the rectangle the layout produced.
        _legends.
            transition(!"none".equals(effect), duration).
            rectangle(legendRect).
            draw();

        // Reached only after a complete draw; the early returns above skip it.
        resetUpdate();
        return null;
    }
    
    /**
     * Returns [min, max] for the value scale. Numeric slot entries with their own domain take
     * precedence: lower bounds are combined by min and upper bounds by max, so domains [0,50] and
     * [-10,30] give [-10,50]. Otherwise each numeric slot's data range is merged the same way.
     * Once any explicit domain is found, later slots skip the data scan and the data range is
     * discarded. Returns null when no numeric slot yields either.
     */
    private ArrayList<Object> computeDomain(DataSet _dataSet)
    {
        ArrayList<Object> explicitDomain = null;
        ArrayList<Object> dataDomain = null;
        ArrayList<Object> slotDomain = null;
        // support for manual max & min domain values
        Double domainMax = null, domainMin = null;
        for (int j = 0; j < _dataSet.slots().size(); j++) {
            DataSlotEntry dataSlotEntry = ((DataSlot) _dataSet.slots().get(j)).entry();
            // Slots without an entry, and entries whose type is not "numeric", contribute nothing.
            if (dataSlotEntry != null && dataSlotEntry.type().equals("numeric"))
            {
                // domain() index 0 is taken as the lower bound and index 1 as the upper.
                if (dataSlotEntry.domain() != null){
                    domainMax = domainMax == null ? ObjectConverter.toDouble(dataSlotEntry.domain().get(1)) : Math.max(domainMax, ObjectConverter.toDouble(dataSlotEntry.domain().get(1)));
                    domainMin = domainMin == null ? ObjectConverter.toDouble(dataSlotEntry.domain().get(0)) : Math.min(domainMin, ObjectConverter.toDouble(dataSlotEntry.domain().get(0)));

                    if(explicitDomain == null){
                        explicitDomain = new ArrayList<Object>();
                        explicitDomain.add(domainMin);
                        explicitDomain.add(domainMax);
                    }else{
                        explicitDomain.set(0, domainMin);
                        explicitDomain.set(1, domainMax);
                    }
                }
                if(explicitDomain == null){
                    // Dataset data may be a List or an Object array; both become a List before the
                    // range is computed with the slot's accessor.
                    List<Object> d = ObjectConverter.listToArray((_dataSet.data() instanceof List) ? (List<Object>)_dataSet.data() : Lang.toList((Object[])_dataSet.data()));
                    slotDomain = ScaleManager.numericDomainWithValueFunction(d, dataSlotEntry.accessor());
                    // A null slot range leaves dataDomain unchanged.
                    if (slotDomain != null)
                    {
                        // The first range found seeds dataDomain and later ones widen it; [2,9]
                        // then [-1,5] give [-1,9].
                        if (dataDomain == null)
                        {
                            dataDomain = new ArrayList<Object>();
                            dataDomain.add(ObjectConverter.toDouble(slotDomain.get(0)));
                            dataDomain.add(ObjectConverter.toDouble(slotDomain.get(1)));
                        }
                        else{
                            dataDomain.set(0, Math.min(ObjectConverter.toDouble(dataDomain.get(0)), ObjectConverter.toDouble(slotDomain.get(0))));
                            dataDomain.set(1, Math.max(ObjectConverter.toDouble(dataDomain.get(1)), ObjectConverter.toDouble(slotDomain.get(1))));
                        }
                    }
                }
            }
        }
        if(explicitDomain != null)
            return explicitDomain;
        else
            return dataDomain;
    }

    /**
     * Only ROLE_Y1 is served; any other role, or a call before the first full draw, gets null.
     */
    public CoordinateScale getCoordinateScale(String role) 
    {
        if ("ROLE_Y1".equals(role)) 
        {
            return _valueScale;
        }

        return null;
    }


    /**
     * Rebuilt on every full draw and shared with getCoordinateScale.
     */
    private CoordinateScaleImpl _valueScale;
    private int _duration = 0;

    
    @Override
    protected boolean isZoomSupported()
    {
        return false;
    }

    /**
     * Entries between "(" and the matching ")" nest under the entry just before them, so
     * g.element-group, which draw renders into, sits inside g.content and g.elements.
     */
    @Override
    protected String[] getGroupStructure()
    {
        return new String[]
                {
                    "defs",
                    "g.vizlibrary vizlibrary-bullet",
                    "(",
                    "rect.background chart",
                    "g.chart",
                    "(",
                        "g.content",
                        "(",
                            "rect.background elements",
                            "g.elements",
                            "(",
                                "g.element-group",
                                "(",
                                    "g.bullet-elements",
                                ")",
                            ")",
                        ")",
                    ")",
                    "g.legends",
                    "(",
                        "g.legends-layout",
                        "g.legend",
                    ")",
                ")"
                };
    }

    // color domain
    ArrayEx<Object> colorDomain;

    /**
     * Index i of colorRange is the color for index i of colorDomain; both are replaced on every
     * full draw.
     */
    ArrayEx<Object> colorRange;
}
