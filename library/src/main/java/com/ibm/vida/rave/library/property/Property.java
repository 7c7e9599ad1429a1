package com.ibm.vida.rave.library.property;

import com.ibm.vida.rave.library.framework.meta.PropertyMeta;

/**
 * A property of a bundle instance: its meta and current value.
 */
public interface Property {

  public PropertyMeta meta();

  /**
   * @return the object property holding this one, or null for a top level property
   */
  public Property parent();

  /**
   * The current value; for an object property this is a JSON object holding its children's values.
   */
  public Object value();

  /**
   * Sets the value after validating it against the meta.
   *
   * @return true if the value was accepted
   */
  public boolean value(Object value);

  /**
   * Resets the value to the default value of the meta.
   *
   * @return the value
   */
  public Object reset();
}
