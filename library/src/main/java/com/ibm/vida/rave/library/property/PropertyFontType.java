/*
 * Defines the font property type: validateValue accepts a value only if it passes the basic type
 * check with tag 10, and type() and typeId() report its registered name and id. After the shared
 * setup in initType, any default is checked against the same rule, and copy makes a new instance
 * for the given parent before pTypeCopy copies the shared state.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class PropertyFontType extends PropertyType<Object> {

  protected PropertyFontType(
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
    return "font";
  }

  @Override
  public int typeId() {
    return 14;
  }

  @Override
  protected void initType(final JSONObject propertyJSON, final PropertyProcessingInfo info) {
    super.initType(propertyJSON, info);

    // A failing default counts as an error only in validate mode, and only when no invalid
    // properties were found earlier.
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
    final PropertyFontType pft = new PropertyFontType(simpleId(), id(),
        (PropertyType<Object>) parent, _messages);
    pTypeCopy(pft);
    return pft;
  }
}
