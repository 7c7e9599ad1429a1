/*
 * Draws a chord diagram from two data sets: chord rows linking a source and target with their
 * values and an optional color, and group rows with a color and a label. setup creates the chord
 * component and binds four actions (highlight, unhighlight, deselectAll, toggleSelect) to mouse
 * and touch events on group paths, chords and background rectangles. draw reads slots and rows
 * when updateType is 0, builds palettes and two legends on every pass, redoes the layout when
 * updateType is 0 or 1, then configures the component and calls it on g.element-group.
 * requireUpdate returns 4 for changes that only touch hidden legends or tick text. setup has to
 * run before draw, since draw uses the component it creates.
 */
package com.ibm.vida.rave.bundles.chordBundle;

import com.ibm.vida.rave.bundles.components.ChordComponentImpl;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.action.internal.OperationsUtil;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.ArrayList;
import java.util.List;

/**
 * Chorddiagram view
 */
public class ChordBundleView extends  BundleView {
    
    //data set names
    private static final String CHORDDIAGRAM_DATA_GROUPS = "group";
    /**
     * Data set names used by draw: the chord set supplies source, sourceValue, target, targetValue
     * and color slots, and the group set supplies color and label slots.
     */
    private static final String CHORDDIAGRAM_DATA_CHORDS = "chord";   
    
    /**
     * Resting style for chords, no stroke at 0.8 opacity; it is handed to the unhighlight,
     * deselectAll and toggleSelect operations in setup and to the chord component in draw, and
     * being static it is one map shared by every view.
     */
    private static final OMap<String,Object> chordsOriginalStyle = initChordsOriginalStyle(); 
    private static OMap<String,Object> initChordsOriginalStyle(){
        OMap<String,Object> map = new OMap<String,Object>();
        map.put("stroke-width","0px");
        map.put("opacity", Double.valueOf(0.8));
        return map;
    }
    /**
     * Resting style for group arcs, opacity "1" with a null stroke, passed everywhere alongside
     * the chords style.
     */
    private static final OMap<String,Object> groupsOriginalStyle = initGroupsOriginalStyle(); 
    /**
     * Created in setup and reconfigured on each draw.
     */
    private ChordComponentImpl _chordComponent = null;
    /**
     * Consulted only by requireUpdate; draw takes the position from getLegendPosition and then
     * from the layout.
     */
    static final String LEGEND_POSITION = "legend.position";
    
    //Legend Static values
    private static final int CHORDS_LEGEND = 1;
    /**
     * Property keys for the chords legend, which _legends addresses by index 1 and draws into
     * g.legend1.
     */
    static final String CHORDS_LEGEND_DISPLAY = "legend.chords.display";
    static final String CHORDS_LEGEND_TITLE = "legend.chords.title";
    static final String CHORDS_LEGEND_TITLESTYLE_FONT = "legend.chords.titlestyle.font";
    static final String CHORDS_LEGEND_TITLESTYLE_FILL = "legend.chords.titlestyle.fill";
    static final String CHORDS_LEGEND_TITLESTYLE_FONTSIZE = "legend.chords.titlestyle.fontsize";
    static final String CHORDS_LEGEND_TITLESTYLE_FONTFAMILY = "legend.chords.titlestyle.fontfamily";
    static final String CHORDS_LEGEND_ENTRYSTYLE_FONT = "legend.chords.entrystyle.font";
    /**
     * Index 0 in _legends is the groups legend, drawn into g.legend2 and configured by the keys
     * below.
     */
    private static final int GROUPS_LEGEND = 0;
    static final String GROUPS_LEGEND_DISPLAY = "legend.groups.display";
    static final String GROUPS_LEGEND_TITLE = "legend.groups.title";
    static final String GROUPS_LEGEND_TITLESTYLE_FONT = "legend.groups.titlestyle.font";
    static final String GROUPS_LEGEND_TITLESTYLE_FILL = "legend.groups.titlestyle.fill";
    static final String GROUPS_LEGEND_TITLESTYLE_FONTSIZE = "legend.groups.titlestyle.fontsize";
    static final String GROUPS_LEGEND_TITLESTYLE_FONTFAMILY = "legend.groups.titlestyle.fontfamily";
    static final String GROUPS_LEGEND_ENTRYSTYLE_FONT = "legend.groups.entrystyle.font";
    
