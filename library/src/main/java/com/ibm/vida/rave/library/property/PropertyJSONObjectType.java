/*
 * Describes a property whose value must be a JSON object, as judged by
 * PropertyNativeUtils.isJSONObject, with no check on the object's keys or contents. In validate
 * mode initType checks any default against that rule, and copy builds a fresh instance under the
 * given parent.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;
import com.ibm.vida.rave.library.internal.nativeImpl.PropertyNativeUtils;

public class PropertyJSONObjectType extends PropertyType<Object> {

  protected PropertyJSONObjectType(
      final String propertyId, final String qualifiedId, final PropertyType parent,
      final MessagesRegistry messages) {
    super(propertyId, qualifiedId, parent, messages);
  }

  @Override
  @SwiftMethodOverload(skipParameters = 1)
  public boolean validateValue(final Object obj) {
    if (!PropertyNativeUtils.isJSONObject(obj)) {
      Library.logError(31, "PropertyJSONObjectType validateValue");
      return false;
    }
    return true;
  }

  @Override
  public String type() {
    return "jsonobject";
  }

  @Override
  public int typeId() {
    return 22;
  }

  @Override
  protected void initType(final JSONObject propertyJSON, final PropertyProcessingInfo info) {
    super.initType(propertyJSON, info);

    // Unlike the sibling types, this check ignores hasInvalidProperties, so it runs whenever
    // validation is on and a default exists.
    if (defaultValue() != null) {
      if (info.validate) {
        if (!validateValue(defaultValue())) {
          info.processError();
        }
      }
    }
  }

  @Override
  public PropertyMeta<Object> copy(final PropertyMeta<Object> parent) {
    final PropertyJSONObjectType pjt = new PropertyJSONObjectType(simpleId(), id(),
        (PropertyType<Object>) parent, _messages);
    pTypeCopy(pjt);
    return pjt;
  }
}
