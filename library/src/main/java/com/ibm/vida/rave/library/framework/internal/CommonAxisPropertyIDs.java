/*
 * Holds the string keys for axis properties: one group each for the x, y and y2 axes, plus one key
 * shared by all axes. Every key is a dotted path made of axis, the axis id, an element (scale,
 * title, ticks, line, labels or gridlines), and then the property, with style properties under a
 * further style segment. The constants are public static final String literals, so Java treats
 * them as compile-time constants.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;

/**
 * Has no methods or instance state. Each member is a key string, so editing a literal changes
 * which property that name refers to. The last key, for truncation text, has no axis id segment
 * and so is one setting shared by every axis.
 */
public class CommonAxisPropertyIDs {
	
	// Axis Property Constants For x
	@InlineStringConstant
	public static final String AXIS_X1_SCALE_NICE = "axis.x.scale.nice";
	
	/**
	 * The x group uses the key segment x while its Java names say X1, and the y group likewise
	 * says Y1 for segment y; keep each literal and its name in step when adding keys.
	 */
	@InlineStringConstant
	public static final String AXIS_X1_SCALE_INCLUDEZERO = "axis.x.scale.includeZero";
	
	/**
	 * min and max sit beside nice, includeZero and tickInterval under the scale element, one key
	 * per bound.
	 */
	@InlineStringConstant
	public static final String AXIS_X1_SCALE_MIN = "axis.x.scale.min";
	
	@InlineStringConstant
	public static final String AXIS_X1_SCALE_MAX = "axis.x.scale.max";
	
	@InlineStringConstant
	public static final String AXIS_X1_SCALE_TICKINTERVAL = "axis.x.scale.tickInterval";
	
	@InlineStringConstant
	public static final String AXIS_X1_TITLE_DISPLAY = "axis.x.title.display";
	
	/**
	 * The title has separate keys for whether it is shown and for its text, followed by four style
	 * keys.
	 */
	@InlineStringConstant
	public static final String AXIS_X1_TITLE_TEXT = "axis.x.title.text";
	
	@InlineStringConstant
	public static final String AXIS_X1_TITLE_STYLE_FONT = "axis.x.title.style.font";
	
	@InlineStringConstant
	public static final String AXIS_X1_TITLE_STYLE_FILL = "axis.x.title.style.fill";
	
	/**
	 * Style keys end in hyphenated property names such as font-size and font-family, which the
	 * Java names write without the hyphen; a literal with the hyphen removed would be a different
	 * key.
	 */
	@InlineStringConstant
	public static final String AXIS_X1_TITLE_STYLE_FONTSIZE = "axis.x.title.style.font-size";
	
	@InlineStringConstant
	public static final String AXIS_X1_TITLE_STYLE_FONTFAMILY = "axis.x.title.style.font-family";
	
	/**
	 * Ticks and line each have a display key and a style stroke key, split here by the ticks and
	 * line grouping.
	 */
	@InlineStringConstant
	public static final String AXIS_X1_TICKS_DISPLAY = "axis.x.ticks.display";
	
	@InlineStringConstant
	public static final String AXIS_X1_TICKS_STYLE_STROKE = "axis.x.ticks.style.stroke";
	
	@InlineStringConstant
	public static final String AXIS_X1_LINE_DISPLAY = "axis.x.line.display";
	
	/**
	 * Label layout keys are layoutMode plus allow flags for staggering and for rotating by 45 and
	 * 90.
	 */
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_LAYOUTMODE = "axis.x.labels.layoutMode";
	
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_ALLOWSTAGGER = "axis.x.labels.allowStagger";
	
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_ALLOWROTATE45 = "axis.x.labels.allowRotate45";
	
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_ALLOWROTATE90 = "axis.x.labels.allowRotate90";
	
	/**
	 * rotateAngle is present only in the x group; the y and y2 groups declare no such key.
	 */
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_ROTATE_ANGLE = "axis.x.labels.rotateAngle";
	
	@InlineStringConstant
	public static final String AXIS_X1_LINE_STYLE_STROKE = "axis.x.line.style.stroke";
	
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_DISPLAY = "axis.x.labels.display";
	
	/**
	 * Every axis group has a zoomPan key under labels, next to the label display and style keys.
	 */
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_ZOOMPAN = "axis.x.labels.zoomPan";
	
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_STYLE_FONT = "axis.x.labels.style.font";
	
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_STYLE_FILL = "axis.x.labels.style.fill";
	
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_STYLE_FONTSIZE = "axis.x.labels.style.font-size";
	
