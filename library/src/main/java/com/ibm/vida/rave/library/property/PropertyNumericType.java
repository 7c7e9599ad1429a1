/*
 * Describes a numeric property with an optional integer-only mode, optional min and max bounds,
 * and an optional list of allowed values, all read from the JSON definition in initType.
 * validateValue applies these limits in order: numeric form first, then the bounds, then
 * membership in the options. Bounds held as NaN mean unset. copy carries the bounds and the
 * decimal flag to the new type along with the shared state.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

import java.util.List;

public class PropertyNumericType extends PropertyType<Number> {

  /**
   * Stays NaN until initType reads a "min" or "max", and validateValue treats NaN as no limit.
   */
  private double _minVal;
  private double _maxVal;
  /**
   * True unless the definition sets "decimal"; when false, values, options and the default are
   * handled as integers.
   */
  private boolean _decimal = true;

  protected PropertyNumericType(String propertyId, String qualifiedId, PropertyType parent,
      final MessagesRegistry messages) {
    super(propertyId, qualifiedId, parent, messages);
    _minVal = Double.NaN;
    _maxVal = Double.NaN;
  }

  @Override
  public List<PropertyOption<Number>> options() {
    return _options;
  }

  @Override
  @SwiftMethodOverload(overloads = { "Int", "Int64", "Double" })
  public boolean validateValue(Object obj) {
    // min and max value limits optional
    Number maxNum = Double.isNaN(_maxVal) ? null : _maxVal;
    Number minNum = Double.isNaN(_minVal) ? null : _minVal;

    // skip if obj is not a Number
    if (!PropertyUtil.INSTANCE.validateNumeric(obj, _decimal)) {
      return false;
    }

    // skip if not between min and max
    if (!PropertyUtil.INSTANCE.validateMinMaxPropertyValue(minNum, maxNum, _decimal,
                                                           ObjectConverter.toDouble(obj))) {
      return false;
    }

    // if options are set
    if (_options != null) {
      if (!PropertyUtil.INSTANCE.validateNumericProperties(_options, ObjectConverter.toDouble(obj),
                                                           _decimal)) {
        return false;
      }
    }

    return true;
  }

  public double min() {
    return _minVal;
  }

  public double max() {
    return _maxVal;
  }

  public boolean decimal() {
    return _decimal;
  }

  @Override
  public String type() {
    return "numeric";
  }

  @Override
  public int typeId() {
    return 11;
  }

  @Override
  protected void initType(JSONObject propertyJSON, PropertyProcessingInfo info) {
    super.initType(propertyJSON, info);

    if (info.validate && info.hasInvalidProperties) {
      // NO-OP
    } else {
      // check "decimal" JSON tag
      Object obj = propertyJSON.get("decimal");
      if (obj != null) {
        // The decimal flag is read before min and max because the bounds, and later the options,
        // are checked and converted according to it.
        if (info.validate && !PropertyUtil.INSTANCE.validateBasicType(obj, 12)) {
          info.processError();
          return;
        }
        _decimal = ObjectConverter.toBoolean(obj);
      }

      Object minObj = propertyJSON.get("min");
      Object maxObj = propertyJSON.get("max");
      if (info.validate
          && !PropertyUtil.INSTANCE.validateMinMaxProperties(minObj, maxObj, _decimal, true)) {
        info.processError();
        return;
      }

      if (minObj != null) {
        _minVal = ObjectConverter.toDouble(minObj);
      }

      if (maxObj != null) {
        _maxVal = ObjectConverter.toDouble(maxObj);
      }

      obj = propertyJSON.get("options");
      if (obj != null) {
        if (PropertyUtil.INSTANCE.validateBasicType(obj, 20)) {
          JSONArray optionsArray = (JSONArray) obj;

          // validate the options against this type
          if (info.validate && !PropertyUtil.INSTANCE.validateSimpleOptions(optionsArray, this)) {
            info.processError();
            return;
          }

          int len = (int) optionsArray.size();
          // The options are rebuilt into a fresh list, each converted to double in decimal mode
          // and to int otherwise; validateSimpleOptions checks the array first only in validate
          // mode.
          _options = new ArrayEx<PropertyOption<Number>>();
          for (int i = 0; i < len; i++) {
            Number t =
                _decimal ? ObjectConverter.toDouble(optionsArray.get(i))
                         : ObjectConverter.toInt(optionsArray.get(i));
            _options.add(new NumberPropertyOption(t));
          }
        } else {
          info.processError();
          if (info.validate) {
            return;
          }
        }
      }

      if (defaultValue() != null) {
        if (PropertyUtil.INSTANCE.validateNumeric(defaultValue(), _decimal)) {
          // In both modes the default is stored as a Double; in integer mode it first goes through
          // toInt, so it holds that int result.
          super.setDefaultValue(_decimal ? ObjectConverter.toDouble(defaultValue()) : Double
              .valueOf(ObjectConverter.toInt(defaultValue())));
        }
        if (info.validate && !validateValue(defaultValue())) {
          info.processError();
          return;
        }
      }
    }
  }

  @Override
  public PropertyMeta copy(PropertyMeta<Object> parent) {
    PropertyNumericType pnt =
        new PropertyNumericType(simpleId(), id(), (PropertyType) parent, _messages);
    pTypeCopy(pnt);
    pnt._minVal = _minVal;
    pnt._maxVal = _maxVal;
    pnt._decimal = _decimal;
    return pnt;
  }
}
