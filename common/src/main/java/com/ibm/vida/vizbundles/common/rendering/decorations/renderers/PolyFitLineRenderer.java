/*
 * Draws a polynomial-fit line decoration as one or more SVG paths inside a group element keyed by
 * the decoration id. render chooses the scales and asks _calculateCoordinates for lists of pixel
 * points. Each list becomes one "segment" path drawn with basis interpolation by the line path
 * generator shared across renders. _calculateCoordinates samples the polynomial across the x
 * domain about every 25 px of x range. It splits the curve wherever it leaves the y domain, so
 * every segment holds only in-range points. If it returns no points, render removes the whole
 * container.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.LinePathGenerator;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.IScales;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.common.PointImpl;
import com.ibm.vida.vizbundles.extensions.decorations.lines.PolyFitLine;

import java.util.ArrayList;
import java.util.List;

public class PolyFitLineRenderer implements IRenderer<LineData>
{

  private final LinePathGenerator _linePathGenerator = Rave.svg.line.create();
  private final IPolyLineData _bundleData;
  /**
   * Target pixel spacing between sampled points along the x range.
   */
  private static final int INTERPOLATION_PX = 25;

  public PolyFitLineRenderer(IPolyLineData _bundleData)
  {
    // The generator reads pixel coordinates directly from the IPoint values built by
    // _calculateCoordinates.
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
    final IPolyLineData bundleData = _bundleData;
    IScales rScales = bundleData.getScales();
    PolyFitLine line = (PolyFitLine)_item.getDecoration();

    List<PolyFitLine> arrData = new ArrayList<>();
    arrData.add(line);

    // Keying the join by decoration id keeps one group per line across renders.
    Selector lineSelection = container.selectAll("." + line.getId()).data(arrData,
      (_context, _data, _index, _groupIndex) -> {
        PolyFitLine data = (PolyFitLine)_data;
        return data.getId();
      });

    boolean isHorizontal = _item.getAxis().contentEquals("x");
    // When the item's axis is "x" the inverted scales are used; otherwise the bundle's scales are
    // used as given.
    IScales scales = (!isHorizontal) ? rScales : rScales.invert();

    List<List<IPoint>> coordinates = this._calculateCoordinates(line, scales);
    if (coordinates.isEmpty())
    {
      // This removes the container element itself, not only this line's group.
      container.remove();
      return;
    }

    lineSelection.enter().append("g").attr("class", line.getId());

    LinePathGenerator lpg = this._linePathGenerator;
    lpg.interpolate("basis");

    final Selector segmentSelection = lineSelection.selectAll(".segment").data(coordinates);
    segmentSelection.enter().append("path").attr("class", "segment");

    // The callback runs once per segment, and each run applies the line properties to the whole
    // segment selection.
    segmentSelection.attr("d", (ValueFunction)lpg).each(new CallbackFunction<SceneNode>()
    {
      @Override
      public void run(SceneNode _context, Object _data, int _index, int _groupIndex)
      {

        LineHelpers.applyLineProperties(segmentSelection, line, bundleData.getProperties());
      }
    });

    segmentSelection.exit().remove();
  }

  protected List<List<IPoint>> _calculateCoordinates(PolyFitLine _line, IScales _scales)
  {
    List<List<IPoint>> coordinates = new ArrayList<>();

    double[] params = _line.getParams();

    final Scale xScale = _scales.getXScale();
    final Scale yScale = _scales.getYScale();

    // An empty result makes render remove the container, so missing or categorical scales hide the
    // line.
    if (_scales.getXScale() == null || _scales.getYScale() == null)
    {
      return coordinates;
    }

    if (xScale.isCategorical() || yScale.isCategorical())
    {
      // do not render when axis are categorical

      return coordinates;
    }

    final List<Object> xDomain = xScale.getScale().domain();
    final List<Object> yDomain = yScale.getScale().domain();

    // TODO refactor this out to a helper class
    Object obj = xScale.getScale().range().get(0);
    double rangeMin = ObjectConverter.toDouble(obj);
    obj = xScale.getScale().range().get(1);
    double rangeMax = ObjectConverter.toDouble(obj);
    // Width of the x range in pixels: a range of 0 to 600 gives 600, so steps is ceil(600 / 25) =
    // 24 and the loop takes 25 samples, both ends included.
    double rangePx = Math.abs(rangeMax - rangeMin);

    // Number of segments need to approximate the line.
    int steps = (int)Math.ceil(rangePx / INTERPOLATION_PX);

    // The first domain entry is taken as the minimum and the last as the maximum, for y here and
    // for x below.
    obj = yDomain.get(yDomain.size() - 1);
    double yMax = ObjectConverter.toDouble(obj);
    obj = yDomain.get(0);
    double yMin = ObjectConverter.toDouble(obj);

    obj = xDomain.get(xDomain.size() - 1);
    double xMax = ObjectConverter.toDouble(obj);
    obj = xDomain.get(0);
    double xMin = ObjectConverter.toDouble(obj);

    // The data span
    double span = xMax - xMin;

    // Step size in data units: a domain of 0 to 120 split into 24 steps gives 5.
    double step = span / steps;

    boolean newSegment = true;
    List<IPoint> currentSegment = null;

    // Iterate over domain and generate points
    for (int i = 0; i <= steps; i++)
    {
      obj = xDomain.get(0);
      double xValue = ObjectConverter.toDouble(obj) + i * step;
      double yValue = 0;

      // calculate with current parameteres
      for (int j = 0; j < params.length; j++)
      {
        // Evaluates the sum of params[j] * (x - center)^j; with params {1, 2}, center 0 and x 3
        // this gives 1 + 2*3 = 7.
        yValue += params[j] * Math.pow(xValue - _line.getCenter(), j);
      }

      // A point outside the y domain ends the current segment, and the next point inside the
      // domain starts a new list.
      if (yValue > yMax || yValue < yMin)
      {
        newSegment = true;
      }
      else
      {
        if (newSegment)
        {
          currentSegment = new ArrayList<>();
          coordinates.add(currentSegment);
          newSegment = false;
        }

        // Values are converted to pixels only after the range check, which is done in data units.
        double x = xScale.getDoubleValue(xValue);
        double y = yScale.getDoubleValue(yValue);

        currentSegment.add(new PointImpl(x, y));
      }
    }

    return coordinates;
  }
}
