/*
 * Defines string constants that the legend code puts on scene elements as class names and later
 * finds again with class selectors. The class holds no state and cannot be instantiated. The same
 * constant both tags an element and selects it, so changing a value here keeps those two uses in
 * step.
 */
package com.ibm.vida.rave.ext.legend;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;

/**
 * This class contains all of the constants that are used for css classes or DOM IDs.
 */
public final class LegendConstants {

    private LegendConstants() {
        // prevent instance creation
    }

    @InlineStringConstant
    static public final String LEGEND_GROUP_CLASS = "legendGroup";

    @InlineStringConstant
    static public final String LEGEND_BBOX_CLASS = "legendBBox";

    @InlineStringConstant
    static public final String LEGEND_TITLE_CLASS = "legendTitle";

    @InlineStringConstant
    static public final String LEGEND_TRUNCATION_TITLE_CLASS = "legendTruncationTitle";

    /**
     * NestedSizeLegend selects existing entries by this class before binding data, so entries
     * drawn by an earlier call are reused rather than duplicated.
     */
    @InlineStringConstant
    static public final String LEGEND_ENTRY_CLASS = "legendEntry";

    @InlineStringConstant
    static public final String LEGEND_SHAPE_CLASS = "legendShape";

    @InlineStringConstant
    static public final String LEGEND_LABEL_CLASS = "legendLabel";

    @InlineStringConstant
    static public final String LEGEND_TRUNCATION_ENTRY_CLASS = "legendTruncationEntry";

    @InlineStringConstant
    static public final String LEGEND_TRUNCATION_SHAPE_CLASS = "legendTruncationShape";

    @InlineStringConstant
    static public final String LEGEND_TRUNCATION_LABEL_CLASS = "legendTruncationLabel";

    /**
     * Tags the line that NestedSizeLegend draws from each size symbol toward its label.
     */
    @InlineStringConstant
    static public final String LEGEND_TICK_LINE_CLASS = "legendTickLine";

    @InlineStringConstant
    static public final String LEGEND_STAGGER_BORDER_CLASS = "legendStaggerBorder";
}
