/*
 * Draws a trend line decoration as one SVG path, keyed by decoration id and clipped by the
 * bundle's clip path. render chooses the scales and gets pixel points from _calculateCoordinates.
 * It passes them to the shared line path generator, with cardinal interpolation for a smooth line
 * and linear otherwise. Points are produced only when the x scale is categorical and the y scale
 * is not. Each parameter pair is a category index and a value, and its point sits at the middle of
 * that category's band. With fewer than two points render removes the container.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.svg.LinePathGenerator;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.IRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.IScales;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.common.PointImpl;
import com.ibm.vida.vizbundles.extensions.decorations.lines.TrendLine;

import java.util.ArrayList;
import java.util.List;

public class TrendLineRenderer implements IRenderer<LineData>
{
  private final LinePathGenerator _linePathGenerator = Rave.svg.line.create();
  private final ITrendLineData _bundleData;

  public TrendLineRenderer(ITrendLineData _bundleData)
  {
    _linePathGenerator.x((_context, _data, _index, _groupIndex) -> {
      return ((IPoint)_data).getX();
    });

    _linePathGenerator.y((_context, _data, _index, _groupIndex) -> {
      return ((IPoint)_data).getY();
    });

    this._bundleData = _bundleData;
  }

  @Override
  public void render(SceneNode _el, LineData _item) throws DecorationError
  {
    Selector container = Rave.select(_el);
    IScales rScales = this._bundleData.getScales();
    TrendLine line = (TrendLine)_item.getDecoration();

    List<TrendLine> arrData = new ArrayList<>();
    arrData.add(line);

    Selector lineSelection = container.selectAll("." + line.getId()).data(arrData,
      (_context, _data, _index, _groupIndex) -> {
        TrendLine data = (TrendLine)_data;
        return data.getId();
      });

    // The clip path is set only when the path is first created.
    lineSelection.enter().append("path").attr("class", line.getId())
    .attr("clip-path", this._bundleData.getClipPath());

    IProperties properties = this._bundleData.getProperties();

    boolean isHorizontal = "x".equals(_item.getAxis());
    IScales scales = (!isHorizontal) ? rScales : rScales.invert();
    // True only when the item's axis is not "x" and the properties are not horizontal; in that
    // case the points keep their x, y order.
    boolean vertical = !isHorizontal && !properties.isHorizontal();

    List<IPoint> coordinates = this._calculateCoordinates(line, scales, vertical);
    if (coordinates.size() < 2)
    {
      // Need at least two points to render a trend line
      container.remove();
      return;
    }

    String interpolation = line.isSmooth() ? "cardinal" : "linear";
    this._linePathGenerator.interpolate(interpolation);

    // The generator is called directly with the whole point list as its data and returns the path
    // string.
    lineSelection.attr("d", this._linePathGenerator.getValue(null, coordinates, 0, 0));

    LineHelpers.applyLineProperties(lineSelection, line, this._bundleData.getProperties());

  }

  protected List<IPoint> _calculateCoordinates(TrendLine _line,
    IScales _scales, boolean _vertical)
  {
    List<IPoint> coordinates = new ArrayList<>();

    final Scale xScale = _scales.getXScale();
    final Scale yScale = _scales.getYScale();

    if (xScale == null || yScale == null)
    {
      return coordinates;
    }

    // Any other mix of scale types falls through and returns an empty list, which makes render
    // remove the container.
    if (xScale.isCategorical() && !yScale.isCategorical())
    {
      //  get an "interpolation point" for each coordinate pair in _params.
      double xRangeBandValue = xScale.getScale().getRangeBand().getValue().doubleValue();

      List<Object> domain = xScale.getScale().domain();

      int[][] params = _line.getParams();
      for (int i = 0; i < params.length; i++)
      {
        Object xVal;

        // skip category indices outside the x domain
        if (params[i][0] < domain.size() && params[i][0] >= 0)
        {
          xVal = domain.get(params[i][0]);
          double x = xScale.getDoubleValue(xVal) + xRangeBandValue * 0.5;
          double y = yScale.getDoubleValue(params[i][1]);

          // When not vertical, x and y are swapped, so the category position becomes the vertical
          // coordinate.
          coordinates.add(new PointImpl(_vertical ? x : y, _vertical ? y : x));
        }
      }
    }

    return coordinates;
  }
}
