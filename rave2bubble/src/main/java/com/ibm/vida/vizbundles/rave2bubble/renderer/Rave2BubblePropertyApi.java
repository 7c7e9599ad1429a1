/*
 * Handles legacy single-name bubble chart settings by mapping each old name to a pair of current
 * item-axis and value-axis properties, and names a parser for one property. deprecated returns a
 * new handler on each call for six known old names and null for any other; parser does the same
 * for the item-axis label layout mode. Each handler lists the two properties it depends on,
 * rebuilds the old value from them in evaluate, and writes a new value to both in setValue, so one
 * legacy setting keeps both axes in step.
 */
package com.ibm.vida.vizbundles.rave2bubble.renderer;

import com.ibm.vida.vizbundles.common.propertyapi.ParserFunctions;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Rave2BubblePropertyApi implements IRSPropertyApi {

	@Override
	public IDeprecatedProperty<?> deprecated(final String _name) {
		// An unknown name returns null rather than throwing. A null name makes the string switch
		// throw NullPointerException.
		switch (_name) {
		case "axisColor":
			return new AxisColorProperty();

		case "axisLabelColor":
			return new AxisLabelColorProperty();
			
		case "axisTitleColor":
			return new AxisTitleColorProperty();
			
		case "titles.visible":
			return new TitlesVisibleProperty();
			
		case "gridLines.visible":
			return new GridLinesVisibleProperty();
			
		case "gridlineColor":
			return new GridLineColorProperty();
			
		default:
			return null;
		}
	}

	@Override
	public IPropertyParser<?> parser(String _name) {
		// Only this property gets a custom parser from the shared ParserFunctions; every other
		// name yields null.
		switch (_name) {
		case "itemAxis.ticks.labels.layoutMode":
			return ParserFunctions.itemAxisLayoutModeParser();
		default:
			return null;
		}
	}

	/**
	 * Legacy axisColor, backed by the line color of both axes.
	 */
	class AxisColorProperty implements IDeprecatedProperty<IRSColor> {

		@Override
		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.line.color", "valueAxis.line.color");
		}
		
		@Override
		public IRSColor evaluate(final IRSProperties _properties, final IRSColor _currentValue) {
			// The old value is taken from the item axis alone; neither the value axis nor
			// _currentValue is consulted.
			return (IRSColor) _properties.get("itemAxis.line.color").peekValue();
		}

		@Override
		public void setValue(final IRSProperties _properties, final IRSColor _value, final Map<String,Object> _result) {
			// Writes go into _result, not _properties. Each new value is put under both axis keys,
			// replacing any earlier entry for those keys.
			_result.put("itemAxis.line.color", _value);
			_result.put("valueAxis.line.color", _value);
		}
		
	}
	
	/**
	 * Same pattern as the line color handler, applied to the tick label colors of both axes.
	 */
	class AxisLabelColorProperty implements IDeprecatedProperty<IRSColor> {

		@Override
		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.ticks.labels.color", "valueAxis.ticks.labels.color");
		}
		
		@Override
		public IRSColor evaluate(final IRSProperties _properties, final IRSColor _currentValue) {
			// As with the other color handlers, only the item axis is read back.
			return (IRSColor) _properties.get("itemAxis.ticks.labels.color").peekValue();
		}

		@Override
		public void setValue(final IRSProperties _properties, final IRSColor _value, final Map<String,Object> _result) {
			_result.put("itemAxis.ticks.labels.color", _value);
			_result.put("valueAxis.ticks.labels.color", _value);
		}
		
	}
	
	/**
	 * Same pattern, for the title colors of both axes.
	 */
	class AxisTitleColorProperty implements IDeprecatedProperty<IRSColor> {

		@Override
		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.title.color", "valueAxis.title.color");
		}
		
		@Override
		public IRSColor evaluate(final IRSProperties _properties, final IRSColor _currentValue) {
			return (IRSColor) _properties.get("itemAxis.title.color").peekValue();
		}

		@Override
		public void setValue(final IRSProperties _properties, final IRSColor _value, final Map<String,Object> _result) {
			_result.put("itemAxis.title.color", _value);
			_result.put("valueAxis.title.color", _value);
		}
		
	}
	
	/**
	 * Backs the legacy name "gridlineColor" (lower-case l) with the grid line colors of both axes.
	 */
	class GridLineColorProperty implements IDeprecatedProperty<IRSColor> {

		@Override
		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.gridLines.color", "valueAxis.gridLines.color");
		}
		
		@Override
		public IRSColor evaluate(final IRSProperties _properties, final IRSColor _currentValue) {
			return (IRSColor) _properties.get("itemAxis.gridLines.color").peekValue();
		}

		@Override
		public void setValue(final IRSProperties _properties, final IRSColor _value, final Map<String,Object> _result) {
			_result.put("itemAxis.gridLines.color", _value);
			_result.put("valueAxis.gridLines.color", _value);
		}
		
	}
	
	/**
	 * Unlike the color handlers, this visibility handler reads both axes when evaluating.
	 */
	class TitlesVisibleProperty implements IDeprecatedProperty<Boolean> {

		@Override
		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.title.visible", "valueAxis.title.visible");
		}
		
		@Override
		public Boolean evaluate(final IRSProperties _properties, final Boolean _currentValue) {
			// Example: an item title that is hidden (false) and a value title that is shown (true)
			// give true, so the legacy flag is visible if either title shows. The || skips the
			// value-axis read when the item axis is true, and unboxing a null peeked value throws
			// NullPointerException.
			return (Boolean)_properties.get("itemAxis.title.visible").peekValue() || (Boolean)_properties.get("valueAxis.title.visible").peekValue();
		}

		@Override
		public void setValue(final IRSProperties _properties, final Boolean _value, final Map<String,Object> _result) {
			// Setting the flag forces both titles to one state; for example, false hides both.
			_result.put("itemAxis.title.visible", _value);
			_result.put("valueAxis.title.visible", _value);
		}
		
	}
	
	/**
	 * Legacy "gridLines.visible", backed by the grid line visibility of both axes.
	 */
	class GridLinesVisibleProperty implements IDeprecatedProperty<Boolean> {

		@Override
		public List<String> getAffectedBy() {
			return Arrays.asList("itemAxis.gridLines.visible", "valueAxis.gridLines.visible");
		}
		
		@Override
		public Boolean evaluate(final IRSProperties _properties, final Boolean _currentValue) {
			// True if either axis shows grid lines; it fails with NullPointerException if a peeked
			// value it reads is null.
			return (Boolean)_properties.get("itemAxis.gridLines.visible").peekValue() || (Boolean)_properties.get("valueAxis.gridLines.visible").peekValue();
		}

		@Override
		public void setValue(final IRSProperties _properties, final Boolean _value, final Map<String,Object> _result) {
			// Both axes get the same visibility, so a mixed state cannot be set through the legacy
			// name.
			_result.put("itemAxis.gridLines.visible", _value);
			_result.put("valueAxis.gridLines.visible", _value);
		}
		
	}
	
}
