/*
 * Draws network links as SVG paths bound to an array of link objects. Each link's endpoints are
 * read through four accessors and mapped to pixels through the center of the independent (x) or
 * dependent (y) coordinate scale. The fluent setters only store fields, and the path and style
 * functions read those fields when they are evaluated, so all setters must be called before
 * execute. During execute, links are joined by key, new paths enter as zero-length segments at
 * their source, exits fade and are removed, and updated paths transition to a straight or arc
 * shape chosen by link type. An optional weight accessor makes negative-weight links dashed and,
 * together with a weight scale, sizes the stroke width.
 */
package com.ibm.vida.rave.bundles.components.network;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.components.BundleComponentImpl;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

public class LinkComponentImpl extends BundleComponentImpl<LinkComponentImpl>
{
  /**
   * Keys into the path-generator map; any other link type falls back to the straight line shape.
   */
  private static final String LINK_TYPE_LINE = "line";
  private static final String LINK_TYPE_ARC = "arc";

  /**
   * Maps an absolute weight to a stroke width; it is only consulted when a weight accessor is also
   * set.
   */
  private AbstractScale<?, ?> _linkWeightScale;
  private Object[] _data                         = null;
  private ValueFunction<Object, Object> _linkKeyAccessor     = null;
  private SingleValueFunction<Object, Object> _linkX1Accessor    = null;
  private SingleValueFunction<Object, Object> _linkX2Accessor    = null;
  private SingleValueFunction<Object, Object> _linkY1Accessor    = null;
  private SingleValueFunction<Object, Object> _linkY2Accessor    = null;
  private SingleValueFunction<Object, Object> _linkWeightAccessor            = null;
  /**
   * Built once by the field initializer; its generators read the coordinate accessors and scales
   * through self at evaluation time, so accessors set later still take effect.
   */
  private final OMap<String, ValueFunction<SceneNode, Object>>    _linkPathGenerators       = buildLinkPathGenerators();
  private ValueFunction<SceneNode, Object>                          _linkStrokeDash                             = null;
  private String _linkType                       = LINK_TYPE_LINE;
  private String _linkStrokeStyle;
  private CoordinateScaleImpl _independentScale;
  private CoordinateScaleImpl _dependentScale;
  public LinkComponentImpl(String id)
  {
    final LinkComponentImpl self = this;
    // Dash rule: a negative weight gives the "3, 5" dash pattern and any other weight gives null,
    // a solid stroke; execute attaches it only when a weight accessor exists, because it
    // dereferences that accessor.
    this._linkStrokeDash = new ValueFunction<SceneNode, Object>(){
      public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
        double weight = ObjectConverter.toDouble(self._linkWeightAccessor.getValue(data));
        return (weight < 0.0) ? "3, 5" : null;
      }
    };
  }
  @Override
  protected void execute(Selector selector)
  {
    preExecute();
    // With null data, or non-empty data missing any coordinate accessor or scale, every child is
    // removed and nothing is drawn; an empty array passes, so the join below removes any existing
    // links.
    if(_data == null || (_data.length > 0 && (_linkX1Accessor == null || _linkX2Accessor == null || _linkY1Accessor == null || _linkY2Accessor == null || _dependentScale == null || _independentScale == null)))
    {
      selector.selectAll("*").remove();
      return;
    }
    // Links are matched to existing paths through the key accessor so that updates and exits
    // follow the same link across calls.
    Selector links = selector.selectAll(".element-shape.link").data( _data, _linkKeyAccessor);
    // New paths start at their source point and at zero opacity; the transition of "d" further
    // down then grows them to their full shape.
    links.enter()
        .append("path")
        .classed("element-shape", true)
        .classed("link", true)
        .attr("d", buildEnterLinkPath())
        .style("opacity", 0)
        .attr("fill", "none")
        .style("stroke", _linkStrokeStyle)
        .style("stroke-dasharray", (_linkWeightAccessor != null) ? this._linkStrokeDash : null);

    //exit
    Rave.transition((Selection) links.exit())
        .style("opacity", 0).remove();

    //merge
    links
        .style("stroke-dasharray", (_linkWeightAccessor != null) ? this._linkStrokeDash : null)
        .style("opacity", 1)
        .style("stroke", _linkStrokeStyle)
        .style("stroke-width", _linkWidth("2px"));

    // The target shape comes from the current link type via getLinkPath, and an unknown type is
    // drawn as a straight line.
    Rave.transition((Selection) links).attr("d", this.getLinkPath(_linkType));

    if(_renderCallback != null)
    {
      // The render callback receives the link selection along with the label "linkElements".
      links.call(_renderCallback, new Object[]{"linkElements"});
    }
  }


  /**
   * With both a weight accessor and a weight scale, width is the scaled absolute weight in px, and
   * a zero weight gives "0px" without consulting the scale. For example, weight -4 uses 4, and if
   * the scale returns 6.0 the width is "6.0px". Otherwise every link gets the default thickness,
   * which execute passes as "2px".
   */
  private ValueFunction<Object, Object> _linkWidth(final String _defaultThickness) 
  {
    final LinkComponentImpl self = this;
    if (_linkWeightAccessor != null && _linkWeightScale != null)
    {
      return new ValueFunction<Object, Object>() {
        public Object getValue(Object context, Object data, int index, int groupIndex) {
          double weight = Math.abs(ObjectConverter.toDouble(self._linkWeightAccessor.getValue(data)));
          if (weight == 0.0) return "0px";
          return ObjectConverter.toDouble(self._linkWeightScale.getValue(null, weight, 0, 0)) + "px";
        }
      };       
    }
    else
    {
      return new ValueFunction<Object, Object>() {
        public Object getValue(Object context, Object d, int index, int groupIndex) {
          return _defaultThickness;
        }
      };
    }
  }

  @Override
  public String type()
  {
    return null;
  }

  public LinkComponentImpl data(Object[] _links)
  {
    this._data = _links;
    return this;
  }

  public LinkComponentImpl independentScale(CoordinateScaleImpl independentScale)
  {
    this._independentScale = independentScale;
    return this;
  }

  public LinkComponentImpl dependentScale(CoordinateScaleImpl dependentScale)
  {
    this._dependentScale = dependentScale;
    return this;
  }

  /**
   * Looks up the generator for the given style name and falls back to the straight-line generator
   * when the name is not registered.
   */
  private ValueFunction<SceneNode, Object> getLinkPath(String _linkStyleName)
  {
    ValueFunction<SceneNode,Object> f = _linkPathGenerators.get(_linkStyleName);
    if (f == null)
    {
      f = _linkPathGenerators.get(LINK_TYPE_LINE);
    }

    return f;
  }
  private OMap<String, ValueFunction<SceneNode, Object>> buildLinkPathGenerators()
  {
    OMap<String, ValueFunction<SceneNode, Object>> m = new OMap<String, ValueFunction<SceneNode, Object>>();
    final LinkComponentImpl self = this;
    // Straight Link
    m.put(LINK_TYPE_LINE, new ValueFunction<SceneNode, Object>(){
        @SwiftMethodOverload(skipParameters=1)
      public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
        // x values go through the independent scale and y values through the dependent scale, each
        // taken at the center of the mapped value.
        double  x1 = ObjectConverter.toDouble(self._independentScale.center(self._linkX1Accessor.getValue(data)));
        double y1 = ObjectConverter.toDouble(self._dependentScale.center(self._linkY1Accessor.getValue (data)));
        double x2 = ObjectConverter.toDouble(self._independentScale.center(self._linkX2Accessor.getValue(data)));
        double y2 = ObjectConverter.toDouble(self._dependentScale.center(self._linkY2Accessor.getValue (data)));
        // Builds a move-then-line command, e.g. (10,20) to (40,60) gives "M10.0,20.0L40.0,60.0".
        return "M" + x1 + "," + y1 + "L" +  x2 + "," + y2;
      }});
    //Curved Link
    m.put(LINK_TYPE_ARC, new ValueFunction<SceneNode, Object>(){
        @SwiftMethodOverload(skipParameters=1)
      public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
        double  x1 = ObjectConverter.toDouble(self._independentScale.center(self._linkX1Accessor.getValue(data)));
        double y1 = ObjectConverter.toDouble(self._dependentScale.center(self._linkY1Accessor.getValue (data)));
        double x2 = ObjectConverter.toDouble(self._independentScale.center(self._linkX2Accessor.getValue(data)));
        double y2 = ObjectConverter.toDouble(self._dependentScale.center(self._linkY2Accessor.getValue (data)));
        double dx = x2 - x1;
        double dy = y2 - y1;
        // The arc radius equals the straight distance between the endpoints, with sweep flag 1;
        // e.g. (0,0) to (30,40) gives dr=50 and "M0.0,0.0A50.0,50.0 0 0,1 30.0,40.0".
        double dr = Math.sqrt(dx * dx + dy * dy);
        return "M" + x1 + "," + y1 + "A" + dr + "," + dr + " 0 0,1 " + x2 + "," + y2;
      }});
      return m;
  }
  // Entering links start as zero-length paths at their source point
  private ValueFunction<SceneNode, Object> buildEnterLinkPath()
    {
      final LinkComponentImpl self = this;
      // The shape is chosen when execute runs, and only an exact "arc" match picks the arc, which
      // matches getLinkPath's fallback. The arc entry uses an arc command with zero radii so it
      // has the same command layout as its target arc path.
      if(LINK_TYPE_ARC.equals(self._linkType))
      {
          return new ValueFunction<SceneNode, Object>(){
              public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
            double x1 = ObjectConverter.toDouble(self._independentScale.center(self._linkX1Accessor.getValue(data)));
            double y1 = ObjectConverter.toDouble(self._dependentScale.center(self._linkY1Accessor.getValue( data)));
            return "M" + x1 + "," + y1 + "A" + 0 + "," +  0  + " 0 0,1 " + x1 + "," + y1;
          }};
      }
      else
      {
          return new ValueFunction<SceneNode, Object>(){
              public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
            double x1 = ObjectConverter.toDouble(self._independentScale.center(self._linkX1Accessor.getValue(data)));
            double y1 = ObjectConverter.toDouble(self._dependentScale.center(self._linkY1Accessor.getValue(data)));
            return "M" + x1 + "," + y1 + "L" + x1 + "," + y1;
          }};
      }
    }

  /**
   * Coordinate accessors take one link datum and return the domain value handed to the matching
   * scale's center.
   */
  public LinkComponentImpl linkX1Accessor(SingleValueFunction<Object, Object>  _linkX1Accessor)
  {
    this._linkX1Accessor = _linkX1Accessor;
    return this;
  }

  public LinkComponentImpl linkX2Accessor(SingleValueFunction<Object, Object>  _linkX2Accessor)
  {
    this._linkX2Accessor = _linkX2Accessor;
    return this;
  }

  public LinkComponentImpl linkY1Accessor(SingleValueFunction<Object, Object>  _linkY1Accessor)
  {
    this._linkY1Accessor = _linkY1Accessor;
    return this;
  }

  public LinkComponentImpl linkY2Accessor(SingleValueFunction<Object, Object>  _linkY2Accessor)
  {
    this._linkY2Accessor = _linkY2Accessor;
    return this;
  }

  /**
   * Setting this enables the dash rule and, together with linkWidthScale, the weight-based stroke
   * width.
   */
  public LinkComponentImpl linkWeightAccessor(SingleValueFunction<Object, Object>    _linkWeightAccessor)
  {
    this._linkWeightAccessor = _linkWeightAccessor;
    return this;
  }

  public LinkComponentImpl key(ValueFunction<Object, Object> _linkKeyAccessor)
  {
    this._linkKeyAccessor = _linkKeyAccessor;
    return this;
  }

  /**
   * Expects "line" or "arc"; any other value renders as a straight line.
   */
  public LinkComponentImpl linkType(String _type)
  {
    this._linkType = _type;
    return this;
  }

  public LinkComponentImpl linkStyleStroke(String _linkStyle)
  {
    this._linkStrokeStyle = _linkStyle;
    return this;
  }

  /**
   * Stored as the weight scale used by _linkWidth.
   */
  public LinkComponentImpl linkWidthScale(AbstractScale<?, ?> _linkWidthScale)
  {
    this._linkWeightScale = _linkWidthScale;
    return this;
  }

}
