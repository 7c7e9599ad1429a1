/*
 * Renders a DataPointMarker at the position of the data point carried by its MarkerData, using the
 * x and y scales from the IDataPointMarkerData given to the constructor. When either scale is null
 * the node is removed. Otherwise the clip path is set, and a single "datapointMarker" group is
 * translated and styled through MarkerHelpers.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.IScales;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.PositionTypeError;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.decorations.markers.DataPointMarker;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;

public class DataPointMarkerRenderer implements IRenderer<MarkerData> {

  private final IDataPointMarkerData _bundleData;

  public DataPointMarkerRenderer(IDataPointMarkerData _bundleData) {
    this._bundleData = _bundleData;
  }


  @Override
  public void render(SceneNode _el, MarkerData _decorationItem)
      throws PositionTypeError, DecorationError {

    Selector selection = Rave.select(_el);

    DataPointMarker marker = (DataPointMarker) _decorationItem.getDecoration();

    IRSDataPoint dataPoint = _decorationItem.getDataPoint();

    IScales scales = _bundleData.getScales();

    Scale xScale = scales.getXScale();
    Scale yScale = scales.getYScale();

    // Unlike DataMarkerRenderer there is no empty-position check, and the clip path is applied
    // only once both scales exist.
    if (xScale != null && yScale != null) {

      IPoint position = _bundleData.getPointPosition(xScale, yScale, dataPoint);

      selection.attr("clip-path", _bundleData.getClipPath());

      DataPointMarker[] arrData = new DataPointMarker[]{marker};
      // One-element join: enter adds the group the first time, and later renders update the same
      // group.
      Selector container = selection.selectAll(".datapointMarker").data(arrData);

      container.enter().append("g").attr("class", "datapointMarker");

      // A position of (40.0, 25.5) yields "translate(40.0, 25.5)".
      container.attr("transform",
          "translate(" + position.getX() + ", " + position.getY() + ")");
      MarkerHelpers.applyMarkerProperties(container, marker);

    } else {
      selection.remove();
    }
  }

}
