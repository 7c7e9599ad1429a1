/*
 * Defines the length property type, accepting only values that pass the basic type check with tag
 * 10, and reporting its own name and id through type() and typeId(). initType checks any default
 * against validateValue once the shared setup has run, and copy rebuilds the type under a new
 * parent using pTypeCopy.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class PropertyLengthType extends PropertyType<Object> {

  protected PropertyLengthType(
      final String propertyId, final String qualifiedId, final PropertyType<Object> parent,
      final MessagesRegistry messages) {
    super(propertyId, qualifiedId, parent, messages);
  }

  @Override
  @SwiftMethodOverload(overloads = { "String" })
  public boolean validateValue(final Object obj) {
    return PropertyUtil.INSTANCE.validateBasicType(obj, 10);
  }

  @Override
  public String type() {
    return "length";
  }

  @Override
  public int typeId() {
    return 17;
  }

  @Override
  protected void initType(final JSONObject propertyJSON, final PropertyProcessingInfo info) {
    super.initType(propertyJSON, info);

    // When earlier validation found invalid properties, the default check is skipped; otherwise a
    // bad default counts as an error only in validate mode.
    if (info.validate && info.hasInvalidProperties) {
      // NO-OP
    } else {
      if (defaultValue() != null) {
        if (info.validate && !validateValue(defaultValue())) {
          info.processError();
        }
      }
    }
  }

  @Override
  public PropertyMeta<Object> copy(final PropertyMeta<Object> parent) {
    final PropertyLengthType pft = new PropertyLengthType(simpleId(), id(),
        (PropertyType<Object>) parent, _messages);
    pTypeCopy(pft);
    return pft;
  }
}
