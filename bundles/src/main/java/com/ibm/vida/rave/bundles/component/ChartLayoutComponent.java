package com.ibm.vida.rave.bundles.component;

import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Contains methods for ChartLayoutComponent
 */
public interface ChartLayoutComponent extends BundleComponent{
	/**
	 * Type key for the layout component that owns chart padding, legend placement and the sizables
	 * used to reserve room for axes and legend.
	 */
	public static final String COMPONENT_TYPE = "ChartLayoutComponent";

	/**
	 * The ChartLayoutComponent controls the internal padding of the chart; the margin between the border
	 * of the chart and the chart content (<chartContent>). 
	 * 
	 * 				__________________________________(chart)
	 * 				|      ---------------------        |
	 * 				|      |                   |        
	 * 				|      |    (<chartContent>|	     |
	 * 				|      |				   |		 |
	 * 				|      |                   |		 |
	 * 				|      ---------------------       |
	 * 				|___________________________________|
	 * 				
	 * 				^  								   ^
	 * 				|-(leftPadding) (rightPadding)-----|
	 *				   
	 * The configuration is established through the configuration parameters:
	 * padding - the generic top/left/bottom/right paddings
	 * topPadding - a setter for the top padding
	 * leftPadding - a setter for the left padding
	 * bottomPadding - a setter for the bottom padding
	 * rightPadding - a setter for the right padding
	 * chartPadding - a convenience function that sets the top, right, bottom, and left padding
	 * 
	 * All of these parameters can accept a value. The expected interpretation of the value is in pixels. 
	 * 
	 * The padding amounts can be retrieved from the ChartLayoutComponent through
	 * the getter methods of the same name.
	 */
	Object padding(); // top, left, bottom, right
	/**
	 * Paddings are typed Object because the setters take any Object, so callers must check the
	 * type before treating a value as pixels. chartPadding takes top, right, bottom, left, so
	 * chartPadding(10, 20, 30, 40) gives top 10, right 20, bottom 30, left 40. This order differs
	 * from the top, left, bottom, right order noted on padding().
	 */
	public Object topPadding();
	public Object leftPadding();
	public Object bottomPadding();
	public Object rightPadding();
	
	/**
	 * Get whether the legend and chart are aligned
	 */
	boolean legendChartAlign();
	
	/**
	 * Get the legend position
	 */
	String legendPosition();
	
	/**
	 * Get the gap between chart and legend
	 */
	Object legendChartGap();
	
	/**
	 * legendPosition - currently "top, bottom, left, right"
	 * @param val  - {String} top, bottom, left, right
	 * @return the underlying componentimpl for chaining
	 */
	ChartLayoutComponent legendPosition(String val);
	
	/**
	 * Specify the top padding
	 * @param val {Object} The top padding, in pixels
	 * @return the underlying componentimpl for chaining
	 */
	ChartLayoutComponent topPadding(Object val);
	
	/**
	 * Specify the left padding
	 * @param val {Object} The left padding, in pixels
	 * @return the underlying componentimpl for chaining
	 */
	ChartLayoutComponent leftPadding(Object val);
	
	/**
	 * Specify the bottom padding
	 * @param val {Object} The bottom padding, in pixels
	 * @return the underlying componentimpl for chaining
	 */
	ChartLayoutComponent bottomPadding(Object val);
	
	/**
	 * Specify the right padding
	 * @param val {Object} The right padding, in pixels
	 * @return the underlying componentimpl for chaining
	 */
	ChartLayoutComponent rightPadding(Object val);

	
	/**
	 * Specify the padding and it's value can be any of the following json object representations
	 * top: value, 
	 * right: value, 
	 * bottom: value, 
	 * left: value
	 * @param val {Object} The padding 
	 * @return the underlying componentimpl for chaining
	 */
	ChartLayoutComponent padding(Object val);
	
	/**
	 * Specify the top, right, bottom and left chart paddings
	 * @param top {Object} - the top padding 
	 * @param right {Object} - the right padding 
	 * @param bottom {Object} - the bottom padding 
	 * @param left {Object} - the left padding 
	 * @return the underlying componentimpl for chaining
	 */
	ChartLayoutComponent chartPadding(Object top, Object right, Object bottom, Object left);
	
	/**
	 * Whether to align the legend and chart
	 * @param val {boolean}
	 * @return the underlying componentimpl for chaining
	 */
	ChartLayoutComponent legendChartAlign(boolean val);
	
	/**
	 * gap between chart and legend
	 */
	ChartLayoutComponent legendChartGap(Object val);
	
	/**
	 * The legend size
	 */
	ChartLayoutComponent legendSize(ChartLayoutSizable legendSize);

	/**
	 * Remove the axis sizables
	 */
	ChartLayoutComponent removeAxisSizables();
	
	/**
	 * Adds one axis sizable rather than replacing the set. removeAxisSizables is the only shown
	 * way to clear them, so clear first when laying out again.
	 */
	ChartLayoutComponent addAxisSizable(ChartLayoutSizable axisSizable);
	
	/**
	 * Chaining setter taking a flag; its effect lies in the implementing class.
	 */
	ChartLayoutComponent round(boolean round);
}
