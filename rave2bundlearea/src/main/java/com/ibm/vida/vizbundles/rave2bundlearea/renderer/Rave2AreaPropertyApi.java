/*
 * Translates legacy area-chart property names into current property keys, and supplies value
 * parsers for a few property names. Each legacy name is backed by a static IDeprecatedProperty.
 * Its getAffectedBy lists the current keys it depends on, evaluate derives the legacy value from
 * IRSProperties, and setValue writes a new value into a result map, often copied to both the item
 * and value axes. deprecated() and parser() look up these handlers by exact, case-sensitive name
 * and return null for names they do not handle.
 */
package com.ibm.vida.vizbundles.rave2bundlearea.renderer;

import com.ibm.vida.vizbundles.common.propertyapi.ParserFunctions;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Rave2AreaPropertyApi implements IRSPropertyApi {

    /**
     * Legacy single axis color. Reading it uses only the item axis line color, so if the two axes
     * differ the item axis wins. Writing it sets both keys to the same color, so they agree
     * afterwards.
     */
    private static IDeprecatedProperty<IRSColor> axisColorProperty = new IDeprecatedProperty<IRSColor>() {
        private final List<String> affectedBy = Arrays.asList("itemAxis.line.color", "valueAxis.line.color");

        public List<String> getAffectedBy() {
            return this.affectedBy;
        }

        @Override
        public IRSColor evaluate(final IRSProperties _properties, final IRSColor _currentValue) {
            // _currentValue is ignored; the result comes only from the item axis key.
            return _properties.getColor("itemAxis.line.color").peekValue();
        }

        @Override
        public void setValue(final IRSProperties _properties, final IRSColor _value, final Map<String, Object> _result) {
            _result.put("itemAxis.line.color", _value);
            _result.put("valueAxis.line.color", _value);
        }
    };

    /**
     * Same read-item-axis, write-both-axes pattern as the axis color, applied to tick label
     * colors.
     */
    private static IDeprecatedProperty<IRSColor> axisLabelColorProperty = new IDeprecatedProperty<IRSColor>() {
        private final List<String> affectedBy = Arrays.asList("itemAxis.ticks.labels.color", "valueAxis.ticks.labels.color");

        public List<String> getAffectedBy() {
            return this.affectedBy;
        }

        @Override
        public IRSColor evaluate(final IRSProperties _properties, final IRSColor _currentValue) {
            return _properties.getColor("itemAxis.ticks.labels.color").peekValue();
        }

        @Override
        public void setValue(final IRSProperties _properties, final IRSColor _value, final Map<String, Object> _result) {
            _result.put("itemAxis.ticks.labels.color", _value);
            _result.put("valueAxis.ticks.labels.color", _value);
        }
    };

    /**
     * Same pattern for axis title colors.
     */
    private static IDeprecatedProperty<IRSColor> axisTitleColorProperty = new IDeprecatedProperty<IRSColor>() {
        private final List<String> affectedBy = Arrays.asList("itemAxis.title.color", "valueAxis.title.color");

        public List<String> getAffectedBy() {
            return this.affectedBy;
        }

        @Override
        public IRSColor evaluate(final IRSProperties _properties, final IRSColor _currentValue) {
            return _properties.getColor("itemAxis.title.color").peekValue();
        }

        @Override
        public void setValue(final IRSProperties _properties, final IRSColor _value, final Map<String, Object> _result) {
            _result.put("itemAxis.title.color", _value);
            _result.put("valueAxis.title.color", _value);
        }
    };

    /**
     * Same pattern for grid line colors; the lookup name for this handler is "gridlineColor" with
     * a lowercase l.
     */
    private static IDeprecatedProperty<IRSColor> gridLineColorProperty = new IDeprecatedProperty<IRSColor>() {
        private final List<String> affectedBy = Arrays.asList("itemAxis.gridLines.color", "valueAxis.gridLines.color");

        public List<String> getAffectedBy() {
            return this.affectedBy;
        }

        @Override
        public IRSColor evaluate(final IRSProperties _properties, final IRSColor _currentValue) {
            return _properties.getColor("itemAxis.gridLines.color").peekValue();
        }

        @Override
        public void setValue(final IRSProperties _properties, final IRSColor _value, final Map<String, Object> _result) {
            _result.put("itemAxis.gridLines.color", _value);
            _result.put("valueAxis.gridLines.color", _value);
        }
    };

    /**
     * Boolean form of the pattern: reading reports only the item axis grid line visibility, and
     * writing sets both axes.
     */
    private static IDeprecatedProperty<Boolean> gridLinesVisibleProperty = new IDeprecatedProperty<Boolean>() {
        private final List<String> affectedBy = Arrays.asList("itemAxis.gridLines.visible", "valueAxis.gridLines.visible");

        public List<String> getAffectedBy() {
            return this.affectedBy;
        }

        @Override
        public Boolean evaluate(final IRSProperties _properties, final Boolean _currentValue) {
            return _properties.getBoolean("itemAxis.gridLines.visible").peekValue();
        }

        @Override
        public void setValue(final IRSProperties _properties, final Boolean _value, final Map<String, Object> _result) {
            _result.put("itemAxis.gridLines.visible", _value);
            _result.put("valueAxis.gridLines.visible", _value);
        }
    };

    /**
     * Boolean form of the pattern for axis title visibility.
     */
    private static IDeprecatedProperty<Boolean> titlesVisibleProperty = new IDeprecatedProperty<Boolean>() {
        private final List<String> affectedBy = Arrays.asList("itemAxis.title.visible", "valueAxis.title.visible");

        public List<String> getAffectedBy() {
            return this.affectedBy;
        }

        @Override
        public Boolean evaluate(final IRSProperties _properties, final Boolean _currentValue) {
            return _properties.getBoolean("itemAxis.title.visible").peekValue();
        }

        @Override
        public void setValue(final IRSProperties _properties, final Boolean _value, final Map<String, Object> _result) {
            _result.put("itemAxis.title.visible", _value);
            _result.put("valueAxis.title.visible", _value);
        }
    };

    /**
     * Exposes interpolation of the area edge as a boolean, with only one current key involved.
     */
    private static IDeprecatedProperty<Boolean> smoothLinesProperty = new IDeprecatedProperty<Boolean>() {
        private final List<String> affectedBy = Arrays.asList("area.interpolate");

        public List<String> getAffectedBy() {
            return this.affectedBy;
        }

        @Override
        public Boolean evaluate(final IRSProperties _properties, final Boolean _currentValue) {
            // Only the exact string "cardinal" reads as true; "linear" or any other value reads as
            // false.
            return _properties.get("area.interpolate").peekValue().equals("cardinal");
        }

        @Override
        public void setValue(final IRSProperties _properties, final Boolean _value, final Map<String, Object> _result) {
            // True writes "cardinal" and false writes "linear", so setting false and then
            // evaluating gives false again.
            _result.put("area.interpolate", _value ? "cardinal" : "linear");
        }
    };

    /**
     * Exposes the data handling mode as a boolean meaning percentage stacking.
     */
    private static IDeprecatedProperty<Boolean> stackedPercentageProperty = new IDeprecatedProperty<Boolean>() {
        private final List<String> affectedBy = Arrays.asList("data.handling");

        public List<String> getAffectedBy() {
            return this.affectedBy;
        }

        @Override
        public Boolean evaluate(final IRSProperties _properties, final Boolean _currentValue) {
            // Only "Stacked100" reads as true; any other mode reads as false.
            return _properties.get("data.handling").peekValue().equals("Stacked100");
        }

        @Override
        public void setValue(final IRSProperties _properties, final Boolean _value, final Map<String, Object> _result) {
            // False always writes plain "Stacked", so a mode that was neither of these values is
            // replaced rather than kept.
            _result.put("data.handling", _value ? "Stacked100" : "Stacked");
        }
    };

    /**
     * Resolves a legacy property name to its shared handler instance. Matching is exact, so
     * "gridLineColor" does not match "gridlineColor" and returns null. _name must not be null,
     * because a Java string switch dereferences it.
     */
    public IDeprecatedProperty<?> deprecated(final String _name) {

        switch (_name) {
            case "axisColor":
                return axisColorProperty;
            case "axisLabelColor":
                return axisLabelColorProperty;
            case "axisTitleColor":
                return axisTitleColorProperty;
            case "gridlineColor":
                return gridLineColorProperty;
            case "gridLines.visible":
                return gridLinesVisibleProperty;
            case "titles.visible":
                return titlesVisibleProperty;
            case "lines.smooth":
                return smoothLinesProperty;
            case "stacked.percent":
                return stackedPercentageProperty;
        }

        // Null tells the caller the name is not a legacy property of this chart.
        return null;
    }

    /**
     * Normalizes blank values, so an empty string and null are treated the same. For example, ""
     * becomes null, while "Arial" passes through unchanged. The raw input and the old value are
     * not used.
     */
    private static IPropertyParser<String> ensureNullValue = new IPropertyParser<String>() {
        @Override
        public String parseValue(final String _parsedValue, final Object _raw, final String _oldValue) {
            if (_parsedValue == null || _parsedValue.isEmpty())
                return null;
            return _parsedValue;
        }
    };

    public IPropertyParser<?> parser(String _name) {
        switch (_name) {
            // The three font-size names have no return of their own and fall through to the
            // font-family group. As a result, all six names get ensureNullValue.
            case "axisTitleFontSize":
            case "itemAxisTitleFontSize":
            case "valueAxisTitleFontSize":

            case "axisTitleFontFamily":
            case "itemAxisTitleFontFamily":
            case "valueAxisTitleFontFamily":
                return ensureNullValue;
            case "itemAxis.ticks.labels.layoutMode":
                // The item axis label layout mode is the only name here that uses a parser defined
                // outside this class.
                return ParserFunctions.itemAxisLayoutModeParser();
        }

        // Names with no special parsing get null. As with deprecated(), a null name is not
        // allowed.
        return null;
    }

}
