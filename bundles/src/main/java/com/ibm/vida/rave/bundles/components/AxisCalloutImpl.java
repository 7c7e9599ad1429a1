/*
 * Draws callouts for one chosen datum: a line from the datum's projected point to an axis base,
 * plus a labelled plaque whose arrow points back toward the plot. execute reads the x and y values
 * through the accessors and maps them with the coordinate scales, or falls back to fixed
 * positions. It binds one entry per visible axis to ".callout" groups. New groups are built at the
 * point with near-zero opacity, and removed groups fade out. Every bound group then transitions
 * its line end to the configured base and sizes its plaque to the measured label text. The setters
 * only store fields that execute reads, so they must be called before execute to take effect.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.LinePathGenerator;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

public final class AxisCalloutImpl extends BundleComponentImpl<AxisCalloutImpl>
{
  public static AxisCalloutImpl create()
  {
    return new AxisCalloutImpl();
  }
  
  /**
   * Datum whose values are shown; while it is null no callouts are bound and the fixed positions
   * _xPos and _yPos give the point.
   */
  private Object _datum;
  
  /**
   * Scales that map x and y values to pixels; x(Double) and y(Double) clear them so the fixed
   * position is used instead.
   */
  private CoordinateScaleImpl _x;
  private CoordinateScaleImpl _y;
  private SingleValueFunction<Object, Object> _xAccessor;
  private SingleValueFunction<Object, Object> _yAccessor;
  
  /**
   * Whether a callout is drawn for each axis; a hidden axis still supplies its mapped coordinate
   * to the other callout's line.
   */
  private boolean _xVisible;
  private boolean _yVisible;
  /**
   * Fallback pixel coordinates, used when no scale is set or the accessor yields null.
   */
  private Double _xPos;
  private Double _yPos;
  
  /**
   * Label side per callout; xSide accepts only "top" or "bottom" and ySide only "left" or "right",
   * so the x callout runs vertically and the y callout horizontally.
   */
  private String _xSide;
  private String _ySide;

  /**
   * Pixel positions of the axis bases that lines end on and labels are translated to, set by
   * baseHorizontal and baseVertical.
   */
  private double _xLeft;
  private double _xRight;
  private double _yBottom;
  private double _yTop;
  
  /**
   * Two-decimal number format, used when calloutFormat has not supplied one.
   */
  public static final ValueFunction<Object, String> _defaultFormatter = Rave.format.create(".2f");
  private ValueFunction<Object, String> _calloutFormatter;
  
  /**
   * Inserted into "url(...)" as the clip-path of every callout line.
   */
  private String _clipId;

  @Override
  public String type()
  {
    return "AxisCalloutComponent";
  }
  
  @Override
  protected void execute(Selector selector)
  {
    // Captured so the anonymous callbacks below can read this component's fields.
    final AxisCalloutImpl self = this;

    final Number x;
    final Number y;
    
    // Holds one map with "value" and "side" per visible axis, so zero, one or two callouts are
    // bound, x first.
    ArrayEx<OMap<String, Object>> calloutData = new ArrayEx<OMap<String, Object>>();
    
    // Accessors run only when a datum is set; the default accessors read the "x" and "y" keys of
    // an OMap datum.
    final Object xVal = _datum != null ? _xAccessor.getValue(_datum) : null;
    final Object yVal = _datum != null ? _yAccessor.getValue(_datum): null;
    
    if (_x != null && xVal != null) 
    {
      if (_xVisible)
      {
        OMap<String, Object> xDatum = new OMap<String, Object>();
        xDatum.put("value", xVal);
        xDatum.put("side", _xSide);
        calloutData.add(xDatum);
      }
      // The scale turns the value into the centre pixel that the callout line starts from.
      x = _x.center(xVal);
    } 
    else 
    {
      // May be null if x(Double) was given null; labelTransform then treats the coordinate as 0.
      x = _xPos;
    }
    
    if (_y != null && yVal != null) 
    {
      if (_yVisible)
      {
        OMap<String, Object> yDatum = new OMap<String, Object>();
        yDatum.put("value", yVal);
        yDatum.put("side", _ySide);
        calloutData.add(yDatum);
      }
      y = _y.center(yVal);
    } 
    else 
    {
      y = _yPos;
    }
    
    Selector callouts = selector.selectAll(CALLOUT_SELECTOR).data(calloutData.toArray());
    // New groups start almost transparent so the update transition fades them in; exiting groups
    // fade to the same opacity and are removed when their transition ends.
    Selector calloutsEnter = callouts.enter().append("g").classed(CALLOUT, true).style("opacity", 0.000001);
    Rave.transition(callouts.exit()).style("opacity", 0.000001).remove();
    
    // Builds each new group once: a line and a label group holding a plaque path and text, placed
    // for its side so the update transition starts from there.
    calloutsEnter.each(new CallbackFunction<SceneNode>(){

      @Override
      public void run(SceneNode context, Object data, int index, int groupIndex)
      {
        String side = ObjectConverter.toString(((OMap<String, Object>)data).get("side"));
        final Selector calloutEnter = Rave.select(context);

        calloutEnter.append("line");
        calloutEnter.append("g").classed(CALLOUT_LABEL, true);

        final Selector lineEnter = calloutEnter.select("line");
        final Selector labelEnter = calloutEnter.select(CALLOUT_LABEL_SELECTOR);
        labelEnter.append("path");
        labelEnter.append("text");
        final Selector textEnter = labelEnter.select("text");

        // Zero-length line at the point; the update pass below animates its far end out to the
        // axis base.
        lineEnter.attr("x1", x).attr("y1", y).attr("x2", x).attr("y2", y);
        labelEnter.attr("transform", self.labelTransform(side, x, y));
        textProperties(textEnter, side);
      }});
    
    callouts.each(new CallbackFunction<SceneNode>(){

      @Override
      public void run(SceneNode context, Object data, int index, int groupIndex)
      {
        String side = ObjectConverter.toString(((OMap<String, Object>)data).get("side"));
        // Left and right sides belong to the y callout, which draws a horizontal line and shows
        // the y value; top and bottom belong to the x callout.
        boolean orientY = "left".equals(side) || "right".equals(side);
        
        Selector callout = Rave.select(context);
        Selection<?> calloutUpdate = Rave.transition(callout).style("opacity", 1);
        Selector line = callout.select("line");
        Selector path = callout.select(CALLOUT_LABEL_SELECTOR).select("path");
        Selection<?> lineUpdate = calloutUpdate.select("line");
        Selection<?> labelUpdate = calloutUpdate.select(CALLOUT_LABEL_SELECTOR);
        
        line.attr("clip-path", "url(" + self._clipId + ")");
        // Example: point (120, 80), side "left", _xLeft 0 gives a line to (0, 80); side "bottom",
        // _yBottom 300 gives a line to (120, 300).
        lineUpdate.attr("x1", x)
          .attr("y1", y)
          .attr("x2", orientY ? Double.valueOf("left".equals(side) ? self._xLeft : self._xRight) : x)
          .attr("y2", orientY ? y : Double.valueOf("bottom".equals(side) ? self._yBottom : self._yTop));
        
        labelUpdate.attr("transform", self.labelTransform(side, x, y));
        
        // Set the label text with the font checker applied, then size the plaque to its bounds
        FontChecker fontChecker = (FontChecker)Rave.capabilities.extension("fontchecker");
        // The text is set before the font checker runs and before it is measured, so the plaque
        // below fits the final rendered text.
        Selector labelText = callout.select(CALLOUT_LABEL_SELECTOR).select("text")
            .text(self.valueToString(self.valueToString(orientY ? yVal : xVal, false), false))
            .call(fontChecker);
        
        // The plaque outline is built around the text's bounding box and drawn by pGen, which
        // reads each point as [x, y].
        path.datum(buildPlaquePath(Rave.util.getBBox(labelText.node()), side)).attr("d", pGen);
      }});
  }
  
  /**
   * Example: side "bottom", x 120, _yBottom 300 gives "translate(120.0,300.0)"; an unrecognised
   * side gives "translate(0.0,0.0)".
   */
  private String labelTransform(String side, Number x, Number y)
  {
    double tx = 0;
    double ty = 0;

    if ("left".equals(side))
    {
      tx = _xLeft;
      ty = y == null ? 0 : y.doubleValue();
    }
    else if ("right".equals(side))
    {
      tx = _xRight;
      ty = y == null ? 0 : y.doubleValue();
    }
    else if ("bottom".equals(side))
    {
      tx = x == null ? 0 : x.doubleValue();
      ty = _yBottom;
    }
    else if ("top".equals(side))
    {
      tx = x == null ? 0 : x.doubleValue();
      ty = _yTop;
    }
    
    return "translate(" + tx + "," + ty + ")";
  }
  
  /**
   * Left labels end 7px left of the anchor and right labels start 7px right of it; bottom and top
   * labels are centred 15px below or above, and dy 0.3em centres the text vertically.
   */
  private static void textProperties(Selector text, String side)
  {
    String dx = null;
    String y = null;
    String textAnchor = "middle";

    if ("left".equals(side))
    {
      dx = "-7px";
      textAnchor = "end";
    }
    else if ("right".equals(side))
    {
      dx = "7px";
      textAnchor = "start";
    }
    else if ("bottom".equals(side))
    {
      y = "15px";
    }
    else if ("top".equals(side))
    {
      y = "-15px";
    }
    
    text.attr("dx", dx).attr("dy", "0.3em").attr("y", y).attr("text-anchor", textAnchor);
  }
  
  /**
   * ArrayEx values are joined with commas and their elements converted by ObjectConverter, since
   * inArray is true; only a top-level Number is formatted, e.g. 3.14159 gives "3.14" with the
   * default format.
   */
  private String valueToString(Object v, boolean inArray)
  {
    if (v instanceof ArrayEx)
    {
      ArrayEx<Object> array = (ArrayEx<Object>)v;
      int size = array.size();
      
      String result = "";
      
      for(int i = 0; i < size; i++)
      {
        result += valueToString(array.get(i), true);
        
        if (i < size - 1)
        {
          result += ",";
        }
      }

      return result;
      
    }
    else if (!inArray && v instanceof Number)
    {
      return _calloutFormatter == null 
        ? _defaultFormatter.getValue(null, v, 0, 0)
        : _calloutFormatter.getValue(null, v, 0, 0);
    }
    
    return ObjectConverter.toString(v);
  }
  
  @SwiftMethodOverload(skipParameters = 1)
  public AxisCalloutImpl datum(final Object datum)
  {
    _datum = datum;
    return this;
  }
  
  public AxisCalloutImpl x(CoordinateScaleImpl scale)
  {
    _x = scale;
    return this;
  }
  
  /**
   * Setting a fixed position drops any scale, so execute uses the position for this axis.
   */
  public AxisCalloutImpl x(Double position)
  {
    _x = null;
    _xPos = position;
    return this;
  }
  
  public AxisCalloutImpl y(CoordinateScaleImpl scale)
  {
    _y = scale;
    return this;
  }
  
  public AxisCalloutImpl y(Double position)
  {
    _y = null;
    _yPos = position;
    return this;
  }
  
  public AxisCalloutImpl xAccessor(SingleValueFunction accessor)
  {
    _xAccessor = accessor;
    return this;
  }
  
  public AxisCalloutImpl yAccessor(SingleValueFunction accessor)
  {
    _yAccessor = accessor;
    return this;
  }
  
  @SwiftMethodOverload(overloads = "Bool")
  public AxisCalloutImpl xVisible(Object visible)
  {
    _xVisible = ObjectConverter.toBoolean(visible);
    return this;
  }
  
  @SwiftMethodOverload(overloads = "Bool")
  public AxisCalloutImpl yVisible(Object visible)
  {
    _yVisible = ObjectConverter.toBoolean(visible);
    return this;
  }
  
  /**
   * Values other than "top" or "bottom" are ignored and the previous side is kept.
   */
  public AxisCalloutImpl xSide(String xSide)
  {
    if ("top".equals(xSide) || "bottom".equals(xSide))
    {
      _xSide = xSide;
    }
    return this;
  }
  
  public AxisCalloutImpl ySide(String ySide)
  {
    if ("left".equals(ySide) || "right".equals(ySide))
    {
      _ySide = ySide;
    }
    return this;
  }
  
  /**
   * The y callout's line and label end at whichever of these matches its side.
   */
  public AxisCalloutImpl baseHorizontal(double left, double right)
  {
    _xLeft = left;
    _xRight = right;
    return this;
  }
  
  public AxisCalloutImpl baseVertical(double top, double bottom)
  {
    _yTop = top;
    _yBottom = bottom;
    return this;
  }
  
  public AxisCalloutImpl calloutFormat(ValueFunction<Object, String> format)
  {
    _calloutFormatter = format;
    return this;
  }
  
  public AxisCalloutImpl clip(String selectorQuery)
  {
    _clipId = selectorQuery;
    return this;
  }

  /**
   * Defaults: both callouts visible, x label at bottom, y label at left, all positions and bases
   * 0, accessors reading "x" and "y".
   */
  private AxisCalloutImpl()
  {
    _datum = null;

    _x = null;
    _y = null;
    _xAccessor = X_ACCESSOR;
    _yAccessor = Y_ACCESSOR;
    
    _xVisible = true;
    _yVisible = true;
    _xPos = 0D;
    _yPos = 0D;

    _xSide = "bottom";
    _ySide = "left";
    
    _xLeft = 0D;
    _xRight = 0D;
    _yBottom = 0D;
    _yTop = 0D;
    
    _calloutFormatter = null;
    
    _clipId = null;
  }
  
  /**
   * Traces a closed outline clockwise from the top-left, PAD outside the text, inserting an
   * ARROW_SIZE triangle on the edge facing away from the side. Example: bounds x 10, y -8, width
   * 30, side "bottom" gives x0 2, xc 25, y0 -16, and arrow points (20,-16), (25,-21), (30,-16).
   */
  private static ArrayEx<ArrayEx<Double>> buildPlaquePath(RaveRect textBounds, String side)
  {
    ArrayEx<ArrayEx<Double>> points = new ArrayEx<ArrayEx<Double>>();
    
    double x0 = textBounds.x - PAD;
    double xc = textBounds.x + (textBounds.width / 2);
    double x1 = textBounds.x + textBounds.width + PAD;
    
    double y0 = textBounds.y - PAD;
    double yc = textBounds.y + (textBounds.height / 2);
    double y1 = textBounds.y + textBounds.height + PAD;
    
    points.push(new ArrayEx<Double>(x0, y0));
    
    if ("bottom".equals(side))
    {
      points.push(new ArrayEx<Double>(xc - ARROW_SIZE, y0));
      points.push(new ArrayEx<Double>(xc, y0 - ARROW_SIZE));
      points.push(new ArrayEx<Double>(xc + ARROW_SIZE, y0));
    }
    
    points.push(new ArrayEx<Double>(x1, y0));
    
    if ("left".equals(side))
    {
      points.push(new ArrayEx<Double>(x1, yc - ARROW_SIZE));
      points.push(new ArrayEx<Double>(x1 + ARROW_SIZE, yc));
      points.push(new ArrayEx<Double>(x1, yc + ARROW_SIZE));
    }
    
    points.push(new ArrayEx<Double>(x1, y1));
    
    if ("top".equals(side))
    {
      points.push(new ArrayEx<Double>(xc + ARROW_SIZE, y1));
      points.push(new ArrayEx<Double>(xc, y1 + ARROW_SIZE));
      points.push(new ArrayEx<Double>(xc - ARROW_SIZE, y1));
    }
    
    points.push(new ArrayEx<Double>(x0, y1));
    
    if ("right".equals(side))
    {
      points.push(new ArrayEx<Double>(x0, yc + ARROW_SIZE));
      points.push(new ArrayEx<Double>(x0 - ARROW_SIZE, yc));
      points.push(new ArrayEx<Double>(x0, yc - ARROW_SIZE));
    }
      
    // Repeats the first point to close the outline.
    points.push(new ArrayEx<Double>(x0, y0));
    
    return points;
  }
  
  /**
   * Casts the datum to OMap, so any other datum type needs its own accessor set through xAccessor
   * or yAccessor.
   */
  private static final SingleValueFunction<Object, Object> X_ACCESSOR = new SingleValueFunction<Object, Object>(){
    @Override
    public Object getValue(Object datum)
    {
      return ((OMap<String, Object>)datum).get("x");
    }
  };
  
  private static final SingleValueFunction<Object, Object> Y_ACCESSOR = new SingleValueFunction<Object, Object>(){
    @Override
    public Object getValue(Object datum)
    {
      return ((OMap<String, Object>)datum).get("y");
    }
  };

  private static final String CALLOUT = "callout";
  private static final String CALLOUT_SELECTOR = "." + CALLOUT;
  private static final String CALLOUT_LABEL = "label";
  private static final String CALLOUT_LABEL_SELECTOR = "." + CALLOUT_LABEL;
  /**
   * Plaque padding and arrow half-width, in pixels.
   */
  private static final double PAD = 8;
  private static final double ARROW_SIZE = 5;

  /**
   * Line generator that takes element 0 of each point pair from buildPlaquePath as x and element 1
   * as y.
   */
  private static final LinePathGenerator pGen = Rave.svg.line.create()
      .x(new ValueFunction<Object, Object>(){
        @Override
        public Object getValue(Object context, Object data, int index, int groupIndex)
        {
          return ((ArrayEx<Object>)data).get(0);
        }
      })
      .y(new ValueFunction<Object, Object>(){
        @Override
        public Object getValue(Object context, Object data, int index, int groupIndex)
        {
          return ((ArrayEx<Object>)data).get(1);
        }
      });
}
