/*
 * Supplies property parsers for the waterfall renderer. Only the item-axis tick label layout mode
 * gets a custom parser, and no property is ever reported as deprecated.
 */
package com.ibm.vida.vizbundles.rave2bundlewaterfall.renderer;

import com.ibm.vida.vizbundles.common.propertyapi.ParserFunctions;
import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;

public class Rave2BundleWaterfallPropertyApi implements IRSPropertyApi
{
	

	
	@Override
	public IPropertyParser<?> parser(String _name)
	{
		switch (_name)
		{
			case "itemAxis.ticks.labels.layoutMode":
				return ParserFunctions.itemAxisLayoutModeParser();
	
		}
		// Any other property name gets no parser.
		return null;
	}
	
	@Override
	public IDeprecatedProperty<?> deprecated(String _name)
	{
		return null;
	}
	
}
