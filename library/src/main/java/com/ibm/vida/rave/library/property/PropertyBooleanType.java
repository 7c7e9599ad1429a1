/*
 * Validates boolean property values with PropertyUtil's basic check, using the id that typeId also
 * returns, and reports a non-null default that fails that check while the type is initialised.
 * copy builds a new instance with the same ids and messages under the given parent, and pTypeCopy
 * copies the rest.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class PropertyBooleanType extends PropertyType<Object> {

  protected PropertyBooleanType(
      final String propertyId, final String qualifiedId, final PropertyType<Object> parent,
      final MessagesRegistry messages) {
    super(propertyId, qualifiedId, parent, messages);
  }

  @Override
  @SwiftMethodOverload(overloads = { "Bool" })
  public boolean validateValue(final Object obj) {
    return PropertyUtil.INSTANCE.validateBasicType(obj, 12);
  }

  @Override
  public String type() {
    return "boolean";
  }

  @Override
  public int typeId() {
    return 12;
  }

  @Override
  protected void initType(final JSONObject propertyJSON, final PropertyProcessingInfo info) {
    super.initType(propertyJSON, info);

    // The check is skipped when validation is off or a property is already invalid, so a bad
    // default does not add a second error.
    if (info.validate && !info.hasInvalidProperties && defaultValue() != null
        && !validateValue(defaultValue())) {
      info.processError();
    }
  }

  @Override
  public PropertyMeta<Object> copy(final PropertyMeta<Object> parent) {
    final PropertyBooleanType pbt = new PropertyBooleanType(simpleId(), id(),
        (PropertyType<Object>) parent, _messages);
    pTypeCopy(pbt);
    return pbt;
  }
}
