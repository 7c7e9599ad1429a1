/*
 * Maps legacy chart property names to handlers that join an itemAxis and valueAxis property pair,
 * and supplies one property parser. Each handler lists the two newer properties it covers and
 * derives the legacy value from them. Its setValue writes the one value into the result under both
 * keys. Names not matched by either switch return null.
 */
package com.ibm.vida.vizbundles.rave2heat.renderer;

import com.ibm.vida.vizbundles.common.propertyapi.ParserFunctions;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Provides non default implementations for chart property parsers.
 */
class Rave2HeatPropertyApi implements IRSPropertyApi {

	
	/**
	 * Legacy axis color; the value is read from the item axis alone, while setting it recolors
	 * both axis lines.
	 */
	private static class AxisColorProperty implements IDeprecatedProperty<IRSColor> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.line.color", "valueAxis.line.color");
		}

		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			return _properties.getColor("itemAxis.line.color").peekValue();
		}

		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.line.color", _value);
			_result.put("valueAxis.line.color", _value);
		}
	}

	/**
	 * Legacy axis label color; read from item axis tick labels, written to both axes' tick labels.
	 */
	private static class AxisLabelColorProperty implements IDeprecatedProperty<IRSColor> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.ticks.labels.color", "valueAxis.ticks.labels.color");
		}

		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			return _properties.getColor("itemAxis.ticks.labels.color").peekValue();
		}

		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.ticks.labels.color", _value);
			_result.put("valueAxis.ticks.labels.color", _value);
		}
	}

	/**
	 * Legacy axis title color; read from the item axis title, written to both titles.
	 */
	private static class AxisTitleColorProperty implements IDeprecatedProperty<IRSColor> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.title.color", "valueAxis.title.color");
		}

		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			return _properties.getColor("itemAxis.title.color").peekValue();
		}

		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.title.color", _value);
			_result.put("valueAxis.title.color", _value);
		}
	}

	/**
	 * Legacy grid line color; read from item axis grid lines, written to both axes.
	 */
	private static class GridLineColorProperty implements IDeprecatedProperty<IRSColor> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.gridLines.color", "valueAxis.gridLines.color");
		}

		public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
			return _properties.getColor("itemAxis.gridLines.color").peekValue();
		}

		public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
			_result.put("itemAxis.gridLines.color", _value);
			_result.put("valueAxis.gridLines.color", _value);
		}
	}

	/**
	 * Legacy grid line visibility: true when either axis shows grid lines, so item false and value
	 * true yield true.
	 */
	private static class GridLinesVisibleProperty implements IDeprecatedProperty<Boolean> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.gridLines.visible", "valueAxis.gridLines.visible");
		}

		public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
			return _properties.getBoolean("itemAxis.gridLines.visible").peekValue() ||
					_properties.getBoolean("valueAxis.gridLines.visible").peekValue();
		}

		public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
			_result.put("itemAxis.gridLines.visible", _value);
			_result.put("valueAxis.gridLines.visible", _value);
		}
	}

	/**
	 * Legacy title visibility: true when either axis title is visible; setting it shows or hides
	 * both titles.
	 */
	private static class TitlesVisibleProperty implements IDeprecatedProperty<Boolean> {

		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.title.visible", "valueAxis.title.visible");
		}

		public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
			return _properties.getBoolean("itemAxis.title.visible").peekValue() ||
					_properties.getBoolean("valueAxis.title.visible").peekValue() ;
		}

		public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
			_result.put("itemAxis.title.visible", _value);
			_result.put("valueAxis.title.visible", _value);
		}
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public IDeprecatedProperty<?> deprecated(final String _name) {
		// Each call returns a new handler instance; an unknown name such as "axisWidth" returns
		// null.
		switch (_name) {
		case "axisColor":
			return new AxisColorProperty();

		case "axisLabelColor":
			return new AxisLabelColorProperty();

		case "axisTitleColor":
			return new AxisTitleColorProperty();

		case "gridlineColor":
			return new GridLineColorProperty();

		case "gridLines.visible":
			return new GridLinesVisibleProperty();

		case "titles.visible":
			return new TitlesVisibleProperty();
		}

		return null;
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public IPropertyParser<?> parser(final String _name) {

		// Only item axis tick label layout mode gets a non-default parser; any other name returns
		// null.
		switch (_name) {
		case "itemAxis.ticks.labels.layoutMode":
			return ParserFunctions.itemAxisLayoutModeParser();
		}

		return null;
	}
}