    //Palette static vars    
    static final String CHORDS_COLOR_PALETTE = "color.chords.palette";
    /**
     * The chords palette is read only when a chord color slot is bound; the groups palette is read
     * on every draw.
     */
    static final String GROUP_COLOR_PALETTE = "color.groups.palette";

    //Tick and Label style css values
    static final String TICK_LINES = "ticklines";
    /**
     * Tick and label keys passed to the chord component; TICK_VALUES also decides in requireUpdate
     * whether suffix, frequency and divider changes matter.
     */
    static final String TICK_VALUES = "tickvalues";
    static final String TICK_STEP_ADJUSTER = "tickStepAdjuster";
    static final String TICK_TEXT_FREQUENCY = "tickTextFrequency";
    static final String TICK_SUFFIX = "tickSuffix";
    static final String TICK_VALUE_DIVIDER = "tickValueDivider";
    static final String TICKSTYLE_FONT = "tickstyle.font";
    static final String LABELSTYLE_FONT = "labelstyle.font";
    
    /**
     * Rectangles from the most recent layout; draws with updateType above 1 reuse them without
     * laying out again.
     */
    private RectStruct chartRect;
    private RectStruct legendRect;
    
    private static OMap<String, Object> initGroupsOriginalStyle() {
        OMap<String, Object> map = new OMap<String, Object>();
        map.put("opacity", "1");
        map.put("stroke", null );
        return map;
    }
    
    //Data stuff
    private DataSlotEntry sourceLabelDataAccessor;
    /**
     * Slot entries and row arrays are refreshed only when updateType is 0 and kept between draws,
     * so lighter updates redraw the previous rows with new settings.
     */
    private DataSlotEntry sourceValueDataAccessor;
    private DataSlotEntry targetLabelDataAccessor;
    private DataSlotEntry targetValueDataAccessor;
    private DataSlotEntry chordColorDataAccessor;
    private DataSlotEntry groupColorDataAccessor;
    private DataSlotEntry groupLabelDataAccessor;
    private ArrayEx<Object> chorddata;
    private ArrayEx<Object> groupData;
    
    /**
     * Package-private; ChordBundle.createView builds one per BundleContext.
     */
    ChordBundleView(BundleContext context) {
        super(context);
    }
 
