/*
 * Validates array property values and reports an invalid default while the property is
 * initialised. validateValue first runs PropertyUtil's basic check with the same id that typeId
 * returns, then checks each item against _items when that field is set. initType checks a non-null
 * default only after the parent's processing. copy rebuilds the type under a new parent and copies
 * the items type beneath it.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

/**
 * A JSON array whose items all conform to the "items" property entry.
 */
public class PropertyArrayType extends PropertyType<Object> {

  // type of the items, set by the PropertyProcessor
  PropertyType _items;

  protected PropertyArrayType(
      final String propertyId, final String qualifiedId, final PropertyType<Object> parent,
      final MessagesRegistry messages) {
    super(propertyId, qualifiedId, parent, messages);
  }

  @Override
  @SwiftMethodOverload(skipParameters = 1)
  public boolean validateValue(final Object obj) {
    // The items are cast and iterated only after this basic check passes.
    if (!PropertyUtil.INSTANCE.validateBasicType(obj, 20)) {
      return false;
    }
    // With no items type, any value that passes the basic check is accepted; the first item that
    // fails stops the loop.
    if (_items != null) {
      for (Object item : (JSONArray) obj) {
        if (!_items.validateValue(item)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public String type() {
    return "array";
  }

  @Override
  public int typeId() {
    return 20;
  }

  @Override
  protected void initType(final JSONObject propertyJSON, final PropertyProcessingInfo info) {
    super.initType(propertyJSON, info);

    // Skipped when validation is off or a property is already invalid; a null default is never
    // checked.
    if (info.validate && !info.hasInvalidProperties && defaultValue() != null
        && !validateValue(defaultValue())) {
      info.processError();
    }
  }

  @Override
  public PropertyMeta<Object> copy(final PropertyMeta<Object> parent) {
    final PropertyArrayType pat = new PropertyArrayType(simpleId(), id(),
        (PropertyType<Object>) parent, _messages);
    pTypeCopy(pat);
    if (_items != null) {
      // The items copy is parented to the new array type, pat, not to this instance.
      pat._items = (PropertyType) _items.copy((PropertyMeta<Object>) pat);
    }
    return pat;
  }
}
