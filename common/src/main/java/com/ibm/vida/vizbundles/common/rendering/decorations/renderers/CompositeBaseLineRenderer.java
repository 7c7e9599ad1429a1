/*
 * Picks the side where a base line's vane and its begin and end grabbers sit in a composite chart,
 * overriding two BaseLineRenderer hooks. Both methods read the line's axis name from LineData and
 * the composite data's axisIsSwitched flag.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.vizbundles.common.rendering.decorations.LineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.CompositeDecorationsData;
import com.ibm.vida.vizbundles.extensions.decorations.Position;
import com.ibm.vida.vizbundles.extensions.decorations.lines.GrabberPositionType;

public class CompositeBaseLineRenderer extends BaseLineRenderer {

  /**
   * Kept with its composite type so that axisIsSwitched and getProperties can be called without a
   * cast.
   */
  private final CompositeDecorationsData _compositeBundleData;

  public CompositeBaseLineRenderer(CompositeDecorationsData _bundleData) {
    super(_bundleData);
    _compositeBundleData = _bundleData;
  }

  @Override
  protected Position getVanePosition(LineData _lineData) {
    boolean isLineHorizontal = _info.isHorizontalAxis();
    boolean axisIsSwitched = _compositeBundleData.axisIsSwitched();
    boolean isY2 = "y2".equals(_lineData.getAxis());

    // True when exactly one of isY2 and axisIsSwitched holds, e.g. a "y2" line on an unswitched
    // chart.
    boolean isRight = (isY2 && !axisIsSwitched) || (!isY2 && axisIsSwitched);
    boolean isChartVertical = !_compositeBundleData.getProperties().isHorizontal();

    // Horizontal lines ignore isRight; other lines go LEFT or RIGHT on a vertical chart and TOP or
    // BOTTOM on a horizontal one.
    if (isLineHorizontal) {
      return isChartVertical ? Position.BOTTOM : Position.LEFT;
    } else if (isLineHorizontal != isChartVertical) {
      return isRight ? Position.RIGHT : Position.LEFT;
    } else {
      // else chart is horizontal
      return isRight ? Position.BOTTOM : Position.TOP;
    }
  }

  @Override
  protected Position getGrabberPosition(LineData _lineData, GrabberPositionType _position) {
    Position position;
    // Only an axis equal to "y" takes the first side; "y2" or null takes the opposite side, and
    // END mirrors BEGIN.
    if (_position == GrabberPositionType.BEGIN) {
      if (_info.isHorizontalLine()) {
        position = "y".equals(_lineData.getAxis()) ? Position.LEFT : Position.RIGHT;
      } else {
        position = "y".equals(_lineData.getAxis()) ? Position.TOP : Position.BOTTOM;
      }
    } else {
      if (_info.isHorizontalLine()) {
        position = "y".equals(_lineData.getAxis()) ? Position.RIGHT : Position.LEFT;
      } else {
        position = "y".equals(_lineData.getAxis()) ? Position.BOTTOM : Position.TOP;
      }
    }

    // A switched axis flips the side; the default branch maps RIGHT to LEFT.
    if (_compositeBundleData.axisIsSwitched()) {
      switch (position) {
        case TOP:
          return Position.BOTTOM;
        case BOTTOM:
          return Position.TOP;
        case LEFT:
          return Position.RIGHT;
        default:
          return Position.LEFT;
      }
    } else {
      return position;
    }
  }

}