    /**
     * Each action gets its chord operation plus bind and unbind functions from BundleUtils; every
     * unbind function targets the same selector and event names as its bind function but with a
     * null listener.
     */
    @Override
    public void setup() {
        super.setup();
        final ChordBundleView self = this;
        
        // create the chord component
        _chordComponent = ChordComponentImpl.create();
        
        // Unhighlight fires on mouseout of a group path and receives the hovered node, every chord
        // and every group path, together with the resting styles its operation was built with.
        ActionImpl unHighlightAction = (ActionImpl) context.actions.action("unhighlight");
        unHighlightAction.setOperation(OperationsUtil.chordUnhighlight(this.chordsOriginalStyle, this.groupsOriginalStyle));
        
        SelectorEventListener<Event> unHighlightActionEventListener = new SelectorEventListener<Event>() {
            public void onEvent(SceneNode node, Object data, int index, int groupIndex, Event event) {
                unHighlightAction.call( new Object[]{Rave.select(node), self.context.node.selectAll(".chart .chord"), self.context.node.selectAll(".chart .groupPath")} );
            }
        };
        
        unHighlightAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context,   ".chart .groupPath",
                                                                                   new String[]{"mouseout.default"},
                                                                                   unHighlightActionEventListener));

        unHighlightAction.setUnbindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context, ".chart .groupPath",
                                                                                new String[]{"mouseout.default"},
                                                                                null));
        
        // Highlight is the mouseenter counterpart on group paths and receives the same three
        // selections as unhighlight.
        ActionImpl highlightAction = (ActionImpl) context.actions.action("highlight");
        highlightAction.setOperation(OperationsUtil.chordHighlight());
        
        SelectorEventListener<Event> highlightActionEventListener = new SelectorEventListener<Event>() {
            public void onEvent(SceneNode node, Object data, int index, int groupIndex, Event event) {
                highlightAction.call( new Object[]{Rave.select(node), self.context.node.selectAll(".chart .chord"), self.context.node.selectAll(".chart .groupPath")} );
            }
        };
        
        highlightAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context,  ".chart .groupPath",
                                                                                new String[]{"mouseenter.default"},
                                                                                highlightActionEventListener));
        
        highlightAction.setUnbindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context,  ".chart .groupPath",
                                                                                  new String[]{"mouseenter.default"},
                                                                                  null));
 
        // A click or touchstart on either background rectangle, chart or elements, runs
        // deselectAll over every .element-shape node inside the chart.
        ActionImpl deselectAllAction = (ActionImpl) context.actions.action("deselectAll");
        deselectAllAction.setOperation(OperationsUtil.chordDeselectAll(this.chordsOriginalStyle, this.groupsOriginalStyle));
        
        SelectorEventListener<Event> deselectAllEventListener = new SelectorEventListener<Event>() {
            public void onEvent(SceneNode node, Object data, int index, int groupIndex, Event event) {
                deselectAllAction.call( new Object[]{ self.context.node.selectAll(".chart .element-shape")} );
            }
        };
        
        deselectAllAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context, ".background",
                                                                                  new String[]{"click.default", "touchstart.default"},
                                                                                  deselectAllEventListener));
                                                                                                                                                                       
        deselectAllAction.setUnbindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context, ".background",
                                                                                    new String[]{"click.default", "touchstart.default"},
                                                                                    null));

        
        // Clicking or touching a chord toggles its selection; the listener passes the clicked node
        // along with all element shapes, and the operation holds the resting styles.
        final ActionImpl toggleSelectionAction = (ActionImpl) context.actions.action("toggleSelect")
                .setOperation(OperationsUtil.chordToggle(this.chordsOriginalStyle, this.groupsOriginalStyle));
        
        
        SelectorEventListener<Event> toggleSelectionListener = new SelectorEventListener<Event>() {
            public void onEvent(SceneNode node, Object data, int index, int groupIndex, Event event) {
                toggleSelectionAction.call( new Object[]{ Rave.select(node), self.context.node.selectAll(".chart .element-shape")} );

            }
        };
                                                                                  
        toggleSelectionAction.setBindFn( BundleUtils.bindOrUnbindActionFunctionCreater(context,   ".chart .chord", 
                                                                                       new String[]{"click.default", "touchstart.default"},
                                                                                       toggleSelectionListener));
                                          
        toggleSelectionAction.setUnbindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context, ".chart .chord", 
                                                                                        new String[]{"click.default", "touchstart.default"},
                                                                                        null));
    }

    /**
     * Two legends: index 0 for groups and index 1 for chords.
     */
    @Override
    protected int getLegendCount() {
        
        return 2; //this is for groups and chords
    }
    
    @Override
    protected boolean isZoomSupported() {
        return false;
    }

    /**
     * Renders in stages gated by updateType and returns null in every case, returning early when
     * nothing needs an update or the data model is invalid.
     */
    @SuppressWarnings("boxing")
    public AsyncDrawOperation draw() {
        
        if(isUpdateNothing()){ return null; }
                
        // preDraw runs before validation, so it happens even on a draw that then stops at an
        // invalid data model.
        preDraw("g.vizlibrary-chorddiagram");
        
        if (!validateDataModel()) {
            return null;
        }
        
        DataSet chordDataSet = dataModel.dataset(ChordBundleView.CHORDDIAGRAM_DATA_CHORDS);
        DataSet groupDataSet = dataModel.dataset(ChordBundleView.CHORDDIAGRAM_DATA_GROUPS);
        
        // A full data update: capture slot entries, copy both data sets into arrays, then clear
        // any selection through deselectAll when that action auto-binds, so no selection carries
        // over to the new rows.
        if(updateType == 0){
            
            this.sourceLabelDataAccessor = chordDataSet.slot("source").entry();
            this.sourceValueDataAccessor = chordDataSet.slot("sourceValue").entry();
            this.targetLabelDataAccessor = chordDataSet.slot("target").entry();
            this.targetValueDataAccessor = chordDataSet.slot("targetValue").entry();
            this.chordColorDataAccessor = chordDataSet.slot("color").entry();
            this.groupColorDataAccessor = groupDataSet.slot("color").entry();
            this.groupLabelDataAccessor = groupDataSet.slot("label").entry();
                        
            this.chorddata = ObjectConverter.listToArray((List) chordDataSet.data());
            this.groupData = ObjectConverter.listToArray((List) groupDataSet.data());
                    
            if (context.actions.action("deselectAll").autoBind()) {
                context.actions.action("deselectAll").call(new Object[]{context.node.selectAll(".chart .element-shape")});
            }
        }
        
        // Prepare color palette
        Palette chordColorPalette = null;
               
        // Without a chord color slot the chords palette stays null and is passed as null to the
        // chords legend and to the component.
        if(this.chordColorDataAccessor != null) {
            chordColorPalette = getPalette(ChordBundleView.CHORDS_COLOR_PALETTE);
            chordColorPalette.setData(chordDataSet, "color");
        }
            
        Palette groupColorPalette = getPalette(ChordBundleView.GROUP_COLOR_PALETTE);     
        groupColorPalette.setData(groupDataSet, "color");
        // The group color accessor is set only when group rows exist, so an empty group array
        // leaves the palette with just its data set and slot name.
        if( this.groupData != null && this.groupData.length() > 0 ) {
            groupColorPalette.setAccessor((SingleValueFunction)this.groupColorDataAccessor);
        }
        // With no group rows but a group data set, the palette's values become the distinct chord
        // source labels in first-seen order, e.g. rows A to B, A to C, C to B give [A, C].
        if( this.groupData == null && groupDataSet != null ) {            
            List<Object> data = new ArrayList<Object>();
            ChordBundleView.prepareSourcesList( data, this.sourceLabelDataAccessor.accessor(), this.chorddata.toArray());
            groupColorPalette.setData(data, groupDataSet, "color");
        }
        
        // The effect name sets the duration shared by legend, clip, background and chord
        // transitions, and the literal "none" switches legend transitions off.
        String effect = getStringProperty("effect.name");
        int duration = getEffectDuration(effect);
        
        boolean useChordsLegend = getBooleanProperty(ChordBundleView.CHORDS_LEGEND_DISPLAY);
        boolean useGroupsLegend = getBooleanProperty(GROUPS_LEGEND_DISPLAY);
        // Showing either legend makes the layout reserve legend space.
        boolean useLegend = useChordsLegend || useGroupsLegend;
        
        // Passed unchanged to the chord component.
        double padding = 40;    //arbitrary padding value for chart
                    
        String legendPosition = this.getLegendPosition();
        
        //Legend stuff
        String titleStyleFont1 = ObjectConverter.asString(context.getPropertyValue(CHORDS_LEGEND_TITLESTYLE_FONT));
        // Each font override is applied only when its property has a value; otherwise the legend
        // keeps its current font.
        if(titleStyleFont1 != null) {
            _legends.titleFont(CHORDS_LEGEND, titleStyleFont1);
        }

        String titleStyleFont2 = ObjectConverter.asString(context.getPropertyValue(CHORDS_LEGEND_ENTRYSTYLE_FONT));
        if(titleStyleFont2 != null) {
            _legends.entryFont(CHORDS_LEGEND, titleStyleFont2);
        }
        
        String titleStyleFont3 = ObjectConverter.asString(context.getPropertyValue(GROUPS_LEGEND_TITLESTYLE_FONT));
        if(titleStyleFont3 != null) {
            _legends.titleFont(GROUPS_LEGEND, titleStyleFont3); 
        }
        
        String titleStyleFont4 = ObjectConverter.asString(context.getPropertyValue(GROUPS_LEGEND_ENTRYSTYLE_FONT));
        if(titleStyleFont4 != null) {
            _legends.entryFont(GROUPS_LEGEND, titleStyleFont4);
        }

        // Both legends use square markers, the palettes built above and their color slot entries;
        // visibility follows the two display properties and titles come from getDataSlotLabel with
        // the title key and color slot.
        _legends.position(legendPosition)
                .transition("none".equals(effect) == false, duration).setPreExecute(context.getPreExecute())
                .visible(GROUPS_LEGEND, useGroupsLegend)
                .selector(GROUPS_LEGEND, context.node.selectAll("g.legend2"))
                .palette(GROUPS_LEGEND, groupColorPalette)
                .shape(GROUPS_LEGEND, "square")
                .title(GROUPS_LEGEND, context.getDataSlotLabel(GROUPS_LEGEND_TITLE, this.groupColorDataAccessor))    
                .titleFill(GROUPS_LEGEND, ObjectConverter.asString(context.getPropertyValue(GROUPS_LEGEND_TITLESTYLE_FILL)))    
                .titleFontSize(GROUPS_LEGEND, ObjectConverter.asString(context.getPropertyValue(GROUPS_LEGEND_TITLESTYLE_FONTSIZE)))    
                .titleFontFamily(GROUPS_LEGEND, ObjectConverter.asString(context.getPropertyValue(GROUPS_LEGEND_TITLESTYLE_FONTFAMILY)))   
                .setDataSlot(GROUPS_LEGEND, groupColorDataAccessor)
                .visible(CHORDS_LEGEND, useChordsLegend)
                .selector(CHORDS_LEGEND, context.node.selectAll("g.legend1"))
                .palette(CHORDS_LEGEND, chordColorPalette)
                .shape(CHORDS_LEGEND, "square")
                .title(CHORDS_LEGEND, context.getDataSlotLabel(ChordBundleView.CHORDS_LEGEND_TITLE, this.chordColorDataAccessor)) 
                .titleFill(CHORDS_LEGEND, ObjectConverter.asString(context.getPropertyValue(CHORDS_LEGEND_TITLESTYLE_FILL)))  
                .titleFontSize(CHORDS_LEGEND, ObjectConverter.asString(context.getPropertyValue(CHORDS_LEGEND_TITLESTYLE_FONTSIZE)))  
                .titleFontFamily(CHORDS_LEGEND, ObjectConverter.asString(context.getPropertyValue(CHORDS_LEGEND_TITLESTYLE_FONTFAMILY)))   
                .setDataSlot(CHORDS_LEGEND, chordColorDataAccessor);
        
        
        // Layout runs only when updateType is 0 or 1: the layout component sizes chart and legend
        // areas and may choose another legend position, so the final position is read back and
        // given to the legends.
        if(updateType <= 1){
            this.prepareLayoutComponent();
            
            this.prepareLayoutSizables(_layoutComponent, false, false, false, false, useLegend);
            
            _legends.preLayout(_layoutComponent);
            _layoutComponent.layout();
            
            legendPosition = _layoutComponent.legendPosition();
            _legends.position(legendPosition);
            
            this.chartRect = _layoutComponent.elementRect();
            this.legendRect = _layoutComponent.legendRect();

            // Set clip path to chart area
            _clip.clipRect(this.chartRect).applyTo(_chart.select(".content")).run( (Selection) context.node.select("defs").transition().duration(Integer.valueOf(duration)));
    
            // Legends draw into the rectangle the layout reserved for them.
            _legends.rectangle(this.legendRect);
        }
                
        // Color accessors fall back to null when their slot is absent, while the label, source and
        // target accessors below are used directly, so those slot entries must have been captured
        // in a draw with updateType 0.
        _chordComponent
                .groupColorAccessor( this.groupColorDataAccessor != null ? this.groupColorDataAccessor.accessor() : null );
        _chordComponent
                .setChordColorAccessor( this.chordColorDataAccessor != null ? this.chordColorDataAccessor.accessor() : null );
        _chordComponent
                .groupLabelAccessor(this.groupLabelDataAccessor.accessor())
                .groupDataSet(groupDataSet);
        _chordComponent
                .chordsOriginalStyle(this.chordsOriginalStyle)
                .groupsOriginalStyle(this.groupsOriginalStyle);
        // Geometry comes from the stored chartRect; tick step, text frequency and value divider
        // are converted with asDouble straight from their property values.
        _chordComponent
                .padding(padding)
                .setSourceIdAccessor(this.sourceLabelDataAccessor.accessor())
                .setSourceValueAccessor(this.sourceValueDataAccessor.accessor())
                .setTargetIdAccessor(this.targetLabelDataAccessor.accessor())
                .setTargetValueAccessor(this.targetValueDataAccessor.accessor())
                .tickFont(ObjectConverter.asString(context.getPropertyValue(TICKSTYLE_FONT)))
                .labelFont(ObjectConverter.asString(context.getPropertyValue(LABELSTYLE_FONT)))
                .enableTickLines(this.getBooleanProperty(TICK_LINES)) 
                .enableTickText(this.getBooleanProperty(TICK_VALUES)) 
                .tickStepAdjuster(ObjectConverter.asDouble(context.properties.property(TICK_STEP_ADJUSTER).value()))
                .tickTextFrequencyAdjuster(ObjectConverter.asDouble(context.properties.property(TICK_TEXT_FREQUENCY).value()))
                .tickSuffixModifier(this.getStringProperty(TICK_SUFFIX))
                .tickValueDivider(ObjectConverter.asDouble(context.properties.property(TICK_VALUE_DIVIDER).value()))
                .width(this.chartRect.width)
                .height(this.chartRect.height)
                .x(this.chartRect.x)
                .y(this.chartRect.y)
                .chordsColorPalette(chordColorPalette)
                .groupsColorPalette(groupColorPalette)
                .chordData(this.chorddata.toArray())
                .groupData(this.groupData != null ? this.groupData.toArray() : null);
           
        // The component is called on a transition of g.element-group, so its drawing uses the
        // effect duration; the group, chord and tick layers it fills are declared in
        // getGroupStructure.
        _chart.selectAll("g.element-group").transition().duration(Integer.valueOf(duration)) 
                .call(_chordComponent);

        // Background rectangles follow the chart area with the same duration.
        setBackgroundProperties(this.chartRect, duration);

        _legends.draw();

        // Only a complete draw reaches resetUpdate; neither early return above calls it.
        resetUpdate();
            
        return null;
    }    
    
    /**
     * Appends each source label not already in sources, keeping first-seen order; contains scans
     * the list, so cost grows with rows times distinct labels, and a new label costs two accessor
     * calls.
     */
    private static void prepareSourcesList(List<Object> sources, SingleValueFunction<Object, Object> sourceIdAccessor , Object[] data) {
        for( Object d : data ) {
            if( !sources.contains(sourceIdAccessor.getValue(d))) {
                sources.add(sourceIdAccessor.getValue(d));
            }
        }
    }
    
    /**
     * Returns 4 for changes whose only effect is hidden: a legend title while that legend is off,
     * the legend position while both legends are off, and tick suffix, text frequency or divider
     * while tick values are off. For example, legend.groups.title with legend.groups.display false
     * gives 4; every other case goes to the base class.
     */
    @Override
    protected int requireUpdate(String property) {
        if (property.equals(CHORDS_LEGEND_TITLE) && !getBooleanProperty(CHORDS_LEGEND_DISPLAY)) {
            return 4;
        }
        if (property.equals(GROUPS_LEGEND_TITLE) && !getBooleanProperty(GROUPS_LEGEND_DISPLAY)) {
            return 4;
        }
        if (property.equals(LEGEND_POSITION) && !( getBooleanProperty(CHORDS_LEGEND_DISPLAY) || getBooleanProperty(GROUPS_LEGEND_DISPLAY) )) {
            return 4;
        }
        if ( (property.equals(TICK_SUFFIX) || 
                property.equals(TICK_TEXT_FREQUENCY) || 
                property.equals(TICK_VALUE_DIVIDER) )
                && !getBooleanProperty(TICK_VALUES)) {
            return 4;
        }
        
        return super.requireUpdate(property);
    }

    /**
     * Outline of the view's elements: an entry followed by "(" takes the entries up to the
     * matching ")" as children. Here g.element-group holds the group, chord and tick layers, and
     * g.legends, a sibling of g.chart under the vizlibrary group, holds legends-layout, legend1
     * and legend2.
     */
    @Override
    protected String[] getGroupStructure() {
        
        return new String[]{ "defs",
                             "g.vizlibrary vizlibrary-chorddiagram",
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
                                                             "g.group-elements",
                                                             "g.chord-elements",       
                                                             "g.tick-elements",    
                                                         ")",
                                                 ")",
                                             ")",
                                         ")",
                                         "g.legends",
                                         "(",          
                                             "g.legends-layout",
                                             "g.legend1",
                                             "g.legend2",      
                                         ")",
                                 ")"
                            };
        
        
    }
}
