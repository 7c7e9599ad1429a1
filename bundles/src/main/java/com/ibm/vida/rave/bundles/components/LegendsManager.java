/*
 * Lays out and draws a fixed number of chart legends through one shared LegendComponentImpl,
 * keeping each legend's settings in parallel arrays indexed from 0 to numLegends-1. The fluent
 * setters fill those arrays. draw() splits the legend rectangle evenly among the legends that are
 * visible and have a palette or a swatch size, reconfigures the shared component for each legend
 * in turn and calls it on that legend's selector, and records the largest space any legend used.
 * preLayout first runs the same draw into scratch groups, so the measured space is available
 * through getPreferredSize, and then puts back the real selectors and transition settings.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.ChartLayoutSizable;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.ComponentCallback;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.palette.Palette;

public class LegendsManager implements ChartLayoutSizable {
    private final BundleContext _context;
    private final int _numLegends;
    /**
     * One component instance is reused for every legend, so draw() must set each per-legend
     * property before each call or the previous legend's value stays in place.
     */
    private final LegendComponentImpl _comp;
    /**
     * Visibility requested by callers; a legend is only drawn as visible when this is true and it
     * also has a palette or a swatch size.
     */
    private boolean _visible[];
    private RectStruct _rectangle;
    private String _orient;
    private boolean _doTransition;
    private int _duration;
    private ComponentCallback _preExecute;
    private final Selector[] _selectors;
    private final Palette[] _palettes;
    private final AbstractScale<?,?>[] _scale;
    private final ValueFunction<Object,Object>[] _swatchSizes;
    private final String[] _shapes;
    private final String[] _titles;
    private final String[] _titleFonts;
    private final String[] _titleFills;
    private final String[] _titleFontSizes;
    private final String[] _titleFontFamilies;
    private final String[] _entryFonts;
    private ValueFunction<Object,String>[] _formatters;
    /**
     * Whether each legend ended the previous draw visible; draw() uses it to animate only legends
     * that were already shown.
     */
    private final boolean[] _lastVisible;
    private DataSlotEntry[] _dataSlotEntries;
    /**
     * Largest space the component reported across the visible legends in the last draw, returned
     * by getPreferredSize; 0.0 until draw runs.
     */
    private double _spaceUsed;
    
    /**
     * A negative numLegends fails at the first array allocation; zero gives a manager whose draw
     * does nothing.
     */
    public LegendsManager(BundleContext context, int numLegends) {
        _context = context;
        _numLegends = numLegends;
        _comp = new LegendComponentImpl();
        _rectangle = new RectStruct(0.0,0.0,0.0,0.0);
        _orient = "vertical";
        _preExecute = null;
        _selectors = new Selector[_numLegends];
        _palettes = new Palette[_numLegends];
        _scale = new AbstractScale[_numLegends];
        _swatchSizes = new ValueFunction[_numLegends];
        _shapes = new String[_numLegends];
        _titles = new String[_numLegends];
        _titleFonts = new String[_numLegends];
        _titleFills = new String[_numLegends];
        _titleFontSizes = new String[_numLegends];
        _titleFontFamilies = new String[_numLegends];
        _entryFonts = new String[_numLegends];
        _formatters = new ValueFunction[_numLegends];
        _lastVisible = new boolean[_numLegends];
        _visible = new boolean[_numLegends];
        _dataSlotEntries = new DataSlotEntry[_numLegends];
        // Java already defaults these slots to null and false; the only value that differs is
        // visibility, which starts on for every legend.
        for(int i=0; i<_numLegends; i++) {
            _selectors[i] = null;
            _palettes[i] = null;
            _swatchSizes[i] = null;
            _shapes[i] = null;
            _titles[i] = null;
            _formatters[i] = null;
            _lastVisible[i] = false;
            _visible[i] = true;
        }
    }
    
    LegendComponentImpl getLegendComponent() {
        return _comp;
    }
    
    /**
     * Only the upper bound is checked, so legendIndex must not be negative; indexes at or past the
     * legend count are ignored.
     */
    public final LegendsManager visible(int legendIndex, boolean visible) {
        if (legendIndex < _visible.length) {
            _visible[legendIndex] = visible;
        }
        return this;
    }
    
    public final LegendsManager visible(boolean visible) {
        for (int i = 0; i < _visible.length; i++) {
            _visible[i] = visible;
        }
        return this;
    }
    
    /**
     * The rectangle is copied field by field, so later changes to the caller's object do not move
     * the legends; null keeps the current rectangle.
     */
    public final LegendsManager rectangle(RectStruct rect) {
        if(rect!=null) {
            _rectangle = new RectStruct(rect.x, rect.y, rect.width, rect.height);
        }
        return this;
    }

    /**
     * Any value other than the two accepted strings, including null, leaves the orientation
     * unchanged.
     */
    public final LegendsManager orient(String orient) {
        if("horizontal".equals(orient) || "vertical".equals(orient)) {
            _orient = orient;
        }
        return this;
    }
    
    /**
     * Whatever orientationOf returns still passes through orient's filter, so an unrecognized
     * result keeps the current orientation.
     */
    public final LegendsManager position(String position) {
        return orient(LegendComponentImpl.orientationOf(position));
    }
    
    public final LegendsManager transition(boolean doTransition, int duration) {
        _doTransition = doTransition;
        // A negative duration is stored as 0.
        _duration = duration >= 0 ? duration : 0;
        return this;
    }

    public final LegendsManager setPreExecute(ComponentCallback callback) {
        _preExecute = callback;
        return this;
    }
        
    /**
     * This and the other indexed setters ignore an index outside 0..numLegends-1 and still return
     * this for chaining.
     */
    public final LegendsManager selector(int index, Selector selector) {
        if(index >= 0 && index < _numLegends) {
            _selectors[index] = selector;
        }
        return this;
    }
    
    public final LegendsManager palette(int index, Palette palette) {
        if(index >= 0 && index < _numLegends) {
            _palettes[index] = palette;
        }
        return this;
    }
     
    public final LegendsManager shape(int index, String shape) {
        if(index >= 0 && index < _numLegends) {
            _shapes[index] = shape;
        }
        return this;
    }
    
    public final LegendsManager title(int index, String title) {
        if(index >= 0 && index < _numLegends) {
            _titles[index] = title;
        }
        return this;
    }

    public final LegendsManager titleFont(int index, String titleFont) {
        if(index >= 0 && index < _numLegends) {
            _titleFonts[index] = titleFont;
        }
        return this;
    }

    public final LegendsManager entryFont(int index, String entryFont) {
        if(index >= 0 && index < _numLegends) {
            _entryFonts[index] = entryFont;
        }
        return this;
    }

    public final LegendsManager titleFill(int index, String titleFill) {
        if(index >= 0 && index < _numLegends) {
            _titleFills[index] = titleFill;
        }
        return this;
    }
    
    public final LegendsManager titleFontSize(int index, String titleFontSize) {
        if(index >= 0 && index < _numLegends) {
            _titleFontSizes[index] = titleFontSize;
        }
        return this;
    }

    public final LegendsManager titleFontFamily(int index, String titleFontFamily) {
        if(index >= 0 && index < _numLegends) {
            _titleFontFamilies[index] = titleFontFamily;
        }
        return this;
    }

    public final LegendsManager scale(int index, AbstractScale<?,?> scale) {
        if(index >= 0 && index < _numLegends) {
            _scale[index] = scale;
        }
        return this;
    }
    
    public final LegendsManager swatchSize(int index, ValueFunction<Object,Object> swatchSize) {
        if(index >= 0 && index < _numLegends) {
            _swatchSizes[index] = swatchSize;
        }
        return this;
    }
    
    public final LegendsManager formatterList(int index, ArrayEx<DataSlotEntry> entries, String format, ValueFunction<Object,String> defaultFunction) {
        if(index >= 0 && index < _numLegends) {
            // The formatter is built once here from the context, under the "legend" and "all"
            // keys, with the given format, entries and fallback function; draw() later hands it to
            // the component as the label format.
            _formatters[index] = _context.getCustomFormatterWithFlag(new String[]{"legend","all"},BundleContext.makeCustomFormatInfo("legend-label","ROLE_NONE",format, entries),defaultFunction, false);
        }
        return this;
    }
    
    /**
     * A null entry gives an empty entry list, so a formatter is still built, with format "none"
     * and no default function.
     */
    public final LegendsManager formatter(int index, DataSlotEntry entry) {
        ArrayEx<DataSlotEntry> entries = new ArrayEx<DataSlotEntry>();
        if(entry != null){
            entries.add(entry);
        }
        return formatterList(index, entries, "none", null);
    }
    
    /**
     * Uses the same visibility test as draw(), so true means draw() will give at least one legend
     * a share of the rectangle.
     */
    public final boolean anyVisible() {
        for(int i=0; i<_numLegends; i++) {
            if(_visible[i] && (_palettes[i]!=null || _swatchSizes[i]!=null)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The entry is stored only for a valid index, but formatter is called either way;
     * formatterList does its own index check, so an invalid index changes nothing.
     */
    public final LegendsManager setDataSlot(int index, DataSlotEntry entry) {
        if(index >= 0 && index < _numLegends) {
            _dataSlotEntries[index] = entry;
        }
        return formatter(index, entry);
    }
    
    public LegendsManager preLayout(ChartLayoutComponentImpl layoutComponent) {
        // Passing true for axesBeforeLegend becomes false for the layout component's second
        // argument.
        preLayout(layoutComponent, true);
        return this;
    }
    
    public LegendsManager preLayout(ChartLayoutComponentImpl layoutComponent, boolean axesBeforeLegend) {
        // Transitions are switched off for the trial draw so the measurement comes from final
        // positions at once; the saved values are put back after draw.
        boolean layoutTransition = _doTransition;
        int layoutDuration = _duration;
        _doTransition = false;
        _duration = 0;
        String[] children = new String[_numLegends];
        for(int i=0; i<_numLegends; i++) {
            children[i] = "g.layoutLegend-"+i;
        }
        // Builds the scratch groups g.layoutLegend-0 to g.layoutLegend-(n-1) under
        // g.legends-layout to receive the trial drawing.
        AbstractView.createGroupStructure(_context.node.select("g.legends-layout"), children);
        Selector[] layoutSelectors = new Selector[_numLegends];
        boolean[] layoutLastVisible = new boolean[_numLegends];
        for(int i=0; i<_numLegends; i++){
            layoutSelectors[i] = _selectors[i];
            layoutLastVisible[i] = _lastVisible[i];
            // Clearing last visibility also keeps draw() from animating during the trial; the real
            // values are restored afterwards.
            _lastVisible[i] = false;
            // Legends without a selector stay null, so draw() skips them in the trial too.
            if(_selectors[i] != null) {
                _selectors[i] = _context.node.select("g.layoutLegend-"+i);
            }
        }
        layoutComponent.preLayout(true, !axesBeforeLegend);
        // The rectangle taken from the layout component is kept after preLayout returns, as is
        // _spaceUsed from the trial draw, which getPreferredSize then reports.
        rectangle(layoutComponent.legendRect());
        draw();
        _doTransition = layoutTransition;
        _duration = layoutDuration;
        // The scratch content is removed before the selectors are restored, which keeps the trial
        // drawing off the chart.
        _context.node.select("g.legends-layout").selectAll("*").remove();
        for(int i=0; i<_numLegends; i++){
            _lastVisible[i] = layoutLastVisible[i];
            _selectors[i] = layoutSelectors[i];
        }
        return this;
    }
    
    public final LegendsManager draw() {
        // figure the common height and widths for each legend.  
        // Also count the number of actual legends, and boolean visible, to understand if they will actually be drawn
        // 1) palette != null or swatchSize != null
        int nVisible = 0;
        // Counts the legends that will take space; a legend that is hidden, or that lacks both
        // palette and swatch size, gets no share.
        for(int i=0; i<_numLegends; i++) {
            if((_swatchSizes[i]!=null || _palettes[i]!=null) && _visible[i]) {
                nVisible++;
            }
        }
        // now for each legend, use equal spacing
        double dx, dy, x=_rectangle.x, y=_rectangle.y;
        Dim size;
        // With nothing visible, no offsets are needed and the component is given the whole
        // rectangle.
        if(nVisible == 0) {
            dx = 0.0;
            dy = 0.0;
            size = new Dim(_rectangle.width, _rectangle.height);
        } else if("horizontal".equals(_orient)) {
            dx = _rectangle.width/nVisible;
            dy = 0.0;
            size = new Dim(dx, _rectangle.height);
        } else {
            dx = 0.0;
            dy = _rectangle.height/nVisible;
            size = new Dim(_rectangle.width, dy);
        }
        _comp.orient(_orient).size(size);
        _spaceUsed = 0.0;
        
        for(int i=0; i<_numLegends; i++) {
            // Legends without a selector have nowhere to draw and are marked not visible for the
            // next transition check.
            if(_selectors[i] != null) {
                boolean visible = _visible[i] && (_palettes[i]!=null || _swatchSizes[i]!=null);
                // Every property is reset per legend because _comp is shared; null values are
                // passed to the component as they are.
                _comp
                    .visible(visible)
                    .colorPalette(_palettes[i])
                    .orient(_orient)
                    .setPreExecute(_preExecute)
                    .shape(_shapes[i] != null ? _shapes[i] : "square")
                    .title(_titles[i])
                    .titleFill(_titleFills[i])
                    .titleFontSize(_titleFontSizes[i])
                    .titleFontFamily(_titleFontFamilies[i])
                    .labelFormat(_formatters[i])
                    .swatchSize(_swatchSizes[i])
                    .scale(_scale[i]);

                String fontStyle = (String) _context.getPropertyValue("legend.titlestyle.font");
                // An empty per-legend title font counts as unset and falls back to the page-level
                // property; if both are empty or missing, titleFont is not called and _comp keeps
                // the title font it already has.
                if(_titleFonts[i] != null && !_titleFonts[i].equals("")) {
                    _comp.titleFont(_titleFonts[i]);
                } else {
                    // fall back to the page-level legend property
                    if(fontStyle != null && !fontStyle.equals("")) { //$NON-NLS-1$
                        _comp.titleFont((String) _context.getPropertyValue("legend.titlestyle.font"));
                    }
                }
                fontStyle = (String) _context.getPropertyValue("legend.entrystyle.font");
                // Unlike the title font, only null counts as unset here, so an empty per-legend
                // entry font is still passed to the component.
                if(_entryFonts[i] != null) {
                    _comp.entryFont(_entryFonts[i]);
                } else {
                    // fall back to the page-level legend property
                    if(fontStyle != null && !fontStyle.equals("")) { //$NON-NLS-1$
                        _comp.entryFont((String) _context.getPropertyValue("legend.entrystyle.font"));
                    }
                }

                Selection<?> s;
                // Animates only when transitions are on and the legend was visible last time; a
                // newly shown legend is placed directly.
                if (_doTransition && _lastVisible[i]) {
                    s = (Selection<?>)_selectors[i].transition("transition").duration(_duration);
                } else {
                    s = (Selection<?>)_selectors[i];
                }
                // The translate moves each legend to its slot before the component draws inside
                // it.
                s.attr("transform", "translate("+x+","+y+")").call(_comp);
                // attach the data slot information to the legend title
                ArrayEx<DataSlotEntry> dataSlotEntries = new ArrayEx<DataSlotEntry>();
                if(_dataSlotEntries[i] != null){
                    dataSlotEntries.push(_dataSlotEntries[i]);
                }
                // Always sets the dataSlots property, with an empty list when the legend has no
                // data slot, so entries from an earlier draw are replaced.
                _selectors[i].selectAll(".legendTitle").property("dataSlots",dataSlotEntries);
                
                // Hidden legends do not advance the offset, so the visible ones sit next to each
                // other without gaps.
                if(visible) {
                    x += dx;
                    y += dy;
                    if(_comp.getSpaceUsed() > _spaceUsed) {
                        _spaceUsed = _comp.getSpaceUsed();
                    }
                }
                _lastVisible[i] = visible;
            } else {
                _lastVisible[i] = false;
            }
        }
        return this;
    }

	public int getSizableType() {
	    return 2;
	}

	public String getSizableOrientation() {
	    return _orient;
	}

	/**
	 * Reflects only the last draw; it stays 0.0 until draw or preLayout has run.
	 */
	public double getPreferredSize() {
	    return _spaceUsed;
	}

	public double getSpillOverSize() {
	    return 0.0;
	}
}
