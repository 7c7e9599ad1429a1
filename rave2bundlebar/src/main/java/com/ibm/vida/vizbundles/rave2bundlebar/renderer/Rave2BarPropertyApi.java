/*
 * Maps legacy chart-wide settings onto the pairs of per-axis properties that replaced them, and
 * supplies custom parsers for a few property names. deprecated() looks up a legacy name and
 * returns a shared static handler, and parser() does the same for parsers. Each handler reads its
 * value from the item-axis key and writes any new value to both the item-axis and value-axis keys.
 * Names not listed make both lookups return null.
 */
package com.ibm.vida.vizbundles.rave2bundlebar.renderer;

import com.ibm.vida.vizbundles.common.propertyapi.ParserFunctions;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Rave2BarPropertyApi implements IRSPropertyApi {
	

	/**
	 * Handler for the legacy "axisColor" name. The affectedBy list names the two per-axis keys it
	 * covers, and getAffectedBy exposes it. The five handlers below follow the same pattern for
	 * other key pairs.
	 */
	private static IDeprecatedProperty<IRSColor> axisColorProperty = new IDeprecatedProperty<IRSColor>() {
		
		private final List<String> affectedBy = Arrays.asList("itemAxis.line.color", "valueAxis.line.color");
		
		public List<String> getAffectedBy() {
			return affectedBy;
		}
		
		@Override
		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			// Ignores _currentValue and reads only the item-axis key. If the item axis is red and
			// the value axis is blue, the result is red.
			return _properties.getColor("itemAxis.line.color").peekValue();
		}
		
		@Override
		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			// One legacy value fans out into two result entries, so setting red stores red under
			// both axis keys. _properties is not consulted.
			_result.put("itemAxis.line.color", _value);
			_result.put("valueAxis.line.color", _value);
		}
	};
	
	
	private static IDeprecatedProperty<IRSColor> axisLabelColorProperty = new IDeprecatedProperty<IRSColor>() {
		
		private final List<String> affectedBy = Arrays.asList("itemAxis.ticks.labels.color", "valueAxis.ticks.labels.color");
		
		public List<String> getAffectedBy() {
			return affectedBy;
		}
		
		@Override
		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			return _properties.getColor("itemAxis.ticks.labels.color").peekValue();
		}
		
		@Override
		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.ticks.labels.color", _value);
			_result.put("valueAxis.ticks.labels.color", _value);
		}
	};
	
	
	private static IDeprecatedProperty<IRSColor> axisTitleColorProperty = new IDeprecatedProperty<IRSColor>() {
		
		private final List<String> affectedBy = Arrays.asList("itemAxis.title.color", "valueAxis.title.color");
		
		public List<String> getAffectedBy() {
			return affectedBy;
		}
		
		@Override
		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			return _properties.getColor("itemAxis.title.color").peekValue();
		}
		
		@Override
		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.title.color", _value);
			_result.put("valueAxis.title.color", _value);
		}
	};
	
	
	private static IDeprecatedProperty<IRSColor> gridLineColorProperty = new IDeprecatedProperty<IRSColor>() {
		
		private final List<String> affectedBy = Arrays.asList("itemAxis.gridLines.color", "valueAxis.gridLines.color");
		
		public List<String> getAffectedBy() {
			return affectedBy;
		}
		
		@Override
		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			return _properties.getColor("itemAxis.gridLines.color").peekValue();
		}
		
		@Override
		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.gridLines.color", _value);
			_result.put("valueAxis.gridLines.color", _value);
		}
	};
	
	
	/**
	 * Same read and fan-out pattern, but for Boolean visibility flags instead of colors.
	 */
	private static IDeprecatedProperty<Boolean> gridLinesVisibleProperty = new IDeprecatedProperty<Boolean>() {
		
		private final List<String> affectedBy = Arrays.asList("itemAxis.gridLines.visible", "valueAxis.gridLines.visible");
		
		public List<String> getAffectedBy() {
			return affectedBy;
		}
		
		@Override
		public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
			// Only the item-axis flag decides the reported value. A hidden item axis with a
			// visible value axis reports the hidden state.
			return _properties.getBoolean("itemAxis.gridLines.visible").peekValue();
		}
		
		@Override
		public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
			_result.put("itemAxis.gridLines.visible", _value);
			_result.put("valueAxis.gridLines.visible", _value);
		}
	};
	
	
	private static IDeprecatedProperty<Boolean> titlesVisibleProperty = new IDeprecatedProperty<Boolean>() {
		
		private final List<String> affectedBy = Arrays.asList("itemAxis.title.visible", "valueAxis.title.visible");
		
		public List<String> getAffectedBy() {
			return affectedBy;
		}
		
		@Override
		public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
			return _properties.getBoolean("itemAxis.title.visible").peekValue();
		}
		
		@Override
		public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
			_result.put("itemAxis.title.visible", _value);
			_result.put("valueAxis.title.visible", _value);
		}
	};

	
	/**
	 * Turns the raw format "PercentOfCategory" into "Percent". Any other raw value keeps the value
	 * already parsed.
	 */
	static private final IPropertyParser<String> valueLabelsFormatParser = new IPropertyParser<String>() {
		
		@Override
		public String parseValue(String _parsedValue, Object _raw, String _oldValue) {
			// The check runs against the raw input, not _parsedValue. Calling equals on the
			// literal makes a null _raw fall through and return _parsedValue. _oldValue is never
			// used.
			if ("PercentOfCategory".equals(_raw)) {
				return "Percent";
			}
			return _parsedValue;
		}
	};
	
	
	/**
	 * Lookup is an exact, case-sensitive string match, so "gridlineColor" and "gridLines.visible"
	 * must be spelled exactly as in the cases. Switching on a null String throws
	 * NullPointerException.
	 */
	public IDeprecatedProperty<?> deprecated(String _name) {
		switch (_name) {
		// Each case returns the same static instance on every call, so all callers share these
		// handlers.
		case "axisColor": return axisColorProperty;
		case "axisLabelColor": return axisLabelColorProperty;
		case "axisTitleColor": return axisTitleColorProperty;
		case "gridlineColor": return gridLineColorProperty;
		case "gridLines.visible": return gridLinesVisibleProperty;
		case "titles.visible": return titlesVisibleProperty;
		}
		// Reached for any name without a case, which tells the caller that no handler exists for
		// it.
		return null;
	}

	
	/**
	 * Returns a parser only for the two listed property names and null for all others. The
	 * layout-mode parser is fetched from ParserFunctions on each call rather than stored in a
	 * field.
	 */
	public IPropertyParser<?> parser(String _name) {
		switch (_name) {
			case "valueLabels.format" : return valueLabelsFormatParser;
			case "itemAxis.ticks.labels.layoutMode" : return ParserFunctions.itemAxisLayoutModeParser();
		}
		return null;
	}


}
