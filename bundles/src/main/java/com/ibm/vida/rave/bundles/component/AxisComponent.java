package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Axis;
import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Interface for AxisComponent
 */
public interface AxisComponent extends BundleComponent {
	/**
	 * Type key under which axis components are registered and looked up.
	 */
	public static final String COMPONENT_TYPE = "AxisComponent";
	/**
	 * Role names for the first and second x and y axes; role() reports the one this axis fills.
	 */
	public static final String ROLE_X1 = "ROLE_X1";
	public static final String ROLE_Y1 = "ROLE_Y1";
	public static final String ROLE_X2 = "ROLE_X2";
	public static final String ROLE_Y2 = "ROLE_Y2";
	
	/**
	 * Orientation values are plain lowercase side names, compared as strings.
	 */
	public static final String BOTTOM_ORIENTATION = "bottom";
	public static final String TOP_ORIENTATION = "top";
	public static final String LEFT_ORIENTATION = "left";
	public static final String RIGHT_ORIENTATION = "right";
	
	/**
	 * The role name of this axis. Setters below return the component for chaining, while the
	 * no-argument tickFormat() returns the current formatter. labelStyle and titleStyle each come
	 * in two forms: a map or string, or separate font style, size and weight strings.
	 */
	String role();
	
	/**
	 * @return the public axis, after it's underlying bundle view has been constructed and
	 * an associated svg g element created for the axis.
	 */
    Axis axis();
	
	/**
	 * Callback function that is executed per tick. 
	 * This allows the value to be formatted by other means.
	 */
	AxisComponent tickFormat(ValueFunction<Object, String> formatFunc);
	
	/**
	 * tick interval
	 */
	AxisComponent tickInterval(Double value);
	
	/**
	 * Callback function that is executed per tick. 
	 * This allows the value to be formatted by other means.
	 */
	ValueFunction<Object, String> tickFormat();
	
	
	/**
	 * Sets the truncation string indicator that will be added to axis text to indicate 
	 * that the text is truncated.
	 */
	AxisComponent textTruncateIndicator(String value);
	
	/**
	 * displayAxisTitle {Boolean} Set to false to hide axis title.
	 */
	AxisComponent displayAxisTitle(boolean value);
	
	/**
	 * displayAxisLine {Boolean} Set to false to hide axis line.
	 */
	AxisComponent displayAxisLine(boolean value);
	
	/**
	 * displayTicks {Boolean} Set to true to show ticks.
	 */
	AxisComponent displayTicks(boolean value);
	
	/**
	 * displayTickLabels {Boolean} Set to false to hide tick label text.
	 */
	AxisComponent displayTickLabels(boolean value);
	
	/**
	 * showPanZoomTickLabels {Boolean} Set to true to show axis tick labels when pan and zoom event occurs.
	 */
	AxisComponent showPanZoomTickLabels(boolean value);

	/**
	 * axisTitle {String} The axis title
	 */
	AxisComponent axisTitle(String value);
	
	/**
	 * axisColor {String} A color string to be used for the axis. For example, "#999"
	 */
	AxisComponent axisColor(String value);
	
	/**
	 * lineColor {String} Axis line color. A color string to be used for the axis line. For example, "#9A9A9A"
	 */
	AxisComponent lineColor(String value);
	
	/**
	 * tickColor {String} Tick color. A color string to be used for the ticks. For example, "#9A9A9A"
	 */
	AxisComponent tickColor(String value);
	
	/**
	 * labelColor {String} Tick label color. A color string to be used for tick labels. For example, "#9A9A9A"
	 */
	AxisComponent labelColor(String value);
	
	/**
	 * labelStyle {Object} Specify the tick font size and style
	 */
	AxisComponent labelStyle(OMap<String,Object> value);
	
	/**
	 * labelStyle {Object} Specify the tick font style, font size and font weight.
	 */
	AxisComponent labelStyle(String fontStyle, String fontSize, String fontWeight);
	
	/**
	 * titleColor {String} Axis title color. A color string to be used for axis title. 
	 * For example, "#9A9A9A"
	 */
	AxisComponent titleColor(String value);
	
	/**
	 * titleStyle {String} Specify the title style.
	 */
	AxisComponent titleStyle(String value);
	
	/**
	 * titleStyle {String} Specify the title font style, fontsize and font weight.
	 */
	AxisComponent titleStyle(String fontStyle, String fontSize, String fontWeight);
}
