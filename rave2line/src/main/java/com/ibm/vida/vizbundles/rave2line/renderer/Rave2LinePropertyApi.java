/*
 * Supplies the line chart's legacy-property adapters and custom value parsers by name. deprecated
 * maps an old property name to an adapter that derives the old value from newer per-axis or line
 * properties and, on write, fans one value out to them. parser returns a parser for two property
 * names. Both lookups return null for any other name.
 */
package com.ibm.vida.vizbundles.rave2line.renderer;

import com.ibm.vida.vizbundles.common.propertyapi.ParserFunctions;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Rave2LinePropertyApi implements IRSPropertyApi {
	
	/**
	 * Rewrites the raw value "PercentOfCategory" to "Percent"; any other raw value keeps the
	 * already parsed value, and _oldValue is not used.
	 */
	protected static IPropertyParser<String> valueLabelsFormatParser = new IPropertyParser<String>() {
		@Override
		public String parseValue(final String _parsedValue, final Object _raw, final String _oldValue) {
			
			switch(_raw.toString()) {
			case "PercentOfCategory":
				return "Percent";
			}
			return _parsedValue;
		}
	};

	/**
	 * Each call returns a new adapter instance; names not listed here, including the newer
	 * property names themselves, give null.
	 */
	public IDeprecatedProperty<?> deprecated(String _name) {

		switch (_name) {
		case "axisColor": return new AxisColorProperty();
		case "axisLabelColor": return new AxisLabelColorProperty();
		case "axisTitleColor": return new AxisTitleColorProperty();
		case "titles.visible": return new TitlesVisibleProperty();
		case "gridLines.visible": return new GridLinesVisibleProperty();
		case "gridlineColor": return new GridLineColorProperty();
		case "lines.smooth": return new LineSmoothProperty();
		case "itemAxis.labels.vertical": return new ItemAxisLabelVerticalProperty();
		}

		// Nothing found
		return null;
	}

	/**
	 * Only these two names get custom parsing; the layout-mode parser comes from the shared
	 * ParserFunctions.
	 */
	public IPropertyParser<?> parser(final String _name) {
		switch(_name) {
		case "valueLabels.format":
			return valueLabelsFormatParser;
			
		case "itemAxis.ticks.labels.layoutMode":
			return ParserFunctions.itemAxisLayoutModeParser();
		}

		// Nothing found
		return null;
	}	
	
	/**
	 * The four color adapters share one shape: the old value is read from the item-axis property
	 * only, and a write sets the item-axis and value-axis properties to the same color.
	 */
	class AxisColorProperty implements IDeprecatedProperty<IRSColor> {

		/**
		 * Names the newer properties this deprecated one is derived from and written to.
		 */
		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.line.color", "valueAxis.line.color");
		}

		@Override
		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			// If the two axis colors differ, the deprecated value reports the item-axis color and
			// ignores the value axis.
			return (IRSColor) _properties.get("itemAxis.line.color").peekValue();
		}

		@Override
		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.line.color", _value);
			_result.put("valueAxis.line.color", _value);
		}
	}
	
	class AxisLabelColorProperty implements IDeprecatedProperty<IRSColor> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.ticks.labels.color", "valueAxis.ticks.labels.color");
		}

		@Override
		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			return (IRSColor) _properties.get("itemAxis.ticks.labels.color").peekValue();
		}

		@Override
		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.ticks.labels.color", _value);
			_result.put("valueAxis.ticks.labels.color", _value);
		}
	}
	
	class AxisTitleColorProperty implements IDeprecatedProperty<IRSColor> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.title.color", "valueAxis.title.color");
		}

		@Override
		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			return (IRSColor) _properties.get("itemAxis.title.color").peekValue();
		}

		@Override
		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.title.color", _value);
			_result.put("valueAxis.title.color", _value);
		}
	}
	
	class GridLineColorProperty implements IDeprecatedProperty<IRSColor> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.gridLines.color", "valueAxis.gridLines.color");
		}

		@Override
		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			return (IRSColor) _properties.get("itemAxis.gridLines.color").peekValue();
		}

		@Override
		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.gridLines.color", _value);
			_result.put("valueAxis.gridLines.color", _value);
		}
	}
	
	/**
	 * For visibility, evaluate ORs both axes, while setting the old flag writes the same value to
	 * both.
	 */
	class TitlesVisibleProperty implements IDeprecatedProperty<Boolean> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.title.visible", "valueAxis.title.visible");
		}

		@Override
		public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
			// Example: item title hidden and value title shown gives true, so reading and writing
			// back true shows both titles.
			return (Boolean) _properties.get("itemAxis.title.visible").peekValue() || (Boolean) _properties.get("valueAxis.title.visible").peekValue();
		}

		@Override
		public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
			_result.put("itemAxis.title.visible", _value);
			_result.put("valueAxis.title.visible", _value);
		}
	}
	
	class GridLinesVisibleProperty implements IDeprecatedProperty<Boolean> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.gridLines.visible", "valueAxis.gridLines.visible");
		}

		@Override
		public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
			// Same OR rule as titles: gridlines count as visible when either axis shows them.
			return (Boolean) _properties.get("itemAxis.gridLines.visible").peekValue() || (Boolean) _properties.get("valueAxis.gridLines.visible").peekValue();
		}

		@Override
		public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
			_result.put("itemAxis.gridLines.visible", _value);
			_result.put("valueAxis.gridLines.visible", _value);
		}
	}
	
	/**
	 * Maps the old boolean onto line.interpolate, where only "cardinal" reads as true.
	 */
	class LineSmoothProperty implements IDeprecatedProperty<Boolean> {

		public List<String> getAffectedBy() {
			return Arrays.asList("line.interpolate");
		}

		@Override
		public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
			return _properties.get("line.interpolate").peekValue().equals("cardinal");
		}

		@Override
		public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
			// Writing false stores "linear", so any other interpolation that read as false is
			// replaced by linear when the old property is set.
			_result.put("line.interpolate", _value ? "cardinal" : "linear");
		}
	}
	
	/**
	 * Maps the old boolean onto the item-axis layout mode, with "rotate90" the only value that
	 * reads as true.
	 */
	class ItemAxisLabelVerticalProperty implements IDeprecatedProperty<Boolean> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.ticks.labels.layoutMode");
		}

		@Override
		public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
			return _properties.get("itemAxis.ticks.labels.layoutMode").peekValue().equals("rotate90");
		}

		@Override
		public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
			// Writing false stores "automatic", so a layout mode other than rotate90 is not kept
			// through a false write.
			_result.put("itemAxis.ticks.labels.layoutMode", _value ? "rotate90" : "automatic");
		}
	}
}
