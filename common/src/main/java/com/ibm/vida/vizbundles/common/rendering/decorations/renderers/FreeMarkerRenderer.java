/*
 * Places a FreeMarker by translating the given scene node, then applies marker styling via
 * MarkerHelpers. STATIC_PCT treats the marker point as fractions of the canvas size from
 * IFreeMarkerData, while STATIC_POS uses it as pixels. A null point removes the node, and any
 * other position type throws PositionTypeError before styling.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.PositionTypeError;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.decorations.markers.FreeMarker;
import com.ibm.vipr.renderingservice.util.Bounds;

public class FreeMarkerRenderer implements IRenderer<MarkerData> {

  private final IFreeMarkerData _bundleData;

  public FreeMarkerRenderer(IFreeMarkerData _bundleData) {
    this._bundleData = _bundleData;
  }

  @Override
  public void render(SceneNode _el, MarkerData _decorationItem)
      throws PositionTypeError, DecorationError {
    FreeMarker marker = (FreeMarker) _decorationItem.getDecoration();
    Selector container = Rave.select(_el);

    IPoint point = marker.getPosition();

    if (point == null) {
      container.remove();
      return;
    }

    switch (marker.getPositionType()) {
      case STATIC_PCT:
        double xRel, yRel;
        Bounds dimensions = _bundleData.getCanvasSize();

        // E.g. point (0.5, 0.25) on an 800 by 400 canvas gives "translate(400.0, 100.0)".
        xRel = point.getX() * dimensions.getWidth();
        yRel = point.getY() * dimensions.getHeight();
        container.attr("transform", "translate(" + xRel + ", " + yRel + ")");
        break;
      case STATIC_POS:
        container.attr("transform", "translate(" + point.getX() + ", " + point.getY() + ")");
        break;
      // Throwing here skips applyMarkerProperties, so neither this call's transform nor its
      // styling is applied.
      default:
        throw new PositionTypeError(marker.getPositionType(), "FreeMarker");
    }

    MarkerHelpers.applyMarkerProperties(container, marker);
  }

}
