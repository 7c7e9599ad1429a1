package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;

/**
 * An example of the elements in the defs section. Contains filters and
 * other elements that can be used by multiple other elements in the svg
 * (hence the name defs).
 */
public class FilterComponentImpl extends BundleComponentImpl<ClipPathComponentImpl> {

  private final String _id;
  private double offset_x;
  private double offset_y;
  private double blur_radius;
  private RGB color;

  /**
   * Constructor
   *
   * @param id
   *          - a unique ID we can use to name this filter placemark
   */
  public FilterComponentImpl(String id) {
    _id = id;
  }

  /**
   * Set the dropshadow effect properties
   *
   * @param x
   *          horizontal offset (in pixels)
   * @param y
   *          vertical offset (in pixels)
   * @param blur_radius
   *          blur radius in pixels
   * @param color
   *          the color of the dropshadow
   */
  public void setDropshadow(String x, String y, String blur_radius, RGB color) {
    offset_x = getValue(x);
    offset_y = getValue(y);
    this.blur_radius = getValue(blur_radius);
    this.color = color;
  }

  /**
   * Removes the final "px" from the string format
   */
  private double getValue(String v) {
    if (v == null)
      return 0;
    return ObjectConverter.toDouble(v.substring(0, v.length() - 2));
  }

  @Override
  protected void execute(Selector root) {
    // Binding a single datum means enter() builds the filter only when no element with this id
    // exists. Later runs skip to the attribute updates below.
    Selector filterG = root.selectAll("#" + _id).data(new Object[] { 0 });
    // The 500% region leaves room so the offset, blurred shadow is not clipped.
    Selector dropshadow = filterG.enter().append("filter").attr("id", _id).attr("height", "500%").attr("width", "500%");
    dropshadow.append("feGaussianBlur").attr("in", "SourceAlpha");
    dropshadow.append("feOffset").attr("result", "offsetBlur");
    dropshadow.append("feFlood");
    // Keeps the flood colour only where the offset blur has alpha, which gives a coloured shadow.
    dropshadow.append("feComposite").attr("in2", "offsetBlur").attr("operator", "in");
    Selector feMerge = dropshadow.append("feMerge");
    // Merge order matters: the shadow node comes first, so the source graphic is drawn on top of
    // it.
    feMerge.append("feMergeNode");
    feMerge.append("feMergeNode").attr("in", "SourceGraphic");

    // Now update the filter effect attributes
    filterG.select("feGaussianBlur").attr("stdDeviation", blur_radius);
    filterG.select("feOffset").attr("dx", offset_x).attr("dy", offset_y);
    // Without a colour the shadow falls back to black.
    filterG.select("feFlood").attr("flood-color", color == null ? "black" : (Object) color);
  }

  @Override
  public String type() {
    return "FilterComponent";
  }

  public String getId() {
    return _id;
  }
}
