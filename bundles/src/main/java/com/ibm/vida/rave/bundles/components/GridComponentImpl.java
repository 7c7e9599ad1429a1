package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.GridComponent;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.ext.axis.GridComponentUtil;
import com.ibm.vida.rave.ext.axis.RaveAxis;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

import java.util.List;

/**
 * A component that can have rendered gridlines and also a hidden component
 */
public class GridComponentImpl extends BundleComponentImpl<GridComponentImpl> implements GridComponent {

  // The utility used to generate the gridlines
  private GridComponentUtil _gridComponentUtil = null;
  /**
   * This is null until setRole is called. It is kept only here and never passed to the grid
   * utility.
   */
  private String _role = null;

  /**
   * Construct an instance
   */
  public GridComponentImpl() {
    // Every setter and getter below forwards to one utility created here per instance. That
    // utility holds all grid state except the role.
    super();
    // axis extension has to be enabled when using GridComponent
    _gridComponentUtil = ((RaveAxis)Rave.capabilities.extension("axis")).gridComponentUtil();
  }


  @Override
  public String type() {
    return "GridComponent";
  }

  /**
   * Return the role of this GridComponent
   *
   * @return role
   */
  public String role() {
    return _role;
  }

  @Override
  protected void execute(Selector selector) {
    // preExecute must run before the utility draws into the selection.
    preExecute();
    selector.call((RunFunction)_gridComponentUtil);
  }

  // ------------------------------------//
  //      *Axis* delegation methods
  // ------------------------------------//
  public GridComponentImpl scale(CoordinateScaleImpl scale) {
    // A null scale is passed on as null rather than unwrapped.
    _gridComponentUtil.scale(scale != null ? scale.scale() : null);
    return this;
  }

  public GridComponentImpl ticks(Object[] objTicks) {
    _gridComponentUtil.ticks(objTicks);
    return this;
  }

  public GridComponentImpl tickValues(List<Object> objTicks) {
    _gridComponentUtil.tickValues(objTicks);
    return this;
  }

  /**
   * Set a role for this GridComponent
   *
   * @param tag
   * @return GridComponentImpl
   */
  public GridComponentImpl setRole(String tag) {
    this._role = tag;
    return this;
  }

  /**
   * Use values "top", "right", "bottom", or "left" to set the relative angle
   * and position of the gridlines' thick axis line.
   *
   */
  public GridComponentImpl orient(String value) {
    // The value goes to the utility unchecked, and orient() reads it back from there.
    _gridComponentUtil.orient(value);
    return this;
  }

  /**
   * This determines the boundary for radial gridlines (it is ignored for other
   * types). If there are no radial gridlines, it is ignored.
   *
   */
  public GridComponentImpl bounds(RectStruct grid_bounds) {
    _gridComponentUtil.bounds(grid_bounds);
    return this;
  }

  /**
   * @see com.ibm.vida.rave.bundles.component.GridComponent
   */
  public GridComponent displayGridlines(boolean displayGridlines) {
    _gridComponentUtil.displayGridlines(displayGridlines);
    return this;
  }

  /**
   * @see com.ibm.vida.rave.bundles.component.GridComponent
   */
  public GridComponent gridlineStyle(String gridlineColor, String dashArray) {
    // This has the same effect as calling gridlineColor and then dashArray.
    _gridComponentUtil.gridlineColor(gridlineColor);
    _gridComponentUtil.dashArray(dashArray);
    return this;
  }
  
  /**
   * @see com.ibm.vida.rave.bundles.component.GridComponent
   */
  public GridComponent gridlineColor(String gridlineColor) {
    _gridComponentUtil.gridlineColor(gridlineColor);
    return this;
  }

  /**
   * @see com.ibm.vida.rave.bundles.component.GridComponent
   */
  public GridComponent dashArray(String dashArray) {
    _gridComponentUtil.dashArray(dashArray);
    return this;
  }
  
  /**
   * Returns the orientation this axis is using
   * @return String
   */
  public String orient() {
    return _gridComponentUtil.orient();
  }
  
  /**
   * @see com.ibm.vida.rave.bundles.component.GridComponent
   */
  public boolean displayGridlines() {
    // Getters read from the utility, so they always reflect the last value set through the
    // delegating setters.
    return _gridComponentUtil.displayGridlines();
  }
  
  /**
   * @see com.ibm.vida.rave.bundles.component.GridComponent
   */
  public String gridlineColor() {
    return _gridComponentUtil.gridlineColor();
  }

  /**
   * @see com.ibm.vida.rave.bundles.component.GridComponent
   */
  public String dashArray() {
    return _gridComponentUtil.dashArray();
  }

  /**
   * @return Does this GridComponent render its own unique styles
   */
  boolean renderedShapes() {
    return _gridComponentUtil.renderedShapes();
  }

}
