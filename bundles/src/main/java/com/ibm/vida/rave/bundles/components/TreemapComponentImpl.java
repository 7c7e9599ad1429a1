/*
 * Draws a treemap into a root selection as one group of rectangle cells and one group of text
 * labels, driven by data items that each map to a layout node through a node accessor. buildLayout
 * sets up the treemap layout from the bounds, mode, size-by and sort settings. execute binds the
 * items to cells, animates the rects to their node positions and then calls drawLabels. drawLabels
 * sorts each label into empty, plain or colliding, then positions, styles and truncates it, and
 * finally runs a drop-overlap pass on the colliding ones. execute fills _maxLevel and _topParents,
 * and drawLabels fills _levelFontSize, before the label callbacks read them, so data and bounds
 * must be set before execute runs.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.TreemapComponent;
import com.ibm.vida.rave.bundles.treemapBundle.IndexedTreemapNode;
import com.ibm.vida.rave.bundles.utilities.ColorUtil;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.bundles.utilities.LabelStyleUtil;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyBase;
import com.ibm.vida.rave.core.layout.treemap.Treemap;
import com.ibm.vida.rave.core.layout.treemap.TreemapNode;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.ext.position.RavePosition;
import com.ibm.vida.rave.ext.position.drop.DropOverlap;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.palette.Palette;

public class TreemapComponentImpl extends KeyedBundleComponentImpl<TreemapComponentImpl> implements TreemapComponent{

    /**
     * Only "size" makes buildLayout weigh nodes through _sizeAccessor; any other value gives every
     * node a weight of 1.
     */
    public static final String SIZEBY_SIZE = "size";
    public static final String SIZEBY_COUNT = "count";
    /**
     * Mode strings go unchanged to the layout's mode; the only local test is for squarify, in
     * nodeClass.
     */
    public static final String MODE_SQUARIFY = "squarify";
    public static final String MODE_SLICE = "slice";
    public static final String MODE_DICE = "dice";
    public static final String MODE_SLICE_DICE = "slice-dice";
    /**
     * buildLayout tests only for "none" and "descending"; any other value, including "ascending",
     * takes the ascending branch of its comparator.
     */
    public static final String SORT_NONE = "none";
    public static final String SORT_ASCENDING = "ascending";
    public static final String SORT_DESCENDING = "descending";

    /**
     * Built once when the class loads: left 3, top 5, bottom 1, right 0. That makes 3px of
     * horizontal and 6px of vertical padding for the label size and room checks.
     */
    public static final Insets TEXT_PADDING = getPadding();
    /**
     * Added to the right-hand side of every collision comparison in labelClasses, together with
     * the level-1 collision height.
     */
    private static int PROXIMITY_RANGE = 4; // Increase the range to prevent label collision.

    /**
     * Class names used to find the element and label layer groups under root; execute appends
     * either group when it is missing.
     */
    private String _labelLayerClass = "element-label-group";
    private String _elementLayerClass = "element-group";
 
    /**
     * Each item maps to a TreemapNode through _treemapNodeAccessor, and execute and the label code
     * cast that node to IndexedTreemapNode.
     */
    private ArrayEx<?> _data;
    private Palette _colorPalette;
    private ValueFunction<Object,Object> _labelAccessor;
    private ValueFunction<Object,String> _labelFormatter;
    private String _sizeBy;
    private RectStruct _bounds;
    private String _mode;
    private ValueFunction<Object,Object> _titleAccessor;
    private boolean _itemLabel;
    private boolean _leadLabel;
    private String _sort;
    private int _borderWidth;
    private String _borderColor;
    private int _maxLevel;
    private OMap<String,Object> _labelStyle;
    /**
     * Refers to a static field declared further down; this works because static fields are set up
     * before any instance initializer runs.
     */
    private SingleValueFunction<TreemapNode, Object> _treemapNodeAccessor = DEFAULT_TREEMAPNODE_ACCESSOR;
    /**
     * Starts at 1 and then holds the last nonzero data size, so the ratios in
     * preprocessForLargeData never divide by zero.
     */
    private int _previousDataSize;
    /**
     * When set, labels bind to this array instead of _data, using the same key function.
     */
    private ArrayEx<?> _labelData;
    private SingleValueFunction<Object,Object> _sizeAccessor;
    /**
     * Depth of the centred item labels in lead-label mode; drawLabels lowers it to _maxLevel, and
     * that change stays in the field.
     */
    private int _itemLabelLevel;
    private boolean _labelContrast = false;
    private boolean _labelShadow = false;

    private LabelStyleUtil _labelStyleUtil;
    /**
     * Keyed by node index and filled in execute; each child copies its parent's entry, so a parent
     * must come before its children in _data.
     */
    private OMap<Object,IndexedTreemapNode> _topParents;// This map store top-level parents of current node.
    private ArrayEx<Integer> _levelFontSize; // Use to store font size based on level, so we don't need to resolve font size on every calculation.
    /**
     * Set up in the constructor and run over the colliding labels once all their transitions have
     * ended.
     */
    private DropOverlap _dropOverlap;
    /**
     * Number of colliding-label transitions still running; the last "end" event brings it back to
     * zero.
     */
    private int _collisionCount;
    
    /**
     * One shared instance that ignores the datum and keys each element by its position in the
     * bound array.
     */
    private static ValueFunction<Object,Object> defaultKeyFunction = new ValueFunction<Object,Object>() {
        public Object getValue(Object context, Object data, int index, int oindex) {
            return index;
        }
    };

    
    /**
     * Sets the defaults for every option; data and bounds stay null and must be set before execute
     * or buildLayout. The id goes only to the label style helper.
     */
    public TreemapComponentImpl(String id)
    {
        _colorPalette = null;
        _sizeBy = SIZEBY_COUNT;
        _labelAccessor = null;
        _labelFormatter = null;
        _labelContrast = false;
        _labelShadow = false;
        _bounds = null;
        _mode = MODE_SQUARIFY;
        _itemLabel = true;
        _itemLabelLevel = 1;
        _leadLabel = false;
        _labelStyle = new OMap<String,Object>();
        _sort = SORT_NONE;
        _previousDataSize = 1;
        _borderWidth = 1;
        _borderColor = null;

        _labelStyleUtil = new LabelStyleUtil(id);
        _collisionCount = 0;
        _topParents = new OMap<Object,IndexedTreemapNode>();
        _levelFontSize = new ArrayEx<Integer>(5);
        // The "position" extension is cast to RavePosition, and its drop-overlap helper is set up
        // once here for every later label draw.
        RavePosition ravePosition = (RavePosition)Rave.capabilities.extension("position");
        _dropOverlap = ravePosition.drop();
        _dropOverlap.remove(false).changeVisibilityAllowed(true);
    }
    
    @Override
    public String type() {
        return "TreemapComponent";
    }

    private static Insets getPadding() {
        Insets p = new Insets();
        p.left = 3;
        p.top = 5;
        p.bottom = 1;
        p.right = 0;
        return p;
    }
     
    /**
     * Needs _bounds, whose width and height are converted to ints for the layout size; the layout
     * uses sticky mode and no padding between nodes.
     */
    public Treemap buildLayout() {
        final TreemapComponentImpl self = this;
        Treemap treemap = Rave.layout.treemap()
                .size(new ArrayEx<>(ObjectConverter.toInt(_bounds.width), ObjectConverter.toInt(_bounds.height)))
                .sticky(true)
                .mode(_mode)
                .padding(0)
                ;
        // In size mode a negative size counts as zero (for example -3 gives 0); otherwise each
        // node weighs 1, so areas follow leaf counts.
        treemap.value(new HierarchyBase.GetNodeValue<TreemapNode,Treemap>() { public Object get(Treemap h, TreemapNode node, int index) {
            if (SIZEBY_SIZE.equals(self._sizeBy)) {
                Double size = ObjectConverter.toDouble(self._sizeAccessor.getValue(node.data));
                return size<0?0:size; //if the value is negative, then we will set it to zero.
              }else{
                return 1;//equal size
              }}});
      
        // With no sort, the comparator returns 1 when a has the lower index; for example, indexes
        // 2 and 5 give a difference of -3, which returns 1.
        treemap.sort(_sort.equals(SORT_NONE)
          ? new Comparator<TreemapNode>() { public int compare(TreemapNode a, TreemapNode b) { int val = ((IndexedTreemapNode)a)._index - ((IndexedTreemapNode)b)._index; return val == 0 ? 0 : (val < 0 ? 1 :  -1); } }
          : new Comparator<TreemapNode>() { public int compare(TreemapNode a, TreemapNode b) {
            // Equal values fall back to the index difference. For values 10 and 4 the difference
            // is 6, so descending returns 1 and any other sort returns -1.
            double val = a.value - b.value;
            if (val == 0)
              val = ((IndexedTreemapNode)a)._index - ((IndexedTreemapNode)b)._index;
            if (self._sort.equals(SORT_DESCENDING))
              return val == 0 ? 0 : (val > 0 ? 1 : -1);
            else
              return val == 0 ? 0 : (val < 0 ? 1 : -1);
          } });
        return treemap;
      }
    
    @Override
    protected void execute(Selector root) {
        preExecute();
        final TreemapComponentImpl self = this;
        //Check if data is valid.
        if (_data == null||_data.size() == 0) {
            root.select("." + _elementLayerClass).selectAll("*").remove();
            root.select("." + _labelLayerClass).selectAll("*").remove();
            return;
        }

        // True when the whole root was wiped because the data size changed sharply; the reorder
        // below is then skipped.
        boolean cleared = preprocessForLargeData(root);
        
        /*
         *  Draw tree map
         */
        String initialTranslate = "translate(0,"+_bounds.height/2.0+")";

        Selector node = root.select("." + _elementLayerClass);
        if (node.empty()) {
          node = root.append("g").classed(_elementLayerClass, true);
        }
        // Without a custom key, items are keyed by their index.
        Selector cell = node.selectAll(".cell").data(_data.toArray(), getKey() != null ? getKey() : defaultKeyFunction);
        // Entering cells get a group with the cell and element-shape classes, and a rect is added
        // inside it below.
        Selector cellEnter = cell.enter().insert("g").attr("class", "cell").classed("element-shape",true);

        cellEnter.append("rect")
          .attr("transform", initialTranslate)
          .attr("width", 0)
          .attr("height",0);

        // Reorder items after data scrambled.
        if (!cleared) {
            cell.order();
        }
        
        /**
         * Post-process prepare item label map.
         */
        
        _maxLevel = 1;
        // Depth-0 nodes get no _topParents entry, and _maxLevel starts at 1, so it stays at least
        // 1 even when only a root node is present.
        for (Object o : _data) {
            IndexedTreemapNode curNode = (IndexedTreemapNode) _treemapNodeAccessor.getValue(o);
            if (curNode.depth == 1) { // For level 1 items, themselves will be its top parent node.
                _topParents.put(curNode._index, curNode);
            } else if (curNode.depth > 1){
                // Reads the parent's entry, so this depends on the parent having been seen earlier
                // in this loop.
                _topParents.put(curNode._index, _topParents.get(((IndexedTreemapNode)curNode.parent)._index));
            }
            _maxLevel= Math.max(_maxLevel, curNode.depth);
        }
        // Update shapes
        cell.select("rect").attr("class", nodeClass());
        cell.select(".empty")
            .attr("width", 0)
            .attr("height",0);

        // Border width shrinks with depth: with _maxLevel 3 and width 1, depth 1 gets 5px and
        // depth 3 gets 1px, so parent outlines stay wider than their children's.
        final Selection<?> t = Rave.transition((Selection<?>)cell.select(".valid"));
        t.style("fill", nodeColor())
          .style("stroke", _borderColor)
          .style("stroke-width", new ValueFunction<Object,Object>() { public Object getValue(Object obj, Object data, int index, int oindex) { return (self._maxLevel - ((TreemapNode)self._treemapNodeAccessor.getValue(data)).depth) * 2 + self._borderWidth + "px"; } })
          .attr("transform", translate())
          .attr("width", new ValueFunction<Object,Object>() { public Object getValue(Object obj, Object data, int index, int oindex) { return ((TreemapNode)self._treemapNodeAccessor.getValue(data)).dx; } })
          .attr("height",new ValueFunction<Object,Object>() { public Object getValue(Object obj, Object data, int index, int oindex) { return ((TreemapNode)self._treemapNodeAccessor.getValue(data)).dy; }});
        
        // Passes the rect transition to the render callback, with "elements" as its argument.
        if (_renderCallback != null) t.call(_renderCallback, "elements");
        // Exiting rects (their class contains "rect") shrink to zero and are removed, and then
        // their cell groups are removed too.
        final Selection<?> tt = Rave.transition((Selection<?>)cell.exit().select(".rect"))
          .attr("width",0)
          .attr("height", 0);
        tt.remove();
        Rave.transition((Selection<?>)cell.exit())
          .remove();
        /**
         * Update text sub-components.
         */
        // Root label group
        Selector labels = root.select("." + _labelLayerClass);
        // When it is created here, the label group is appended after the element group, so it
        // follows it in document order.
        if (labels.empty()) {
            labels = root.append("g").classed(_labelLayerClass, true);
        }
        // Clear labels when item labels are turned off.
        if (!_itemLabel) {
            labels.selectAll("*").remove();
        } else {
            // If treemap overall labels option turned on, do component update as usual.
            drawLabels(labels);

        }
    }
    private void drawLabels(Selector labels) {
        final TreemapComponentImpl self = this;

        // Uses the same key function as the cells, so a label and its cell match by the same key.
        Selector label = labels.selectAll("text")
                .data(_labelData != null ? _labelData.toArray() : _data.toArray(),
                      getKey() != null ? getKey() : defaultKeyFunction);
        
        String initialTranslate = "translate(0,"+_bounds.height/2.0+")";
        // Clamping here keeps the level comparisons in the label callbacks within the depths that
        // exist.
        if (_itemLabelLevel > _maxLevel)
            _itemLabelLevel = _maxLevel;
        // Entering labels start at 1px and at the same place as new rects, then move by
        // transition.
        label.enter()
                .append("text")
                .style("font-size", "1px")
                .attr("transform", initialTranslate);
        label.exit().remove();  
        
        // Fills the font-size cache for depths 1.._maxLevel; labelClasses reads depth 1 at once
        // and each node's depth later, so this must run first.
        for (int lvl = 1; lvl <= _maxLevel; lvl++) {
            _levelFontSize.set(lvl, getFontSize(lvl));
        }

        // Builds a fresh callback for each draw, so its collision lookups start empty and fill in
        // label order.
        label.each(labelClasses());

        Selector emptyLabels = labels.selectAll(".empty");
        emptyLabels.text("");

        /**
         * Update valid label contents.
         */
        ValueFunction<Object, Object> l = (_labelFormatter == null)
                ? _labelAccessor
                : new ValueFunction<Object, Object>() {
                    public Object getValue(final Object context, final Object data, final int index, final int groupIndex) {
                        Object v = (_labelAccessor == null) ? null : _labelAccessor.getValue(context, data, index, groupIndex);
                        return (v == null) ? null : _labelFormatter.getValue(context, v, index, groupIndex);
                    }
                };
        // Extension looked up by name and applied to the valid labels as a run function.
        final FontChecker fontChecker = (FontChecker) Rave.capabilities.extension("fontchecker");
        Selector validLabel = labels.selectAll(".label");
        // Moves the labels with the same node-origin translate as the rects.
        Rave.transition((Selection<?>)validLabel)
                .attr("transform", translate());
        final String labelColor = getDefaultLabelColor(_labelStyle);
        validLabel.text(l)
                .attr("width", new ValueFunction<Object, Object>() { public Object getValue(Object obj, Object data, int index, int oindex) { return Math.max(0, ((TreemapNode)self._treemapNodeAccessor.getValue(data)).dx - (TEXT_PADDING.left + TEXT_PADDING.right)); } })
                .attr("height", new ValueFunction<Object, Object>() { public Object getValue(Object obj, Object data, int index, int oindex) { return Math.max(0, ((TreemapNode)self._treemapNodeAccessor.getValue(data)).dy - (TEXT_PADDING.top + TEXT_PADDING.bottom)); } })
                .attr("y", new ValueFunction<Object, String>() {
                    public String getValue(Object context, Object data, int index, int oindex) {
                        TreemapNode node = (TreemapNode) self._treemapNodeAccessor.getValue(data);
                        if (self._leadLabel) { // If lead-label = true
                            if (node.depth == 1) { // Level 1 labels sit at the top, past the border.
                                // With _maxLevel 3 and a border of 1, a depth-1 label gets y =
                                // 5px, matching its rect's stroke width.
                                return (self._maxLevel - node.depth) * 2 + self._borderWidth + "px";
                            } else if (node.depth == 2 || node.depth == self._itemLabelLevel-1) { // Lead labels sit at the bottom of the rect.
                                return Math.round(node.dy) + "px";
                            } else if (node.depth == self._itemLabelLevel) {
                                return Math.round(node.dy / 2.0) + "px";
                            }
                        }
                        return (self._maxLevel - node.depth) * 2 + self._borderWidth + "px";
                    }
                })
                .attr("dy", new ValueFunction<Object, String>() {
                    public String getValue(Object context, Object data, int index, int oindex) {
                        TreemapNode node = (TreemapNode) self._treemapNodeAccessor.getValue(data);
                        
                        // Level 1 labels are shifted down by one line.
                        if (node.depth == 1) { 
                            return "1em";
                        } else if (self._leadLabel && (node.depth == 2 || node.depth == self._itemLabelLevel-1)) { // Shift the baseline of second depth item labels.
                            return "-.3em";
                        }

                        return null;    
                    }
                })
                .attr("x", new ValueFunction<Object, String>() {
                    public String getValue(Object context, Object data, int index, int oindex) {
                        TreemapNode node = (TreemapNode) self._treemapNodeAccessor.getValue(data);
                        int borderwidth = (self._maxLevel - node.depth) * 2  + self._borderWidth;

                        if (self._leadLabel) {
                            if (node.depth == self._itemLabelLevel && self._itemLabelLevel > 2 && self._leadLabel) {
                                // Centred item labels are placed at the right edge: dx 120 at the
                                // deepest level with a border of 1 gives 117px, matched by the
                                // "end" anchor below.
                                return Math.round(node.dx - borderwidth - 2) + "px";
                            } else {
                                return borderwidth+2 + "px";    
                            }
                        } else {
                            return borderwidth+2 + "px";    
                        }
                        
                    }
                })
                .attr("text-anchor", new ValueFunction<Object, String>() {
                    // Uses the same condition as the right-edge x above, so the anchor and
                    // position agree.
                    public String getValue(Object context, Object data, int index, int oindex) {
                        if (self._leadLabel) {
                            TreemapNode node = (TreemapNode) self._treemapNodeAccessor.getValue(data);
                            if (node.depth == self._itemLabelLevel && self._itemLabelLevel > 2 && self._leadLabel) {
                                return "end";
                            }
                        }

                        return "start";
                    }
                })

                ;
        validLabel.call((RunFunction) fontChecker);
        // Font size follows depth through getFontPx, so lead and item levels can use smaller text
        // than level 1.
        _labelStyleUtil.labelFont(_labelStyle)
                .labelFontSize(new ValueFunction<SceneNode, String>() {
                    public String getValue(SceneNode context, Object data, int index, int oindex) {
                        return self.getFontPx(((TreemapNode) self._treemapNodeAccessor.getValue(data)).depth);
                    }
                });

        if (_labelContrast) {
            // With a palette, the label fill is a contrast colour worked out from the item's
            // palette colour and the default label colour; without one, it is the default colour.
            _labelStyleUtil.labelFillColor(new ValueFunction<SceneNode, String>() {
                public String getValue(SceneNode context, Object data, int index, int oindex) {
                    if (self._colorPalette == null) {
                        return labelColor;
                    } else {
                        return ColorUtil.getContrastColor(self._colorPalette.getValue(null, data, index, oindex), labelColor).toString();
                    }
                }
            });
        } else {
            _labelStyleUtil.labelFillColor(null);
        }

        _labelStyleUtil.labelShadow(self._labelShadow);

        // The style helper is applied after its font, fill and shadow settings are made, since
        // those settings feed this call.
        validLabel.call(_labelStyleUtil);
        TextFlow textflow = (TextFlow)Rave.capabilities.extension("textflow");
        // Labels stay on one line, with no fitting or padding, and are cut off to the width and
        // height set above.
        textflow.wrap(false).fit(false).padding(0, 0, 0, 0).truncate(true).alignment("left");
        validLabel.call((RunFunction)textflow);
        Rave.transition((Selection<?>) label.exit().select("text"))
                .style("fill-opacity", 1e-6)
                .remove();
        Rave.transition((Selection<?>) label.exit())
                .remove();
        
        // Only labels that labelClasses marked as colliding take part in the drop-overlap pass.
        final Selector collisionLabels = label.filter("text.collision");

        // Each colliding label adds one when its transition starts and takes one away at its end
        // event, so with 3 colliding labels the drop pass runs after the third end. With none, it
        // never runs.
        _collisionCount = 0;
        Rave.transition((Selection<?>)collisionLabels)
        .each(new CallbackFunction<SceneNode>() { public void run(final SceneNode context, Object data, int index, int oindex) {
            ++self._collisionCount;
        } })
        .each("end", new RunFunction<SceneNode>() { public Object run(SceneNode context, Object... params) {
            if (--self._collisionCount == 0) {
              collisionLabels.call((RunFunction) self._dropOverlap);
            }
            return null;
        } });
    }

    /**
     * Uses integer ratios of the old and new sizes. Going from 3000 to 6500 gives min 3000 and
     * 6500/3000 = 2, so it clears. Going from 2000 to 12000 gives 6, so it clears. Going from 2500
     * to 11000 gives 4, so it does not clear.
     */
    private boolean preprocessForLargeData(Selector root) {
        boolean cleared = false;
        // Clear existing items when a large data set changes size a lot.
        if (Math.min(_previousDataSize,_data.size()) >= 3000){  
            if (Math.max(_previousDataSize,_data.size())/Math.min(_previousDataSize,_data.size()) >= 2){
                root.selectAll("*").remove();
                cleared = true;
            }
        }else if(Math.max(_previousDataSize,_data.size()) >= 10000){
                if (Math.max(_previousDataSize,_data.size())/Math.min(_previousDataSize,_data.size()) >= 5){
                    root.selectAll("*").remove();
                    cleared = true;
                }
                
        }
        // Stored after the check, so the next run compares against this run's size.
        _previousDataSize = _data.size();
        return cleared;
    }

    /**
     * The collision band is the level-1 font size plus 6px of padding, for example 14 + 6 = 20.
     * nodeLookup holds only depth-1 and ordinary labels, so a later label can flag an earlier one
     * only if that one was processed first.
     */
    private final CallbackFunction<SceneNode> labelClasses()
      {
        final OMap<String,IndexedTreemapNode> collisionLookup = new OMap<String,IndexedTreemapNode>();
        final OMap<Integer,SceneNode> nodeLookup = new OMap<Integer,SceneNode>();
        final TreemapComponentImpl self = this;
        final int collisionHeight = _levelFontSize.get(1) + TEXT_PADDING.top + TEXT_PADDING.bottom;
        
        return new CallbackFunction<SceneNode>() { public void run(SceneNode context, Object data, int index, int oindex) {
          //Remove previous set classes
            context.removeClass("empty");
                // Earlier classes are removed first, because a reused label element can change
                // state between draws.
                context.removeClass("label");
                context.removeClass("collision");
    
                if (self._labelAccessor == null) {
                    context.addClass("empty");
            return;
          }
                
                // The accessor is called with index 0 here, so an accessor that depends on index
                // sees only 0.
                String v = ObjectConverter.asString(self._labelAccessor.getValue(null, data, 0, 0));
                if (v == null || v.trim().length() == 0) {
                    context.addClass("empty");
            return;
          }
    
                IndexedTreemapNode node = (IndexedTreemapNode)self._treemapNodeAccessor.getValue(data);
                
                int nodeFontSize = (int)self._levelFontSize.get(node.depth);
                
                // A node narrower than 3 + 0 + 5 = 8px gets no label.
                if (node.dx < TreemapComponentImpl.TEXT_PADDING.left + TreemapComponentImpl.TEXT_PADDING.right + 5) {
                    //Not enough room to get any real text in, so lets skip it
                    context.addClass("empty");
                    return;
          }
                // A node shorter than its level's font size plus 6px gets no label; at 14px that
                // means any dy below 20.
                if (node.dy < nodeFontSize + TreemapComponentImpl.TEXT_PADDING.top + TreemapComponentImpl.TEXT_PADDING.bottom) {
                    //Not enough room to get any real text in, so lets skip it
                    context.addClass("empty");
                    return;
                }


                
                IndexedTreemapNode topNode = (IndexedTreemapNode) self._topParents.get(node._index);
                
                // Level-1 labels are always shown and registered, so deeper labels under them can
                // test against them.
                if (node.depth == 1) {  // For level 1 label, output anyway.
                    collisionLookup.put(node._index + "-" + node.y, node);
                    nodeLookup.put(node._index, context);
                    context.removeAttribute("visibility");

                } else if(self._itemLabelLevel > 2 && node.depth == self._itemLabelLevel){ // Centered item labels: check collision with the top label and the lead (parent) label.
                    IndexedTreemapNode leadNode = (IndexedTreemapNode) node.parent;
                 
                    // Tests the label's middle minus its font size against the top label's band.
                    // With top.y 0, a band of 20, node.y 10, dy 30 and font 10, 15 < 24, so it
                    // collides.
                    boolean topCollide = nodeLookup.containsKey(topNode._index) && node.y + node.dy /2.0 - nodeFontSize < topNode.y +  collisionHeight+ PROXIMITY_RANGE;
                    // Tests whether the label's middle lies below the parent lead label's band at
                    // the bottom of the parent rect; it counts only if that parent was registered.
                    boolean leadCollide = nodeLookup.containsKey(leadNode._index) && node.y + node.dy /2.0 > leadNode.y +  leadNode.dy - collisionHeight + PROXIMITY_RANGE;
                    
                    if (topCollide || leadCollide) {
                        if (topCollide) {
                            nodeLookup.get(topNode._index).addClass("collision");
                        }
                        if (leadCollide) {
                            nodeLookup.get(leadNode._index).addClass("collision");
                        }

                        context.addClass("collision");
                    } else {
                        context.removeAttribute("visibility");
                    }
                } else{ // For rest labels, simply check collision between itself and its top node.
                    // Ordinary labels are registered before their own test, so deeper labels can
                    // test against them too.
                    collisionLookup.put(topNode._index + "-" + node._index + "-" + (node.y + node.dy), node);
                    nodeLookup.put(node._index, context);

                    boolean canCollide = nodeLookup.containsKey(topNode._index)
                            && (node.y + node.dy - nodeFontSize) < (topNode.y + collisionHeight + PROXIMITY_RANGE);

                    // A colliding label that starts at the same x as its top node is emptied
                    // instead of being marked as colliding.
                    if (canCollide) {// A colliding label at the same x as its top node is dropped.
                        if (node.x == topNode.x) {
                            context.addClass("empty");
                            return;
                        }

                        nodeLookup.get(topNode._index).addClass("collision");
                        context.addClass("collision");
                    } else {
                        context.removeAttribute("visibility");
                    }

                }
                 
                // Added for both visible and colliding labels; only labels left empty lack these
                // classes, and the drawLabels ".label" selection depends on that.
                context.addClass("label");
                context.addClass("element-label");
            }};
    }
    
    // Class of a node rect:
    //    "empty rect"            if the node lies outside the bounds
    //    "valid rect squarify"   in squarify mode
    //    "valid rect"            otherwise
    private final ValueFunction<Object,Object> nodeClass() {
      final TreemapComponentImpl self = this;
      return new ValueFunction<Object,Object>() {
        public Object getValue(Object context, Object data, int index, int oindex) {
          // outsideBounds decides the class, and only "valid" rects are animated in execute.
          if (self.outsideBounds(data))
            return "empty rect";
          else
            return  (self._mode.equals(MODE_SQUARIFY) ? "valid rect squarify" : "valid rect");
        }
      };
    }
    
    /**
     * Parent nodes are always transparent, so only leaves show colour; a leaf with no palette or a
     * null palette value is also transparent.
     */
    private final ValueFunction<Object,Object> nodeColor() {
      final TreemapComponentImpl self = this;
      return new ValueFunction<Object,Object>() {
        public Object getValue(Object context, Object data, int index, int oindex) {
          Object v = self._colorPalette == null ? null : self._colorPalette.getValue(null, data, 0, 0);
          if (((TreemapNode)self._treemapNodeAccessor.getValue(data)).children != null) { //only leaf node should be shown.
            v = "transparent";
          } else {
          v = v != null ? v : "transparent";
          }
          return v;
        }
      };
    }
    /**
     * The left and top tests add the bounds origin, while the right and bottom tests compare raw
     * node coordinates to the width and height; for example, x 500 with width 400 is outside.
     */
    private boolean outsideBounds(Object data) {
      TreemapNode node = _treemapNodeAccessor.getValue(data);

      return (node.x + _bounds.x < 0 || node.x > _bounds.width
          || node.y + _bounds.y < 0 || node.y > _bounds.height);
    }

    /**
     * Moves each node by the bounds origin, so layout coordinates, which start at zero, land
     * inside the component's rectangle.
     */
    private Object translate() {
      final TreemapComponentImpl self = this;
      return new ValueFunction<Object,Object>() {
        public Object getValue(Object context, Object data, int index, int oindex) {
          TreemapNode node = (TreemapNode)self._treemapNodeAccessor.getValue(data);
          return "translate(" + (node.x + self._bounds.x) + "," + (node.y + self._bounds.y) + ")";
        }
      };
    }
    
    /**
     * Setters store the given value and return this for chaining; none of them redraws anything,
     * so changes show on the next execute.
     */
    public TreemapComponentImpl data(ArrayEx<?> data) {_data=  data; return this;}
    public TreemapComponentImpl colorPalette(Palette colorPalette) {_colorPalette=  colorPalette; return this;}
    public TreemapComponentImpl squareSizeBy(String sizeBy) {_sizeBy=  sizeBy; return this;}
    public TreemapComponentImpl labelAccessor(ValueFunction<Object,Object> labelAccessor) {_labelAccessor=  labelAccessor; return this;}
    public TreemapComponentImpl labelFormatter(ValueFunction<Object,String> labelFormatter) {_labelFormatter=  labelFormatter; return this;}
    public TreemapComponentImpl bounds(RectStruct bounds) {_bounds=  bounds; return this;}
    public TreemapComponentImpl mode(String mode) {_mode=  mode; return this;}
    @Override
    public TreemapComponent itemLabel(boolean itemLabel) {_itemLabel=  itemLabel; return this;}
    @Override
    public TreemapComponent itemLabelLevel(int labelLevel) {_itemLabelLevel= labelLevel; return this;}
    @Override
    public TreemapComponent leadLabel(boolean leadLabel) {_leadLabel=  leadLabel; return this;}
    @Override
    public TreemapComponentImpl labelFont(String fontStyle) {_labelStyle = FontPropertyParser.parseCSSFont(fontStyle); return this;}
    public TreemapComponentImpl titleAccessor(ValueFunction<Object,Object> titleAccessor) {_titleAccessor=  titleAccessor; return this;}
    public TreemapComponentImpl sort(String order) {_sort=  order; return this;}
    public TreemapComponentImpl treemapNodeAccessor(SingleValueFunction<TreemapNode,Object> accessor) {_treemapNodeAccessor= accessor; return this;}
    
    /**
     * Assumes each data item is itself a TreemapNode and casts it directly.
     */
    private static final SingleValueFunction<TreemapNode, Object> DEFAULT_TREEMAPNODE_ACCESSOR = new SingleValueFunction<TreemapNode, Object>() { public TreemapNode getValue(Object data) { return (TreemapNode)data; } };
    public TreemapComponentImpl labelData(ArrayEx<?> labelData) {_labelData = labelData; return this; }
    public TreemapComponentImpl sizeAccessor(SingleValueFunction<Object,Object> sizeAccessor) {_sizeAccessor= sizeAccessor; return this;}
    public TreemapComponentImpl borderWidth(int _borderWidth) {this._borderWidth= _borderWidth; return this;}
    public TreemapComponentImpl borderColor(String borderColor) {_borderColor= borderColor; return this;}
    public TreemapComponentImpl labelContrast(boolean labelContrast) {_labelContrast= labelContrast; return this;}
    public TreemapComponentImpl labelShadow(boolean labelShadow) {_labelShadow= labelShadow; return this;}

    /**
     * Drops the last two characters of getFontPx's result before converting: "12px" gives 12.
     */
    private int getFontSize(int depth) {
        String fontPixel = getFontPx(depth);
        int fontsize = ObjectConverter.toInt(fontPixel.substring(0, fontPixel.length()-2));
        return fontsize;
    }
    
    /**
     * Defaults to 14px. In lead-label mode with item level 3 and base 14px, depth 1 gets 14px,
     * depth 2 gets 12px and depth 3 gets 10px. If a reduction would reach zero or less, the base
     * size is kept.
     */
    private String getFontPx(int depth) {
        String fontPixel = (_labelStyle == null || _labelStyle.get("font-size") == null) ? "14px" : ObjectConverter.asString(_labelStyle.get("font-size"));
        if (_leadLabel && _itemLabelLevel > 1) { // If lead-label on, the level 2 label need smaller font size then level 1 label.
            int fontsize = CSSConverter.convertCSSSizeToPixelNumber(fontPixel, 100, 10).intValue();
            if (depth == _itemLabelLevel && _itemLabelLevel > 2) {
                return fontsize - 4 <= 0 ? fontPixel : (fontsize - 4) + "px";
            } else if (depth == 1) {
                return fontPixel;
            } else {
                return fontsize - 2 <= 0 ? fontPixel : (fontsize - 2) + "px";
            }
        }
        return fontPixel;
    }
    
}
