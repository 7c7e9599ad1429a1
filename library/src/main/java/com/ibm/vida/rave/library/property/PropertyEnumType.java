/*
 * Describes an integer enumeration property whose allowed values come from the "options" array of
 * its JSON definition. initType reads each option's "enum" number and "enumLabel" into the _enums
 * map and the inherited option list. validateValue then accepts a value only if it is numeric and
 * is a key in that map, and enumValue looks up a key's label. copy carries the parsed map over to
 * the new type, so the options are not parsed again.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class PropertyEnumType extends PropertyType<Integer> {

  /**
   * Maps each registered enum number to its label; a key appears at most once, because initType
   * rejects a repeated value instead of overwriting it.
   */
  private final OMap<Integer, String> _enums = new OMap<Integer, String>();

  protected PropertyEnumType(String propertyId, String qualifiedId, PropertyType parent, final MessagesRegistry messages) {
    super(propertyId, qualifiedId, parent, messages);
  }

  @Override
  @SwiftMethodOverload(overloads = { "Int", "Int64" })
  public boolean validateValue(Object obj) {
    if (!PropertyUtil.INSTANCE.validateNumeric(obj, false)) {
      return false;
    }
    // The value goes through toInt before the lookup, so if the map holds 1 and 2, a value of 2
    // passes while 3 fails and logs an error.
    if (_enums.get(ObjectConverter.toInt(obj)) == null) {
      Library.logError(34, "Property Validator");
      return false;
    }
    return true;
  }

  public String enumValue(int enumKey) {
    return _enums.get(enumKey);
  }

  @Override
  public String type() {
    return "enum";
  }

  @Override
  public int typeId() {
    return 13;
  }

  @Override
  protected void initType(JSONObject propertyJSON, PropertyProcessingInfo info) {
    super.initType(propertyJSON, info);

    if (info.validate && info.hasInvalidProperties) {
      // NO-OP
    } else {
      Object obj = propertyJSON.get("options");
      if (obj == null) {
        if (info.validate) {
          Library.logError(41, "Property Validator");
        }
        info.processError();
        return;
      }

      // check if options is an array
      if (!PropertyUtil.INSTANCE.validateBasicType(obj, 20)) {
        info.processError();
        return;
      }

      JSONArray optionsArray = (JSONArray) obj;
      int len = (int) optionsArray.size();
      // In validate mode the first bad option ends processing; otherwise each error is counted
      // through processError and the loop moves on, keeping the options that did parse.
      for (int i = 0; i < len; i++) {
        Object optionObj = optionsArray.get(i);

        // if array is not of Object type
        if (!PropertyUtil.INSTANCE.validateBasicType(optionObj, 21)) {
          info.processError();
          if (info.validate) {
            return;
          } else {
            continue;
          }
        }

        Object valueObj = ((JSONObject) optionObj).get("enum");
        Object labelObj = ((JSONObject) optionObj).get("enumLabel");
        if ((valueObj != null) && (labelObj != null)) {
          // if enum value is not a Number
          if (info.validate && !PropertyUtil.INSTANCE.validateNumeric(valueObj, false)) {
            info.processError();
            return;
          }
          int value = ObjectConverter.toInt(valueObj);

          // if enum label is not a String
          if (info.validate && !PropertyUtil.INSTANCE.validateBasicType(labelObj, 10)) {
            info.processError();
            return;
          }
          String label = ObjectConverter.toString(labelObj);

          // A repeated enum value keeps its first label, and the later entry is reported; outside
          // validate mode it is simply skipped.
          if (_enums.get(value) != null) {
            // if enum value is already registered
            if (info.validate) {
              Library.logError(43, "Property Validator");
            }
            info.processError();
            if (info.validate) {
              return;
            }
          } else {
            _enums.put(value, label);
            _options.add(new EnumPropertyOption(value, label, _messages));
          }
        } else {
          // if the enum or enumLabel property is missing from JSON
          if (info.validate) {
            Library.logError(42, "Property Validator");
          }
          info.processError();
          if (info.validate) {
            return;
          } else {
            continue;
          }
        }
      }
    }
    // This step is also reached when option parsing was skipped; a numeric default is stored as an
    // int, and in validate mode it must match a registered enum.
    if (defaultValue() != null) {
      if (PropertyUtil.INSTANCE.validateNumeric(defaultValue(), false)) {
        super.setDefaultValue(ObjectConverter.toInt(defaultValue()));
      }
      if (info.validate && !validateValue(defaultValue())) {
        info.processError();
        return;
      }
    }
  }

  @Override
  public PropertyMeta copy(PropertyMeta<Object> parent) {
    PropertyEnumType pet = new PropertyEnumType(simpleId(), id(), (PropertyType) parent, _messages);
    pTypeCopy(pet);
    // Entries are put one by one into the new type's own map, so later changes to either map do
    // not reach the other.
    for (int key : _enums.keySet()) {
      pet._enums.put(key, _enums.get(key));
    }

    return pet;
  }
}
