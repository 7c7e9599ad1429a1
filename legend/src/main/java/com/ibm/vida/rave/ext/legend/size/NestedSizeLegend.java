package com.ibm.vida.rave.ext.legend.size;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Symbol;
import com.ibm.vida.rave.ext.legend.AbstractLegend;
import com.ibm.vida.rave.ext.legend.LegendConstants;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;

import java.util.List;

/**
 * Draws nested circles for sample values of a size scale, largest first. All circles share one
 * bottom line, with a tick and a label at the top of each circle.
 */
public class NestedSizeLegend extends AbstractLegend<NestedSizeLegend> {

    /**
     * The inscribed symbol type
     * TODO support other symbol types available via Symbol.type(<type>)
     */
    private static final String SHAPE_SYMBOL_TYPE = "circle";

    /* Options for shape display */
    private static final String SHAPE_DISPLAY_FULL = "full";
    /**
     * Only the exact string "half" selects this. Any other value, including null or "Half", means
     * full.
     */
    private static final String SHAPE_DISPLAY_HALF = "half";

    /** Default constant for tick padding */
    private static final double TICK_PADDING_DEFAULT = 20;

    /** The tick padding size */
    private double _tickPadding = TICK_PADDING_DEFAULT;

    /** The display of shapes, full circle or half circle */
    private String _shapeDisplay = SHAPE_DISPLAY_FULL;

    /** Defs element and clip id adjust the clipping of symbols */
    private Selector _defs;
    /**
     * Referenced as url(#id) on the entry container. When null, no clip-path is applied.
     */
    private String _clipId;

    /**
     * Create a new instance of this legend component
     */
    public NestedSizeLegend() {
        super();

        /* Set the number of sample entries to 3 */
        scaleArguments(3);
    }

