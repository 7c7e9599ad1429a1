/*
 * Translates legacy single-value chart properties into the newer per-axis and per-series keys, and
 * supplies one property parser. Each legacy name maps to a static anonymous IDeprecatedProperty
 * object that every instance shares. deprecated() looks one up by name. Its getAffectedBy lists
 * the current keys it depends on, evaluate derives the legacy value from those keys, and setValue
 * spreads a legacy value back into the result map. Both lookups return null for names they do not
 * know.
 */
package com.ibm.vida.vizbundles.rave2bundlecomposite.renderer;

import com.ibm.vida.vizbundles.common.propertyapi.ParserFunctions;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Rave2CompositePropertyApi implements IRSPropertyApi {

  /**
   * Reading uses only the item-axis color, so a value-axis color that differs is not reflected in
   * the legacy value. Writing gives both axes the same color, which makes them agree again.
   */
  private static IDeprecatedProperty<IRSColor> gridLinesColorProperty = new IDeprecatedProperty<IRSColor>() {

    private static final String ITEMAXIS_GRIDLINES_COLOR = "itemAxis.gridLines.color";
    private static final String VALUEAXIS_GRIDLINES_COLOR = "valueAxis.gridLines.color";

    public List<String> getAffectedBy() {
      return Arrays.asList(ITEMAXIS_GRIDLINES_COLOR);
    }

    @Override public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
      return _properties.getColor(ITEMAXIS_GRIDLINES_COLOR).peekValue();
    }

    @Override public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
      _result.put(ITEMAXIS_GRIDLINES_COLOR, _value);
      _result.put(VALUEAXIS_GRIDLINES_COLOR, _value);
    }
  };

  private static IDeprecatedProperty<Boolean> gridLinesVisibleProperty = new IDeprecatedProperty<Boolean>() {

    private static final String ITEMAXIS_GRIDLINES_VISIBLE = "itemAxis.gridLines.visible";
    private static final String VALUEAXIS_GRIDLINES_VISIBLE = "valueAxis.gridLines.visible";

    public List<String> getAffectedBy() {
      return Arrays.asList(ITEMAXIS_GRIDLINES_VISIBLE, VALUEAXIS_GRIDLINES_VISIBLE);
    }

    // Treats the legacy flag as visible when at least one axis shows gridlines. For example, item
    // true and value false gives true. Both keys need a non-null value here, because the ||
    // unboxes each Boolean.
    @Override public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
      Boolean itemVisible = (Boolean) _properties.getBoolean(ITEMAXIS_GRIDLINES_VISIBLE).peekValue();
      Boolean valueVisible = (Boolean) _properties.getBoolean(VALUEAXIS_GRIDLINES_VISIBLE).peekValue();
      return itemVisible || valueVisible;
    }

    // Setting the flag makes both axes match, so a later evaluate returns the value just written.
    @Override public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
      _result.put(ITEMAXIS_GRIDLINES_VISIBLE, _value);
      _result.put(VALUEAXIS_GRIDLINES_VISIBLE, _value);
    }
  };

  private static IDeprecatedProperty<Boolean> titlesVisibleProperty = new IDeprecatedProperty<Boolean>() {

    private static final String ITEMAXIS_TITLE_VISIBLE = "itemAxis.title.visible";
    private static final String VALUEAXIS_TITLE_VISIBLE = "valueAxis.title.visible";

    public List<String> getAffectedBy() {
      return Arrays.asList(ITEMAXIS_TITLE_VISIBLE, VALUEAXIS_TITLE_VISIBLE);
    }

    // Uses the same either-axis rule as gridline visibility. Item false and value true reads as
    // true. Both keys must hold a value, since the || unboxes them.
    @Override public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
      Boolean itemVisible = (Boolean) _properties.getBoolean(ITEMAXIS_TITLE_VISIBLE).peekValue();
      Boolean valueVisible = (Boolean) _properties.getBoolean(VALUEAXIS_TITLE_VISIBLE).peekValue();
      return itemVisible || valueVisible;
    }

    @Override public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
      _result.put(ITEMAXIS_TITLE_VISIBLE, _value);
      _result.put(VALUEAXIS_TITLE_VISIBLE, _value);
    }
  };

  private static IDeprecatedProperty<Boolean> markersVisibleProperty = new IDeprecatedProperty<Boolean>() {

    private static final String LINEWITHPOINTS_DISPLAY = "lineWithPoints.display";
    
    private static final String ENUM_LINEPOINTS = "line_points";
    private static final String ENUM_LINE = "line";

    public List<String> getAffectedBy() {
      return Arrays.asList(LINEWITHPOINTS_DISPLAY);
    }

    // The constant is the receiver of equals, so a missing enum value gives false rather than
    // throwing. For example, "line" reads as false and only "line_points" reads as true.
    @Override public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
      return ENUM_LINEPOINTS.equals(_properties.getEnum(LINEWITHPOINTS_DISPLAY).peekValue());
    }

    @Override public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
      // True selects "line_points" and false selects "line". Round-tripping through evaluate
      // therefore returns the same Boolean.
      _result.put(LINEWITHPOINTS_DISPLAY, _value ? ENUM_LINEPOINTS : ENUM_LINE);
    }
  };

  private static IDeprecatedProperty<Boolean> smoothLinesProperty = new IDeprecatedProperty<Boolean>() {

    private final List<String> affectedBy = Arrays.asList("lineWithPoints.interpolate");

    public List<String> getAffectedBy() {
      return affectedBy;
    }

    // The stored value is the receiver of equals here, so the interpolate key must hold a value.
    // "cardinal" gives true, and any other mode, such as "linear", gives false.
    @Override public Boolean evaluate(IRSProperties _properties, Boolean _currentValue) {
      return _properties.get("lineWithPoints.interpolate").peekValue().equals("cardinal");
    }

    @Override public void setValue(IRSProperties _properties, Boolean _value, Map<String, Object> _result) {
      // False always writes "linear", so any earlier interpolation mode other than cardinal or
      // linear is replaced.
      _result.put("lineWithPoints.interpolate", _value ? "cardinal" : "linear");
    }
  };

  /**
   * One legacy color covers the item-axis title and both value-axis titles, one for the column
   * series and one for the line series. Reading takes the item-axis title color as the
   * representative value.
   */
  private static IDeprecatedProperty<IRSColor> axisTitleColorProperty = new IDeprecatedProperty<IRSColor>() {

    private final List<String> affectedBy = Arrays.asList(
            "itemAxis.title.color",
            "valueAxis.column.title.color",
            "valueAxis.line.title.color"
    );

    public List<String> getAffectedBy() {
      return affectedBy;
    }

    @Override public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
      return _properties.getColor("itemAxis.title.color").peekValue();
    }

    @Override public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
      _result.put("itemAxis.title.color", _value);
      _result.put("valueAxis.column.title.color", _value);
      _result.put("valueAxis.line.title.color", _value);
    }
  };

  /**
   * Works like the axis title color but for tick labels. Reading uses the item-axis label color,
   * and writing copies the value to all three label keys.
   */
  private static IDeprecatedProperty<IRSColor> axisLabelColorProperty = new IDeprecatedProperty<IRSColor>() {

    private final List<String> affectedBy = Arrays.asList(
            "itemAxis.ticks.labels.color",
            "valueAxis.column.ticks.labels.color",
            "valueAxis.line.ticks.labels.color"
    );

    public List<String> getAffectedBy() {
      return affectedBy;
    }

    @Override public IRSColor evaluate(IRSProperties _properties, IRSColor _currentValue) {
      return _properties.getColor("itemAxis.ticks.labels.color").peekValue();
    }

    @Override public void setValue(IRSProperties _properties, IRSColor _value, Map<String, Object> _result) {
      _result.put("itemAxis.ticks.labels.color", _value);
      _result.put("valueAxis.column.ticks.labels.color", _value);
      _result.put("valueAxis.line.ticks.labels.color", _value);
    }
  };


  /**
   * Both spellings of the gridline color name return the same object. The switch on a String
   * throws NullPointerException when _name is null, so callers must pass a name.
   */
  @Override public IDeprecatedProperty<?> deprecated(String _name) {
    switch (_name) {
      case "gridlineColor":
      case "gridLineColor":
        return gridLinesColorProperty;
      case "gridLines.visible":
        return gridLinesVisibleProperty;
      case "titles.visible":
        return titlesVisibleProperty;
      case "markers.visible":
        return markersVisibleProperty;
      case "lines.smooth":
        return smoothLinesProperty;
      case "axisTitleColor":
        return axisTitleColorProperty;
      case "axisLabelColor":
        return axisLabelColorProperty;
    }
    return null;
  }

  /**
   * Only the item-axis label layout mode has a custom parser. Every other key falls through to
   * null.
   */
  @Override public IPropertyParser<?> parser(String _name) {
    switch (_name) {
      case "itemAxis.ticks.labels.layoutMode":
        return ParserFunctions.itemAxisLayoutModeParser();
    }
    return null;
  }
}
