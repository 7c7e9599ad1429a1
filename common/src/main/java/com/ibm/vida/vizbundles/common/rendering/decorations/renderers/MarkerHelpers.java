/*
 * Draws a marker decoration into a container selection as one SVG path plus an optional caption
 * text. Both parts use the select, data, exit-remove and enter-append join, so calling again
 * updates the existing elements instead of adding copies. applyMarkerProperties is the combined
 * entry point: it draws the shape, colours its fill and stroke from the marker, then draws the
 * caption. The caption's distance from the centre comes from the same shape size as the path, so
 * both follow getShapeSize.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Symbol;
import com.ibm.vida.vizbundles.extensions.decorations.markers.AbstractMarker;
import com.ibm.vida.vizbundles.extensions.decorations.markers.MarkerShape;

import java.util.Arrays;

public class MarkerHelpers
{
  private MarkerHelpers()
  {
    // Suppress default constructor
  }

  public static Selector renderShape(Selector _containerSelection,
    final AbstractMarker _marker)
  {
    final MarkerShape shape = _marker.getShape();

    // The one-element array makes the join keep exactly one path for this marker id; the value
    // itself is never read.
    final Double[] shapeData = new Double[] { new Double(0.0) };
    final String className = _marker.getId();
    final Selector shapeSelection = _containerSelection.selectAll("." + className).data(
      shapeData);
    // Drops any extra elements carrying this class beyond the single datum.
    shapeSelection.exit().remove();
    shapeSelection.enter().append("path").attr("class", className);

    if (shape != null)
    {
      final double shapeSize = _marker.getShapeSize().calculatePx(0.0, 10);
      // The symbol size is an area, so the pixel size is squared: a 10px shape gives size 100.
      final Symbol path = Rave.svg.symbol().type(shape.value()).size(shapeSize * shapeSize);
      shapeSelection.attr("d", (ValueFunction)path);
    }
    else
    {
      // An empty path clears a shape drawn by an earlier call when the marker no longer has one.
      shapeSelection.attr("d", "");
    }

    return shapeSelection;
  }

  public static Selector renderCaptionText(Selector _containerSelection,
    AbstractMarker _marker)
  {
    final String text = _marker.getCaption();

    // Render text
    Selector textSelection = _containerSelection.selectAll(".captionText").data(
        Arrays.asList(text != null ? new String[] { text } : new String[0]));
    // With a null caption the data list is empty, so this removes any caption text drawn earlier.
    textSelection.exit().remove();

    if (text != null)
    {
      // Font styles are set only when the text element is first created, while the text content
      // below is set on every call.
      textSelection.enter().append("text").attr("class", "captionText")
        .style("font-family", FontHelper.getFamily(_marker.getFont(), null))
        .style("font-size", FontHelper.getSize(_marker.getFont(), "12px"))
        .style("font-weight", FontHelper.getWeight(_marker.getFont(), "normal"))
        .style("font-style", FontHelper.getStyle(_marker.getFont(), "normal"));

      textSelection.text(text);

      // Without a shape the position attributes are not set, so the caption stays at its current
      // position.
      if (_marker.getShape() != null)
      {
        double x = 0;
        double y = 0;
        String dy = null;
        String textAnchor = null;
        // The gap is 60% of the shape size plus 3px: a 10px shape puts the caption 9px from the
        // centre.
        double offsetFromShape = _marker.getShapeSize().calculatePx(0, 10) * 0.6 + 3;

        // The dy values move the baseline so the text sits clear of the shape; TOP shares its
        // branch with the default case.
        switch (_marker.getCaptionPosition())
        {
          case LEFT:
            x = -offsetFromShape;
            dy = "5px";
            textAnchor = "end";
            break;
          case RIGHT:
            x = offsetFromShape;
            dy = "5px";
            textAnchor = "start";
            break;
          case BOTTOM:
            y = offsetFromShape;
            dy = "10px";
            textAnchor = "middle";
            break;
          case TOP:
          default:
            y = -offsetFromShape;
            dy = "0";
            textAnchor = "middle";
            break;
        }

        textSelection.attr("y", y).attr("dy", dy).attr("x", x)
          .attr("text-anchor", textAnchor);
      }
    }

    return textSelection;
  }

  public static void applyMarkerProperties(Selector _selection,
    AbstractMarker _marker)
  {
    Selector shape = MarkerHelpers.renderShape(_selection, _marker);
    shape.style("fill", _marker.getFillColor())
      .style("stroke", _marker.getStrokeColor());

    MarkerHelpers.renderCaptionText(_selection, _marker);
  }
}
