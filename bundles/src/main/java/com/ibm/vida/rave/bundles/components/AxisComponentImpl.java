/*
 * Wraps the axis extension's AxisComponentUtil as a bundle component. Most setters forward
 * straight to that util, and the layout-sizing methods read its computed sizes. execute gives the
 * util a scale, using a copy with the original domain when one is set, plus a numeric-axis flag
 * and a composed tick formatter. It then renders by calling the util on the selection and finally
 * runs any render callback. orient also derives a role the first time a known side is given,
 * unless a role is already set.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.AxisComponent;
import com.ibm.vida.rave.bundles.component.ChartLayoutSizable;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Axis;
import com.ibm.vida.rave.ext.axis.AxisComponentUtil;
import com.ibm.vida.rave.ext.axis.RaveAxis;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

public class AxisComponentImpl extends BundleComponentImpl<AxisComponentImpl> implements AxisComponent,
ChartLayoutSizable {
  /**
   * Taken from the "axis" extension in the constructor; the forwarded settings and layout sizes
   * all live in this one util.
   */
  private AxisComponentUtil _axisComponentUtil = null;
  private String _role;
  private CoordinateScaleImpl _scale;
  /**
   * User tick format, composed in execute with any original-domain label accessor before it
   * reaches the util.
   */
  private ValueFunction<Object, String> _tickFormat = null;

  public AxisComponentImpl() {
    _axisComponentUtil = ((RaveAxis) Rave.capabilities.extension("axis")).axisComponentUtil();
  }

  /**
   * Returns 0 for a numeric axis, meaning a scale that is neither clustered nor ordinal, and 1
   * otherwise; _scale must be set first.
   */
  @Override
  public int getSizableType() {
    boolean isNumericAxis = (!_scale.isClustered() && !_scale.isOrdinal());
    return isNumericAxis ? 0 : 1;

  }

  @Override
  public String getSizableOrientation() {
    return _axisComponentUtil.orient();
  }

  @Override
  public double getPreferredSize() {
    return _axisComponentUtil.getPreferredSize();
  }

  @Override
  public double getSpillOverSize() {
    return _axisComponentUtil.layoutSpillOver();
  }
  
  public void invalidateLayout(){
    _axisComponentUtil.invalidateLayout();
  }

  @Override
  protected void execute(Selector g) {
    preExecute();

    // Without a scale the util still renders with a null scale, and neither the tick formatter nor
    // the render callback is applied.
    if (_scale == null) {
      // Pass a null scale to the util.
      _axisComponentUtil.scale(null);
      g.call((RunFunction) _axisComponentUtil);
      return;
    }
    
    final AxisComponentImpl self = this;

    // Check if there's an original domain specified.
    AbstractScale<?, ?> domainScale = _scale.scale();
    // The original domain is set on the result of copy() rather than on _scale.scale(), and that
    // result is what the axis uses.
    if (_scale.originalDomain() != null) {
      // Create a copy of the scale and set its domain to the original domain.
      AbstractScale<Object,Object> sOrdinal = domainScale.copy();
      sOrdinal.domain(_scale.originalDomain());
      domainScale = sOrdinal;
    }
    
    _axisComponentUtil.scale(domainScale);
    // Uses the same test as getSizableType, so the rendered axis and the layout agree on numeric
    // versus categorical.
    _axisComponentUtil.isNumericAxis((!_scale.isClustered() && !_scale.isOrdinal()));

    // Set the overall tick formatter to a function that will put the data through the 
    // original accessor and then the user-defined _tickFormat.
    final ValueFunction<Object, String> originalDataLabelAccessor = _scale.originalDomainLabelAccessor();
    ValueFunction<Object, String> tickFormatter; 
    // With an original label accessor and a tick format, ticks pass through the accessor then the
    // format; with only the accessor, the accessor alone; otherwise _tickFormat, which may be
    // null.
    if (originalDataLabelAccessor != null) {
      if (_tickFormat != null) { 
        tickFormatter = new ValueFunction<Object,String>() {

          @Override
          public String getValue(Object context, Object data, int index,
              int groupIndex) {
            // The accessor's output becomes the data argument of _tickFormat; context, index and
            // groupIndex are passed through unchanged.
            return self._tickFormat.getValue(context, 
                originalDataLabelAccessor.getValue(context, data, index, groupIndex), 
                index, groupIndex);
          }};
      } else {
        tickFormatter = originalDataLabelAccessor;
      }
    } else {
      tickFormatter = _tickFormat;
    }
    _axisComponentUtil.tickFormat(tickFormatter);

    // Construct the Axis
    g.call((RunFunction) _axisComponentUtil);

    // Runs after the axis is built, with "axis" as its argument.
    if (_renderCallback != null) {
      g.call(_renderCallback,  "axis");
    }
  }

  @Override
  public String type() {
    return "AxisComponent";
  }

  @Override
  public String role() {
    return _role;
  }

  @Override
  public Axis axis() {
    return _axisComponentUtil.axis();
  }
    
  // The tick format to use for this AxisComponentImpl
  @Override
  public AxisComponent tickFormat(ValueFunction<Object, String> tickFormat) {
    this._tickFormat = tickFormat;
    return this;
  }
  
  @Override
  public ValueFunction<Object, String> tickFormat(){
    return _tickFormat;
  }
  
  @Override
  public AxisComponentImpl textTruncateIndicator(String indicator){
    this._axisComponentUtil.textTruncateIndicator(indicator);
    return this;
  }
  
  /**
   * Specifies whether to display the axis title.
   *
   * @param     displayAxisTitle         Whether to display the axis title.
   */
  @Override
  public  AxisComponent displayAxisTitle(boolean displayAxisTitle){
    this._axisComponentUtil.displayAxisTitle(displayAxisTitle);
    return this;
  }

  /**
   * Defines whether the axis line should be drawn.
   *
   * @param    displayAxisLine        True to draw axis line, otherwise false.
   */
  @Override
  public  AxisComponent displayAxisLine(boolean displayAxisLine){
    this._axisComponentUtil.displayAxisLine(displayAxisLine);
    return this;
  }

  @Override
  public AxisComponent displayTicks(boolean displayTicks){
    this._axisComponentUtil.displayTicks(displayTicks);
    return this;
  }  
  
  // Defines whether the tick labels should be drawn.
  @Override
  public  AxisComponent displayTickLabels(boolean displayTickLabels){
    this._axisComponentUtil.displayTickLabels(displayTickLabels);
    return this;
  }
  
  // Define whether to show PanZoomTickLabels or default tick labels for panning
  @Override
  public  AxisComponent showPanZoomTickLabels(boolean showPanZoomTickLabels) {
    this._axisComponentUtil.showPanZoomTickLabels(showPanZoomTickLabels);
    return this;
  }

  // Set the title of the axis.
  @Override
  public AxisComponent axisTitle(String axisTitle){
    this._axisComponentUtil.axisTitle(axisTitle);
    return this;
  }

  // Set the color of the axis title, axis line, ticks, and tick labels
  @Override
  public AxisComponent axisColor(String axisColor){
    this._axisComponentUtil.axisColor(axisColor);
    return this;
  }

  // Set the color of the axis line
  @Override
  public AxisComponent lineColor(String lineColor){
    this._axisComponentUtil.lineColor(lineColor);
    return this;
  }

  // Set the color of the axis ticks
  @Override
  public AxisComponent tickColor(String tickColor) {
    this._axisComponentUtil.tickColor(tickColor);
    return this;
  }

  // Set the color of the axis tick labels
  @Override
  public AxisComponent labelColor(String labelColor) {
    this._axisComponentUtil.labelColor(labelColor);
    return this;
  }
    
  // Set the style of the axis tick labels
  @Override
  public AxisComponent labelStyle(OMap<String, Object> fontStyle){
    this._axisComponentUtil.labelStyle(fontStyle);
    return this;
  }
  // Set the style of the axis tick labels
  @Override
  public AxisComponent labelStyle(String fill, String fontSize, String fontFamily) {
    this._axisComponentUtil.labelStyle(fill, fontSize, fontFamily);
    return this;
  }

  // Set the color of the title of the axis
  @Override
  public AxisComponent titleColor(String titleColor){
    this._axisComponentUtil.titleColor(titleColor);
    return this;
  }

  // Set the style of the title of the axis
  @Override
  public AxisComponent titleStyle(String fontStyle){
    this._axisComponentUtil.titleStyle(FontPropertyParser.parseCSSFont(fontStyle));
    return this;
  }
  
  @Override
  public AxisComponent titleStyle(String fill, String fontSize, String fontFamily){
    this._axisComponentUtil.titleStyle(fill, fontSize, fontFamily);
    return this;
  }
  
  /**
   * Forwarded to the util, which decides whether automatic layout may switch the axis orientation.
   */
  public AxisComponent allowAutomaticAxisLayoutToChangeOrientation(boolean state) {
    this._axisComponentUtil.allowAutomaticAxisLayoutToChangeOrientation(state);
    return this;
  }

  public AxisComponentImpl scale(CoordinateScaleImpl scale) {
    this._scale = scale;
    return this;
  }
  
  public AxisComponentImpl bounds(RectStruct axisBounds)
  {
    this._axisComponentUtil.bounds(axisBounds);
    return this;
  }
  
  /**
   * Derives the role only while _role is still null and orient is a known side: left gives
   * ROLE_Y1, bottom ROLE_X1, right ROLE_Y2, top ROLE_X2. Later calls leave the role unchanged, but
   * the util always receives the new value.
   */
  public AxisComponentImpl orient(String orient) 
  {
    if (("left".equals(orient) || "bottom".equals(orient) || "right".equals(orient) || "top".equals(orient))
      && _role == null) 
    {
      if ("left".equals(orient)) 
      {
        _role = "ROLE_Y1";
      } 
      else if ("bottom".equals(orient)) 
      {
        _role = "ROLE_X1";
      }
      else if ("right".equals(orient))
      {
        _role = "ROLE_Y2";
      }
      else 
      {
        _role = "ROLE_X2";
      }
    }
    
    this._axisComponentUtil.orient(orient);
    return this;
  }
  
  public AxisComponentImpl layoutMode(String layoutMode)
  {
    this._axisComponentUtil.mode(layoutMode);
    return this;
  }
  
  public AxisComponentImpl rotateAngle(Number angle)
  {
    this._axisComponentUtil.rotateAngle(angle);
    return this;
  }
  
  public AxisComponentImpl allowStagger(boolean allowStagger)
  {
    this._axisComponentUtil.allowStagger(allowStagger);
    return this;
  }
  
  public AxisComponentImpl allowRotate45(boolean allowRotate45)
  {
    this._axisComponentUtil.allowRotate45(allowRotate45);
    return this;
  }
  
  public AxisComponentImpl allowRotate90(boolean allowRotate90)
  {
    this._axisComponentUtil.allowRotate90(allowRotate90);
    return this;
  }
  
  /**
   * Reads the current setting back from the util.
   */
  public boolean displayTickLabels(){
    return this._axisComponentUtil.displayTickLabels();
  }
  
  public AxisComponentImpl  tickGap(Number tickGap)
  {
    this._axisComponentUtil.tickGap(tickGap);
    return this;
  }
  
  public boolean renderedShapes(){
    return this._axisComponentUtil.renderedShapes();
  }
  
  public AxisComponent padding(int i){
    this._axisComponentUtil.padding(i);
    return this;
  }

  @Override
  public AxisComponent tickInterval(Double tickInterval) {
    this._axisComponentUtil.tickInterval(tickInterval);
    return this;
  }
  
  /**
   * Example: bounds x 10, width 40, orient "left", offset 0.5 gives [50.5, 0.5]; "bottom" or any
   * unrecognised orient gives [offset, bounds.y + offset].
   */
  public static double[] getTranslation(RectStruct bounds, String orient, float offset)
  {
    if ("left".equals(orient))
    {
      return new double[]{ bounds.x + bounds.width + offset, offset};
    }
    else if ("right".equals(orient))
    {
      return new double[]{ bounds.x + offset, offset};
    }
    else if ("top".equals(orient))
    {
      return new double[]{ offset, bounds.y + bounds.height + offset};
    }
    else
    {
      return new double[]{ offset, bounds.y + offset};
    }
  }

  /**
   * Called before orient, this keeps orient from deriving a role.
   */
  public AxisComponentImpl setRole(String role) {
    _role = role;
    return this;
  }
}
