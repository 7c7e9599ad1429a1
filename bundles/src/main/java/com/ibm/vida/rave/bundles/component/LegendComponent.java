package com.ibm.vida.rave.bundles.component;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.legend.AbstractLegend;
import com.ibm.vida.rave.library.framework.BundleComponent;

/**
 * Setters return the component for chaining. swatchSize has a fixed form and a per-item function
 * form. The font setters expect CSS font strings.
 */
public interface LegendComponent extends BundleComponent {
	/**
	 * Constants carry InlineStringConstant rather than the public static final modifiers used in
	 * the other components; keep the annotation on any new constant.
	 */
	@InlineStringConstant static String COMPONENT_TYPE = "LegendComponent";
	/**
	 * Names for the two legend kinds, swatch and continuous.
	 */
	@InlineStringConstant static String SWATCH_LEGEND = "SwatchLegend";
	@InlineStringConstant static String CONTINUOUS_LEGEND = "ContinuousLegend";
	
	/**
	 * The underlying legend and its type.
	 */
	AbstractLegend<?> legend();
	/**
	 * Type name of the legend returned by legend(), e.g. SWATCH_LEGEND.
	 */
	String legendType();
	
	/**
	 * Sets the size of the swatch
	 * @param size {number} the swatch size
	 * @return the underlying true base legend implementation
	 */
	LegendComponent swatchSize(double size);
	
	/**
	 * Sets the size of the swatch
	 * @param size {function} a function giving the swatch size
	 * @return the underlying true base legend implementation
	 */
	LegendComponent swatchSize(ValueFunction<Object, Object> size);
	
	/**
	 * Sets the scale for the color
	 * @param scale {Function} Accepts scale
	 * @return the underlying true base legend implementation
	 */
	LegendComponent scale(AbstractScale<?, ?> scale);
	
	/**
	 * Sets the shape of the swatches 
	 * @param shape {string} the swatch shape name
	 * @return the underlying true base legend implementation
	 */
	LegendComponent shape(String shape);
	
	/**
	 * Sets the title of the legend
	 * @param title {string} Legend title
	 * @return the underlying true base legend implementation
	 */
	LegendComponent title(String title);
	
	/**
	 * Sets the font of the entries.
	 * @param value {string} valid CSS font string 
	 * @return the underlying true base legend implementation
	 */
	LegendComponent entryFont(String value);
	
	/**
	 * Sets the font of the titles
	 * @param value {string} valid CSS font string 
	 * @return the underlying true base legend implementation
	 */
	LegendComponent titleFont(String value);
	
	/**
	 * Title fill color
	 * @param value {string} 
	 * @return the underlying true base legend implementation
	 */
	LegendComponent titleFill(String value);
	
	/**
	 * Title font size
	 * @param value {string} 
	 * @return the underlying true base legend implementation
	 */
	LegendComponent titleFontSize(String value);
	
	/**
	 * Title font family
	 * @param value {string} 
	 * @return the underlying true base legend implementation
	 */
	LegendComponent titleFontFamily(String value);
	
	/**
	 * Set a callback to format labels.
   	 * 
	 * @param value {function}
	 * @return the underlying true base legend implementation
	 */
	LegendComponent labelFormat(ValueFunction<Object, String> value);

}
