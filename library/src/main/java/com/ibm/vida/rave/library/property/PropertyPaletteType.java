package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

public class PropertyPaletteType extends PropertyType<String> {

    /**
     * Palette types allowed as options, taken from the "options" array as strings; null means any
     * palette type.
     */
    private ArrayEx<String> paletteTypes;

    protected PropertyPaletteType(String propertyId, String qualifiedId, PropertyType parent, MessagesRegistry messages) {
        super(propertyId, qualifiedId, parent, messages);
    }

    @Override
    public List<PropertyOption<String>> options() {
        // Rebuilt from the library's palettes on each call, so added or removed palettes appear
        // without reprocessing the property.
        ArrayEx<PropertyOption<String>> dynamicOptions = new ArrayEx<PropertyOption<String>>();
        ArrayEx<Palette> libraryOptions = Library.palettes.getAllPalettes();
        for (Palette palette : libraryOptions) {
            if (paletteTypes == null || paletteTypes.contains(palette.getType())) {
                dynamicOptions.add(new PalettePropertyOption(palette.getId(), palette.getLabel(), _messages));
            }
        }
        return dynamicOptions;
    }

    /**
     * Returns the default value of this property which determines the initial value of
     * the property in a control. If controls does not specify a property value it will
     * be set to the return value of this method. When no default value is set, the
     * library's default palette id is returned.
     *
     * @return The default value of the property.
     */
    @Override
    public Object defaultValue() {
        Object defaultValue = super.defaultValue();
        // Read at call time, so a later change to the library default changes this default too.
        if (defaultValue == null) {
            return Library.palettes.getDefaultId();
        }
        return defaultValue;
    }

    @Override
    public String type() {
        return "palette";
    }

    @Override
    public int typeId() {
        return 16;
    }

    @Override
    protected void initType(JSONObject propertyJSON, PropertyProcessingInfo info)
    {
        super.initType(propertyJSON, info);

        // Skipped only when validating after an earlier property was invalid.
        if (!info.validate || !info.hasInvalidProperties) {
            Object obj = propertyJSON.get("options");

            if (obj != null) {
                if (PropertyUtil.INSTANCE.validateBasicType(obj, 20)) {
                    JSONArray optionsArray = (JSONArray)obj;
                    final int len = optionsArray.size();
                    paletteTypes = new ArrayEx<String>();
                    for (int i=0; i<len; ++i) {
                        paletteTypes.add(ObjectConverter.toString(optionsArray.get(i)));
                    }
                    if (info.validate && !PropertyUtil.INSTANCE.validateSimpleOptions(optionsArray, this)) {
                        info.processError();
                        return;
                    }
                } else {
                    // A non-array "options" is an error; without validation processing goes on and
                    // paletteTypes stays null.
                    info.processError();
                    if (info.validate) {
                        return;
                    }
                }
            }
            // A null default, including when the library has no default id, is not checked.
            if (defaultValue() != null && info.validate && !validateValue(defaultValue())) {
                info.processError();
                return;
            }
        }
    }

    @Override
    @SwiftMethodOverload(overloads = "String")
    public boolean validateValue(Object obj) {
        // Valid when the value is a string, when no palette types are given,
        // or when the value is one of the given palette types.
        return PropertyUtil.INSTANCE.validateBasicType(obj, 10)
            || paletteTypes == null
            || paletteTypes.size() < 1
            || PropertyUtil.INSTANCE.validateObjectExistInList(paletteTypes, obj);
    }

    @Override
    public PropertyMeta copy(PropertyMeta<Object> parent) {
        PropertyPaletteType ppt = new PropertyPaletteType(simpleId(), id(), (PropertyType)parent, _messages);
        pTypeCopy(ppt);
        // The list is copied item by item, so later changes to either type's list do not reach the
        // other.
        if (paletteTypes != null) {
            ppt.paletteTypes = new ArrayEx<String>();
            for (String palette : paletteTypes) {
                ppt.paletteTypes.add(palette);
            }
        }
        return ppt;
    }
}
