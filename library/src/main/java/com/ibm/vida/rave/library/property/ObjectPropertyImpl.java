package com.ibm.vida.rave.library.property;

import com.ibm.vida.rave.core.internal.collections.OMap;

/**
 * A property of type object: its value is a JSON object holding the values of its child properties.
 */
public class ObjectPropertyImpl extends PropertyImpl {

  /**
   * Filled by PropertySet as children are added; the same instances also sit in its flattened map
   * under their full ids.
   */
  private final OMap<String, PropertyImpl> _childProperties = new OMap<String, PropertyImpl>();

  protected ObjectPropertyImpl(final PropertyObjectType propertyType, final PropertyImpl parent) {
    super(propertyType, parent);
  }

  /**
   * @return the child properties, keyed by simple id
   */
  public final OMap<String, PropertyImpl> childProperties() {
    return _childProperties;
  }
}