    /** {@inheritDoc} */
    @Override
    public void legend(Selector g) {
        // Each selected node gets its own legend. A return inside run skips only that node.
        g.each(new CallbackFunction<SceneNode>() {

            @Override
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                Selector gSelection = prepareLegendGroup(context);
                prepareLegendBounds(gSelection);

                // Can grab these here to avoid re-pulling from scale functions
                // cache here
                final Object labelFormat = getLabelFormat();
                TextFlow textFlow = createTextFlowComponent();

                // get title, prepare it, then find how much space we have
                Selector titleSelector = prepareLegendTitle(gSelection, textFlow);
                // A detached title node stops the whole legend for this node, not just the title,
                // before any space is measured.
                if( titleSelector != null && titleSelector.node().getParentNode() == null ) {
                    // title text is empty, don't render
                    return;
                }
                double titleVerticalShift = calculateTitleVerticalShift(titleSelector);

                // Calculate the available vertical/width space
                double availableWidth = size().getWidth() - insets().left.intValue() -
                        insets().right.intValue();
                // The symbols may use up to the whole legend height below the title
                double availableHeight = size().getHeight() - insets().top.intValue() -
                        insets().bottom.intValue() - titleVerticalShift;

                // Align the title
                alignTitleHorizontally(titleSelector);
                // The title is aligned before this check, so it still appears when there is no
                // room for entries or no scale.
                if ((availableHeight <= 0) || (availableWidth <= 0) || !ObjectConverter.toBoolean(scale())) {
                    // No space to render
                    return;
                }

                // Get scale domain
                List<Object> scaleData = getData();
                // A null domain leaves the legend with only its title.
                if( scaleData == null ) {
                    return;
                }

                // Reverse to make largest to smallest
                ArrayEx<Object> ticks = ObjectConverter.listToArray(scaleData).reverse();

                // Compute max dimensions of the symbol in area then diameter
                double maxArea = ObjectConverter.toDouble(scale().getValue(null, ticks.get(0), 0, 0));
                // Using the larger of both ends finds the biggest circle whichever way the scale
                // maps its domain.
                double minArea = ObjectConverter.toDouble(scale().getValue(null, ticks.get(ticks.size() - 1), 0, 0));
                // For example, a largest area of 314.16 gives radius 10, so maxSymbolHeight is 20.
                double maxSymbolHeight = 2 * areaToCircleRadius(Math.max(maxArea, minArea));

                // Create the scene element and a symbol which will be used for all bubbles
                // TODO configurable symbol type
                final Symbol symbol = Rave.svg.symbol().type(SHAPE_SYMBOL_TYPE)
                        .size(new ValueFunction<Object, Number>() {
                            @SwiftMethodOverload(skipParameters = 1)
                            @Override
                            public Number getValue(Object context, Object data, int index, int groupIndex) {
                                // The scale output is treated as the symbol's area, the same value
                                // areaToCircleRadius converts to a radius.
                                return ObjectConverter.toDouble(scale().getValue(null, data, 0, 0));
                            }
                        });

                // The area left for the entries after the insets and the title
                RectStruct container = new RectStruct(
                    insets().left.intValue(),
                    insets().top.intValue() + titleVerticalShift,
                    availableWidth,
                    availableHeight
                );

                // TODO refactor to an inherited method
                RectStruct entryBounds = new RectStruct(
                    container.x + entryInsets().left.intValue(),
                    container.y + entryInsets().top.intValue(),
                    container.width - entryInsets().left.intValue() - entryInsets().right.intValue(),
                    container.height - entryInsets().top.intValue() - entryInsets().bottom.intValue()
                );

                // Calculate the horizontal shift for the symbols; if the full shape is visible, the
                // symbols are shifted right by the largest radius; if only half is shown, they are
                // not shifted
                final double entryShiftX = SHAPE_DISPLAY_FULL.equals(_shapeDisplay) ? maxSymbolHeight / 2 : 0;

                // Container group for all of the entries, clipped if a clip id has been set
                Selector legendContainer = gSelection.append("g")
                    .classed("legendContainer", true)
                    .attr("clip-path", _clipId != null ? "url(#" + _clipId + ")" : null);


                // Create a clip path if one has been provided so later mutations still modify
                if(_defs != null && _clipId != null) {
                    // Binding a single datum keeps at most one clipPath with this id under defs.
                    // Later renders reuse it and only update its rect.
                    Selector clipPath = _defs.selectAll("#" + _clipId).data(new Object[]{0});
                    // The clipPath and its rect are appended only on the first render for this id.
                    clipPath.enter().append("clipPath").attr("id", _clipId).append("rect");
                    // Horizontally the clip follows the entry bounds. Vertically it starts at the
                    // title shift and spans availableHeight, so the top insets do not offset it.
                    clipPath.select("rect")
                        .attr("x", entryBounds.x)
                        .attr("width", entryBounds.width)
                        .attr("y", titleVerticalShift)
                        .attr("height", availableHeight);
                }

                // Translate each symbol so that all of them share the same bottom line
                final ValueFunction<SceneNode, Object> transformEntry = new ValueFunction<SceneNode, Object>() {
                    @SwiftMethodOverload(skipParameters = 1)
					@Override
                    public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
                        // With maxSymbolHeight 20, a circle of radius 4 moves down 16 and the
                        // largest (radius 10) moves down 10. Both bottoms land at 20.
                        double x = areaToCircleRadius(ObjectConverter.toDouble(scale().getValue(null, data, 0, 0)));
                        return "translate(0, " + (maxSymbolHeight - x) + ")";
                    }
                };

                // The tick and the label point to the top of the circle, which is one diameter
                // above the shared bottom line
                final ValueFunction<SceneNode, Object> transformCenterEntry = new ValueFunction<SceneNode, Object>() {
                    @SwiftMethodOverload(skipParameters = 1)
					@Override
                    public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
                        // With maxSymbolHeight 20, a circle of radius 4 (diameter 8) puts its tick
                        // and label at 12, the top of that circle.
                        double x = 2 * areaToCircleRadius(ObjectConverter.toDouble(scale().getValue(null, data, 0, 0)));
                        return "translate(0, " + (maxSymbolHeight - x) + ")";
                    }
                };

                // Entries are bound to the reversed ticks by index. Existing groups are reused,
                // and only their attributes are updated below.
                Selector legendEntries = legendContainer.selectAll("." + LegendConstants.LEGEND_ENTRY_CLASS).data(ticks);

                // The path, line and text children are created only for entering groups. Update
                // code must select them, not append them again.
                Selector legendEntriesEnter = legendEntries.enter().append("g")
                        .classed(LegendConstants.LEGEND_ENTRY_CLASS, true);
                legendEntriesEnter.append("path").classed(LegendConstants.LEGEND_SHAPE_CLASS, true);
                legendEntriesEnter.append("line").classed(LegendConstants.LEGEND_TICK_LINE_CLASS, true);
                Selector lengendEntryText = legendEntriesEnter.append("text").classed(LegendConstants.LEGEND_LABEL_CLASS, true);

                // The font style is applied only to labels created in this render.
                if (entryFontStyle() != null) {
                    lengendEntryText.style(entryFontStyle());
                }

                // Position all of the entries inside the entry bounds
                legendEntries.attr("transform", "translate(" + (entryBounds.x + entryShiftX) + "," + entryBounds.y + ")");

                // Set the border color of the symbols, if one is provided
                legendEntries.select("." + LegendConstants.LEGEND_SHAPE_CLASS)
                    .attr("d", (ValueFunction) symbol)
                    .attr("transform", transformEntry)
                    .style("stroke", ObjectConverter.toBoolean(shapeBorderColor()) ? Rave.rgb(shapeBorderColor()).toString() : null);

                // Control the spacing via a tick below the text
                legendEntries.select("." + LegendConstants.LEGEND_TICK_LINE_CLASS)
                    .attr("x1", 0)
                    .attr("x2", maxSymbolHeight / 2 + _tickPadding)
                    .attr("transform", transformCenterEntry);

                // Compute the x to position the text and set the width to fill the available space here
                double labelX = maxSymbolHeight / 2 + ObjectConverter.toDouble(labelPadding()) + _tickPadding;
                // For example, maxSymbolHeight 20, labelPadding 5 and tickPadding 20 give labelX =
                // 10 + 5 + 20 = 35.
                Selector label = legendEntries.select("." + LegendConstants.LEGEND_LABEL_CLASS);
                label.attr("x", labelX)
                    .attr("transform", transformCenterEntry)
                    .attr("dy", new ValueFunction<SceneNode, Object>() {
                        @SwiftMethodOverload(skipParameters = 1)
                        @Override
                        public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
                            // The vertical text offset is computed per label node.
                            return getTextDyPlacement(context);
                        }
                    })
                    .text(labelFormat);

