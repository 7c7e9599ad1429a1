/*
 * Looks up bundle-specific parsers for the radial bar's properties. Only "valueLabels.format" has
 * a parser: it rewrites the raw value "Percentage" to "Percent" and otherwise passes the host's
 * parsed value through. No property is reported as deprecated.
 */
package com.ibm.vida.vizbundles.rave2bundleradialbar.renderer;

import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;

/**
 * Bundle-specific property parser for radial bars
 */
public class Rave2BundleRadialBarPropertyApi implements IRSPropertyApi {

	private static final IPropertyParser<String> valueLabelsFormatParser = new IPropertyParser<String>() {
        
		@Override
		public String parseValue(String _parsedValue, Object _raw, String _oldValue) {
			
			// accept the literal "Percentage" as an alias of "Percent"
			if("Percentage".equals(_raw)) {
				return "Percent";
			}
			// Any other raw value, including "Percent" itself, keeps the host's parsed value;
			// _oldValue is not consulted.
			return _parsedValue;
		}
	};

	@Override
	public IPropertyParser<?> parser(String _name) {
		
		IPropertyParser<?> p = null;
		
		// Any other name leaves p null, meaning no custom parser.
		switch(_name) {
		  case "valueLabels.format": p = valueLabelsFormatParser; break;
		}
		return p;
		
	}

	@Override
	public IDeprecatedProperty<?> deprecated(String _name) {
		IDeprecatedProperty<?> d = null;
		return d;
	}

}
