/*
 * Renders a DataMarker inside a given scene node at the chart position derived from the marker's
 * index array. The index array's mapping, the clip path and the scales come from the
 * IDataMarkerData passed to the constructor. If the array is empty or either scale is null, the
 * node is removed instead of drawn.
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
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.decorations.markers.DataMarker;

public class DataMarkerRenderer implements IRenderer<MarkerData> {

  private final IDataMarkerData bundleData;

  public DataMarkerRenderer(IDataMarkerData _bundleData) {
    bundleData = _bundleData;
  }

  @Override
  public void render(SceneNode _el, MarkerData _decorationItem)
      throws PositionTypeError, DecorationError {
    Selector selection = Rave.select(_el);

    DataMarker marker = (DataMarker) _decorationItem.getDecoration();

    int[] pos = marker.getPosition();

    // An empty position array gives the marker nothing to anchor to, so the node is dropped before
    // any scale lookup.
    if (pos.length == 0) {
      selection.remove();
      return;
    }

    selection.attr("clip-path", bundleData.getClipPath());

    DataMarker[] arrData = new DataMarker[]{marker};
    // Joining a one-element array means enter appends the "dataMarker" group only when the node
    // has none yet, so repeated renders reuse one group.
    Selector container = selection.selectAll(".dataMarker").data(arrData);

    container.enter().append("g").attr("class", "dataMarker");

    IScales scales = bundleData.getScales();

    if (scales.getXScale() != null && scales.getYScale() != null) {

      IPoint point = bundleData.getDataPosition(scales.getXScale(), scales.getYScale(), pos);

      container.attr("transform", "translate(" + point.getX() + ", " + point.getY() + ")");

      MarkerHelpers.applyMarkerProperties(container, marker);

    } else {
      selection.remove();
    }
  }
}