	@InlineStringConstant
	public static final String AXIS_X1_LABELS_STYLE_FONTFAMILY = "axis.x.labels.style.font-family";
	
	/**
	 * Gridlines take a display key and two style keys, stroke and the hyphenated stroke-dasharray.
	 */
	@InlineStringConstant
	public static final String AXIS_X1_GRIDLINES_DISPLAY = "axis.x.gridlines.display";
	
	@InlineStringConstant
	public static final String AXIS_X1_GRIDLINES_STYLE_STROKE = "axis.x.gridlines.style.stroke";
	
	@InlineStringConstant
	public static final String AXIS_X1_GRIDLINES_STYLE_STROKEDASHARRAY = "axis.x.gridlines.style.stroke-dasharray";
	
	// Axis Property Constants For y
	@InlineStringConstant
	public static final String AXIS_Y1_SCALE_NICE = "axis.y.scale.nice";
	
	/**
	 * The y group adds scale.log, which the x group lacks; y2 declares the same key under its own
	 * segment.
	 */
	@InlineStringConstant
	public static final String AXIS_Y1_SCALE_LOG = "axis.y.scale.log";
	
	@InlineStringConstant
	public static final String AXIS_Y1_SCALE_INCLUDEZERO = "axis.y.scale.includeZero";
	
	@InlineStringConstant
	public static final String AXIS_Y1_SCALE_MIN = "axis.y.scale.min";
	
	@InlineStringConstant
	public static final String AXIS_Y1_SCALE_MAX = "axis.y.scale.max";
	
	@InlineStringConstant
	public static final String AXIS_Y1_SCALE_TICKINTERVAL = "axis.y.scale.tickInterval";
	
	@InlineStringConstant
	public static final String AXIS_Y1_TITLE_DISPLAY = "axis.y.title.display";
	
	@InlineStringConstant
	public static final String AXIS_Y1_TITLE_TEXT = "axis.y.title.text";
	
	@InlineStringConstant
	public static final String AXIS_Y1_TITLE_STYLE_FONT = "axis.y.title.style.font";
	
	@InlineStringConstant
	public static final String AXIS_Y1_TITLE_STYLE_FILL = "axis.y.title.style.fill";
	
	@InlineStringConstant
	public static final String AXIS_Y1_TITLE_STYLE_FONTSIZE = "axis.y.title.style.font-size";
	
	@InlineStringConstant
	public static final String AXIS_Y1_TITLE_STYLE_FONTFAMILY = "axis.y.title.style.font-family";
	
	@InlineStringConstant
	public static final String AXIS_Y1_TICKS_DISPLAY = "axis.y.ticks.display";
	
	@InlineStringConstant
	public static final String AXIS_Y1_TICKS_STYLE_STROKE = "axis.y.ticks.style.stroke";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LINE_DISPLAY = "axis.y.line.display";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LINE_STYLE_STROKE = "axis.y.line.style.stroke";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LABELS_DISPLAY = "axis.y.labels.display";
	
	/**
	 * The y group declares labels.display before layoutMode, an order unlike x; declaration order
	 * has no effect, since each constant is used by name.
	 */
	@InlineStringConstant
	public static final String AXIS_Y1_LABELS_LAYOUTMODE = "axis.y.labels.layoutMode";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LABELS_ALLOWSTAGGER = "axis.y.labels.allowStagger";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LABELS_ALLOWROTATE45 = "axis.y.labels.allowRotate45";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LABELS_ALLOWROTATE90 = "axis.y.labels.allowRotate90";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LABELS_ZOOMPAN = "axis.y.labels.zoomPan";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LABELS_STYLE_FONT = "axis.y.labels.style.font";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LABELS_STYLE_FILL = "axis.y.labels.style.fill";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LABELS_STYLE_FONTSIZE = "axis.y.labels.style.font-size";
	
	@InlineStringConstant
	public static final String AXIS_Y1_LABELS_STYLE_FONTFAMILY = "axis.y.labels.style.font-family";
	
	@InlineStringConstant
	public static final String AXIS_Y1_GRIDLINES_DISPLAY = "axis.y.gridlines.display";
	
	@InlineStringConstant
	public static final String AXIS_Y1_GRIDLINES_STYLE_STROKE = "axis.y.gridlines.style.stroke";
	
