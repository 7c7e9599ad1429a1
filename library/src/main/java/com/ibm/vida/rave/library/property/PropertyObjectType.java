/*
 * Describes an object property made of named child property types kept in _childProperties.
 * validateValue accepts a JSON object only when every key names a known child and each value
 * passes that child's own validateValue, so the checks recurse through nested objects. initType
 * fills the default JSON object with each child's default, and copy deep-copies the children with
 * the new object as their parent.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class PropertyObjectType extends PropertyType<Object> {

  // child property types, keyed by simple id
  OMap<String, PropertyType<Object>> _childProperties = new OMap<>();

  protected PropertyObjectType(
      final String propertyId, final String qualifiedId, final PropertyType<Object> parent,
      final MessagesRegistry messages) {
    super(propertyId, qualifiedId, parent, messages);
  }

  @Override
  public String type() {
    return "object";
  }

  @Override
  public int typeId() {
    return 21;
  }

  /**
   * Returns the field itself, so callers that add children change this type directly.
   */
  public final OMap<String, PropertyType<Object>> childProperties() {
    return _childProperties;
  }

  @Override
  @SwiftMethodOverload(skipParameters = 1)
  public boolean validateValue(Object obj) {
    // The value must pass the basic type check with tag 21 before the cast below. Keys not listed
    // as children fail, while children absent from the object are not required here.
    if (!PropertyUtil.INSTANCE.validateBasicType(obj, 21)) {
      return false;
    }

    JSONObject objJson = (JSONObject) obj;
    for (Object propertyId : objJson.keySet()) {
      // iterate through the children properties and delegate the validation
      PropertyType<Object> childProperty = _childProperties.get(ObjectConverter.toString(propertyId));
      if (childProperty == null) {
        // if a key is in obj but not in _childProperties
        Library.logError(36, "Property Validator");
        return false;
      }

      Object propVal = objJson.get(propertyId);
      if (!childProperty.validateValue(propVal)) {
        return false;
      }
    }

    return true;
  }

  @Override
  protected void initType(final JSONObject propertyJSON, final PropertyProcessingInfo info) {
    super.initType(propertyJSON, info);

    if (!info.validate || !info.hasInvalidProperties) {
      buildDefaultValue();
    }
  }

  /**
   * Expects defaultValue() to already hold a JSONObject from the shared setup; each child's
   * default, even null, is written under the child's simple id and replaces any existing key.
   */
  private void buildDefaultValue() {
    JSONObject defaultInstance = (JSONObject) defaultValue();
    for (String propertyId : _childProperties.keySet()) {
      PropertyType<Object> childProperty = _childProperties.get(propertyId);
      defaultInstance.put(propertyId, childProperty.defaultValue());
    }
  }

  /**
   * Creates a deep copy of this property meta onto the specific parent.
   */
  @Override
  public PropertyMeta<Object> copy(final PropertyMeta<Object> parent) {
    final PropertyObjectType pot = new PropertyObjectType(simpleId(), id(),
        (PropertyType<Object>) parent, _messages);
    pTypeCopy(pot);

    // when deep copying an object, the type of each child property must also be copied
    pot._childProperties = new OMap<String, PropertyType<Object>>();
    // Each child is copied with pot as its parent, so the copied children point to the new object
    // rather than to this one.
    for (String key : _childProperties.keySet()) {
      pot._childProperties.put(key,
          (PropertyType<Object>) _childProperties.get(key).copy((PropertyMeta<Object>) pot));
    }
    return pot;
  }
}
