/*
 * Holds the live value of one property instance, linked to its type for defaults and validation
 * and to an optional parent instance. value(Object) is the checked way to set it: it refuses
 * readonly instances, validates non-null input or falls back to the default for required
 * properties. setValue then stores the canonical form and, when the parent is an object property,
 * writes that form into the parent's JSON under this property's simple id.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;

public class PropertyImpl implements Property {

  private Object _value;
  private final PropertyType _propertyType;
  @SwiftWeak(false)
  private PropertyImpl _parent;
  private boolean _readonly = false;
  private boolean _hidden = false;

  protected PropertyImpl(final PropertyType propertyType, final PropertyImpl parent) {
    this._propertyType = propertyType;
    this._parent = parent;
    // object properties hold a JSON instance that children write into
    if (propertyType.typeId() == 21) {
      this._value = new JSONObject();
    }
    else {
      this._value = propertyType.defaultValue();
    }
  }

  final boolean readonly() {
    return _readonly;
  }

  final void setReadonly() {
    _readonly = true;
  }

  public final boolean hidden() {
    return _hidden;
  }

  final void setHidden() {
    this._hidden = true;
  }

  @Override
  public PropertyMeta meta() {
    return _propertyType;
  }

  @Override
  public Property parent() {
    return _parent;
  }

  @Override
  public Object reset() {
    // A readonly instance, or a type with no default, keeps its current value and returns it
    // unchanged.
    if (!readonly()) {
      final Object defs = _propertyType.defaultValue();
      if (defs != null) {
        setValue(defs);
      }
    }
    return _value;
  }

  @Override
  public Object value() {
    return _value;
  }

  @Override
  public boolean value(final Object obj) {
    if (readonly()) {
      Library.logError(35, "Property validate");
      return false;
    }
    // A null for a property that is not required skips validation and goes straight to setValue.
    if (obj == null) {
      if (_propertyType.required()) {
        if (_propertyType.defaultValue() == null) {
          Library.logError(40, "Property validate");
          return false;
        }
        if (!_propertyType.validateValue(_propertyType.defaultValue())) {
          return false;
        }
        reset();
        return true;
      }
    }
    else {
      if (!_propertyType.validateValue(obj)) {
        return false;
      }
    }
    return setValue(obj);
  }

  private boolean setValue(final Object obj) {
    this._value = _propertyType.canonicalValue(obj);

    // keep the parent object's JSON instance in sync
    if ((_parent != null) && (_parent.meta().typeId() == 21)) {
      final JSONObject valueInstance = (JSONObject) _parent.value();
      valueInstance.put(_propertyType.simpleId(), _value);
    }

    return true;
  }
}