	@InlineStringConstant
	public static final String AXIS_Y1_GRIDLINES_STYLE_STROKEDASHARRAY = "axis.y.gridlines.style.stroke-dasharray";
	
	// Axis Property Constants For y2
	@InlineStringConstant
	public static final String AXIS_Y2_SCALE_NICE = "axis.y2.scale.nice";
	
	/**
	 * Unlike x and y, the second y axis uses the same id in both name and literal: Y2 and y2.
	 */
	@InlineStringConstant
	public static final String AXIS_Y2_SCALE_LOG = "axis.y2.scale.log";
	
	@InlineStringConstant
	public static final String AXIS_Y2_SCALE_INCLUDEZERO = "axis.y2.scale.includeZero";
	
	@InlineStringConstant
	public static final String AXIS_Y2_SCALE_MIN = "axis.y2.scale.min";
	
	@InlineStringConstant
	public static final String AXIS_Y2_SCALE_MAX = "axis.y2.scale.max";
	
	@InlineStringConstant
	public static final String AXIS_Y2_SCALE_TICKINTERVAL = "axis.y2.scale.tickInterval";
	
	@InlineStringConstant
	public static final String AXIS_Y2_TITLE_DISPLAY = "axis.y2.title.display";
	
	@InlineStringConstant
	public static final String AXIS_Y2_TITLE_TEXT = "axis.y2.title.text";
	
	@InlineStringConstant
	public static final String AXIS_Y2_TITLE_STYLE_FONT = "axis.y2.title.style.font";
	
	@InlineStringConstant
	public static final String AXIS_Y2_TITLE_STYLE_FILL = "axis.y2.title.style.fill";
	
	@InlineStringConstant
	public static final String AXIS_Y2_TITLE_STYLE_FONTSIZE = "axis.y2.title.style.font-size";
	
	@InlineStringConstant
	public static final String AXIS_Y2_TITLE_STYLE_FONTFAMILY = "axis.y2.title.style.font-family";
	
	@InlineStringConstant
	public static final String AXIS_Y2_TICKS_DISPLAY = "axis.y2.ticks.display";
	
	/**
	 * y2 declares the same four label layout keys as y, without the x-only rotateAngle.
	 */
	@InlineStringConstant
	public static final String AXIS_Y2_LABELS_LAYOUTMODE = "axis.y2.labels.layoutMode";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LABELS_ALLOWSTAGGER = "axis.y2.labels.allowStagger";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LABELS_ALLOWROTATE45 = "axis.y2.labels.allowRotate45";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LABELS_ALLOWROTATE90 = "axis.y2.labels.allowRotate90";
	
	/**
	 * In y2 the ticks stroke key comes after the label flags instead of next to ticks display;
	 * only its literal matters.
	 */
	@InlineStringConstant
	public static final String AXIS_Y2_TICKS_STYLE_STROKE = "axis.y2.ticks.style.stroke";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LINE_DISPLAY = "axis.y2.line.display";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LINE_STYLE_STROKE = "axis.y2.line.style.stroke";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LABELS_DISPLAY = "axis.y2.labels.display";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LABELS_ZOOMPAN = "axis.y2.labels.zoomPan";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LABELS_STYLE_FONT = "axis.y2.labels.style.font";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LABELS_STYLE_FILL = "axis.y2.labels.style.fill";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LABELS_STYLE_FONTSIZE = "axis.y2.labels.style.font-size";
	
	@InlineStringConstant
	public static final String AXIS_Y2_LABELS_STYLE_FONTFAMILY = "axis.y2.labels.style.font-family";
	
	@InlineStringConstant
	public static final String AXIS_Y2_GRIDLINES_DISPLAY = "axis.y2.gridlines.display";
	
	@InlineStringConstant
	public static final String AXIS_Y2_GRIDLINES_STYLE_STROKE = "axis.y2.gridlines.style.stroke";
	
	/**
	 * This is the last per-axis key; each of the three groups ends with the same three gridlines
	 * keys.
	 */
	@InlineStringConstant
	public static final String AXIS_Y2_GRIDLINES_STYLE_STROKEDASHARRAY = "axis.y2.gridlines.style.stroke-dasharray";
	
	// Common Axis Label Properties
	@InlineStringConstant
	public static final String AXIS_TEXT_TRUNCATION_INDICATOR = "axis.labels.truncationText";
}