                // Note that if symbols shrink with the right alignment, the text bound
                // boxes aren't quite right
                textFlow.extent(
                    // Width
                    ObjectConverter.toInt(Math.max(0, entryBounds.width - labelX - entryShiftX )),
                    // Height
                    ObjectConverter.toInt(label.node().getBBox().height)
                ).flow(label);
            }
        });
    }

    /**
     * Design parameter that controls the length of the tick line between the symbols and the
     * labels. The unit is based on scene coordinates (same as padding)
     *
     * @param padding The new tick padding
     * @return <code>this</code>
     */
    public NestedSizeLegend tickPadding(double padding) {
        // Disallow negative
        _tickPadding = Math.max(0, padding);
        return this;
    }

    /**
     * Design parameter that controls the length of the tick line between the symbols and the
     * labels. The unit is based on scene coordinates (same as padding)
     *
     * @return The tick padding
     */
    public double tickPadding() {
        return _tickPadding;
    }

    /**
     * Design parameter that controls how much of the symbol is displayed.
     *
     * It is important to keep this consistent between pre-flight text calculations and
     * actually render calculations.
     *
     * @param display "half" or "full"; any other value means "full"
     * @return this
     */
    public NestedSizeLegend shapeDisplay(String display) {
        // The stored value is always one of the two display constants, so later equality checks
        // only need SHAPE_DISPLAY_FULL.
        _shapeDisplay = SHAPE_DISPLAY_HALF.equals(display) ? display : SHAPE_DISPLAY_FULL;
        return this;
    }

    /**
     * Returns only "full" or "half".
     */
    public String shapeDisplay() {
        return _shapeDisplay;
    }

    /**
     * Provides a way to clip the symbols to their minimum size area and preserves that when the symbol marks
     * are translated during updates.
     *
     * These are defaulted to null. Setting <code>id</code> to null disables clipping. Setting the id without
     * defs references the clip path without creating it.
     *
     * @param defs The selector for the group into which clip paths are placed.
     * @param id The name for the clip path to be used.
     * @return <code>this</code>
     */
    public NestedSizeLegend clip(Selector defs, String id) {
        // Both values are stored as given. A clip path is created during rendering only when both
        // are non-null.
        _defs = defs;
        _clipId = id;
        return this;
    }

    /*
     * Computes the radius for a given area for a circular area
     * TODO this only works for circular symbols, generalize for other shapes
     */
    private static double areaToCircleRadius( double area ) {
        // From area = πr². For example, area 314.16 gives radius 10, and a negative area gives
        // NaN.
        return Math.sqrt(area / Math.PI);
    }
}
