package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

/**
 * Static-only builder that turns property schema JSON into PropertyMeta trees.
 */
public final class PropertyProcessor {

    /**
     * Processes an entry containing multiple property entry objects. The entry property JSON object and any created
     * {@link PropertyMeta} are only validated when the validate param is set to true; otherwise the resulting
     * {@link PropertyMeta} may be invalid.
     *
     * @param props
     *        A JSON object containing multiple property entries that should conform to the schema of a property entry.
     *
     * @param messages
     *        A {@link MessagesRegistry} that can be used for localization of any elements in the resulting {@link PropertyMeta}.
     *        See {@link #processProperty(JSONObject, String, String, PropertyType, PropertyProcessingInfo, MessagesRegistry)}
     *        for more information on localization.
     *
     * @param validate
     *        If true, processing stops at the first invalid property entry.
     *
     * @return The processing info holding the created properties.
     */
    public static PropertyProcessingInfo processProperties(JSONObject props, MessagesRegistry messages, boolean validate) {
        // One info is shared by every entry and every nested child, so an error anywhere sets the
        // flag for the whole batch.
        PropertyProcessingInfo info = new PropertyProcessingInfo(validate);

        for (Object propertyId: props.keySet()) {
            // An invalid id is recorded, but the entry is still built and added. The check at the
            // end of the loop then stops validation after this entry.
            if (info.validate && !PropertyUtil.INSTANCE.validatePropertySimpleId(ObjectConverter.toString(propertyId))) {
            	info.processError();
            	// processing continues with this entry
            }

            JSONObject propertyJSON = PropertyUtil.INSTANCE.propertyEntry(props, ObjectConverter.toString(propertyId));
            // A placeholder is added for an id without an entry object, so the list still holds
            // one item per key that was reached.
            if (propertyJSON == null) {
            	PropertyUnknownType property = new PropertyUnknownType(ObjectConverter.toString(propertyId), ObjectConverter.toString(propertyId), null, messages);
            	info.properties.add(property);
            	info.processError();
            	// When not validating, the loop keeps going so that every remaining entry is
            	// collected.
            	if (info.validate) {
            		break;
            	}
            	continue;
            }

            // Top-level entries have no parent, so the simple id doubles as the qualified id.
            PropertyType property = processProperty(propertyJSON, ObjectConverter.toString(propertyId), ObjectConverter.toString(propertyId), null, info, messages);
            info.properties.add(property);
            if (info.validate && info.hasInvalidProperties) {
            	break;
            }
        }
        return info;
    }

    /**
     * A property entry consists of an identifier and property schema definition which describes the
     * type of the property and its options.
     *
     * @param propertyJSON
     *        A JSON object containing a property entry.
     *
     * @param propertyId
     *        The id of the property.
     *
     * @param messages
     *        A {@link MessagesRegistry} that can be used for localization of any strings in the property schema.
     *
     * @return A {@link PropertyMeta} instance that has been created from the data provided in the property entry.
     *         Note this method will not validate the value therefore the resulting {@link PropertyMeta} may be invalid.
     *         Use {@link #validate(JSONObject, boolean)} to validation the data.
     */
    public static PropertyMeta processProperty(JSONObject propertyJSON, String propertyId, MessagesRegistry messages) {
        // These overloads always build without validation.
        return processProperty(propertyJSON, propertyId, null, messages, false);
    }

    public static PropertyMeta processProperty(JSONObject propertyJSON, String propertyId, PropertyMeta parent, MessagesRegistry messages) {
        return processProperty(propertyJSON, propertyId, parent, messages, false);
    }

    public static PropertyMeta processProperty(JSONObject propertyJSON, String propertyId, PropertyMeta parent, MessagesRegistry messages, boolean validate) {
        PropertyProcessingInfo info = new PropertyProcessingInfo(validate);
        // A child "b" under parent "a" gets the qualified id "a.b".
        String qualifiedId = parent != null ? parent.id() + "." + propertyId : propertyId;

        // Validation results stay in this local info, so the caller only receives the built meta.
        return processProperty(propertyJSON, propertyId, qualifiedId, (PropertyType)parent, info, messages);
    }

    /**
     * Always returns a non-null meta. A missing or unrecognised type yields a PropertyUnknownType
     * and sets the error flag.
     */
    private static PropertyType processProperty(JSONObject propertyJSON, String propertyId, String qualifiedId, PropertyType parent, PropertyProcessingInfo info, MessagesRegistry messages) {
        String type = PropertyUtil.INSTANCE.type(propertyJSON);
        if (type == null) {
            PropertyUnknownType property = new PropertyUnknownType(propertyId, qualifiedId, parent, messages);
            info.processError();
            return property;
        }

        if ("object".equals(type)) {
            PropertyObjectType property = new PropertyObjectType(propertyId, qualifiedId, parent, messages);

            JSONObject objectPropertiesEntry = PropertyUtil.INSTANCE.propertyEntry(propertyJSON, "properties");

            // Without "properties", the object is returned without initType.
            if (objectPropertiesEntry == null) {
                info.processError();
                return property;
            }

            // "properties" must have at least 1 property when type=object
            if (objectPropertiesEntry.keySet().size() == 0) {

            	// Error 28 is logged only when validating, but the flag is set either way.
            	if( info.validate )
            	{
	            	Library.logError(
	            			28,
	            			"Property entry '"+propertyId+" @PropertyProcessor.processProperty"
	            	);
            	}

            	info.processError();
            	return property;
            }

            // Children are keyed by their simple id, and qualified ids chain, e.g. "chart" +
            // "axis" -> "chart.axis".
            for (Object childPropertyId: objectPropertiesEntry.keySet()) {
                // Unlike the top level, a child with a bad id stops processing at once and is not
                // added.
                if (info.validate && !PropertyUtil.INSTANCE.validatePropertySimpleId(ObjectConverter.toString(childPropertyId))) {
                    info.processError();
                    return property;
                }

                String childQualifiedId = qualifiedId + "." + ObjectConverter.toString(childPropertyId);
                JSONObject childPropertyEntry = PropertyUtil.INSTANCE.propertyEntry(objectPropertiesEntry, ObjectConverter.toString(childPropertyId));

                // A placeholder keeps the child key present in non-validating mode.
                if (childPropertyEntry == null) {
                    PropertyUnknownType unknownChildProperty = new PropertyUnknownType(ObjectConverter.toString(childPropertyId), childQualifiedId, property, messages);
                    property._childProperties.put(ObjectConverter.toString(childPropertyId), unknownChildProperty);
                    info.processError();
                    if (info.validate) {
                        return property;
                    }
                    continue;
                }

                // The recursion shares the same info, so a grandchild error is visible here.
                PropertyType childProperty = processProperty(childPropertyEntry, ObjectConverter.toString(childPropertyId), childQualifiedId, property, info, messages);
                property._childProperties.put(ObjectConverter.toString(childPropertyId), childProperty);
                // Because the flag is shared, a flag already set before this object (for example
                // by an invalid top-level id) also stops the loop after the first child.
                if (info.validate && info.hasInvalidProperties) {
                    return property;
                }
            }
            // initType runs only after all children were processed; every early return above skips
            // it.
            property.initType(propertyJSON, info);
            return property;
        }

        if ("array".equals(type)) {
            PropertyArrayType property = new PropertyArrayType(propertyId, qualifiedId, parent, messages);

            // Array items get the qualified id "<array>.items", e.g. "a.items".
            String itemsQualifiedId = qualifiedId +".items";

            JSONObject itemsObj = PropertyUtil.INSTANCE.propertyEntry(propertyJSON, "items");

            // Without "items", a placeholder item type is stored and initType is skipped.
            if (itemsObj == null) {
                PropertyUnknownType unknownItemsProperty = new PropertyUnknownType("items", itemsQualifiedId, property, messages);
                property._items = unknownItemsProperty;
                info.processError();
                return property;
            }

            PropertyType itemsProperty = processProperty(itemsObj, "items", itemsQualifiedId, property, info, messages);
            property._items = itemsProperty;
            // When the items definition is invalid in validating mode, the array is returned
            // without initType.
            if (info.validate && info.hasInvalidProperties) {
                return property;
            }
            property.initType(propertyJSON, info);
            return property;
        }

        // Leaf types read their options through initType, which may set the error flag itself.
        if ("boolean".equals(type)) {
            PropertyBooleanType property = new PropertyBooleanType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("color".equals(type)) {
            PropertyColorType property = new PropertyColorType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("enum".equals(type)) {
            PropertyEnumType property = new PropertyEnumType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("font".equals(type)) {
            PropertyFontType property = new PropertyFontType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("numeric".equals(type)) {
            PropertyNumericType property = new PropertyNumericType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("palette".equals(type)) {
            PropertyPaletteType property = new PropertyPaletteType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("length".equals(type)) {
            PropertyLengthType property = new PropertyLengthType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("padding".equals(type)) {
            PropertyPaddingType property = new PropertyPaddingType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("dasharray".equals(type)) {
            PropertyDashArrayType property = new PropertyDashArrayType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("string".equals(type)) {
            PropertyStringType property = new PropertyStringType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("jsonobject".equals(type)) {
            PropertyJSONObjectType property = new PropertyJSONObjectType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("geojson".equals(type)) {
            PropertyGeoJsonType property = new PropertyGeoJsonType (propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        if ("shadow".equals(type)) {
            PropertyShadowType property = new PropertyShadowType(propertyId, qualifiedId, parent, messages);
            property.initType(propertyJSON, info);
            return property;
        }

        // Fallback for any type string not matched above.
        PropertyUnknownType property = new PropertyUnknownType(propertyId, qualifiedId, parent, messages);

        // Error 29 is logged only when validating.
        if (info.validate) {
        	Library.logError(
        			29,
        			"Property entry '"+propertyId+"' with unknown type: "+type+ " @PropertyProcessor.processProperty"
        	);
        }

        info.processError();
        return property;
    }

    /**
     * This method will perform the following validation of the {@code props}:
     * <ul>
     *  <li>All property ids match the rules defined for property ids.</li>
     *  <li>All defined properties have a expected structure.</li>
     *  <li>All defined property types are known property types.</li>
     *  <li>Any provided default values match the specified property type.</li>
     * </ul>
     *
     * @param props
     *        A JSON object containing multiple property entries.
     *
     * @param validate
     *        If true, data will be validated against internal schemas.
     *
     * @return <ul>
     *          <li>true if {@code props} is a valid JSON object</li>
     *          <li>false if any data is invalid, missing or unrecognised.</li>
     *         </ul>
     */
    public static boolean validate(JSONObject props, boolean validate) {
        // The empty registry is enough because only the pass/fail flag is used. With validate
        // false, only structural problems set the flag: a missing entry or type, a missing
        // "properties" or "items", or an unknown type.
        PropertyProcessingInfo info = processProperties(props, MessagesRegistry.EmptyRegistry(), validate);
        return !info.hasInvalidProperties;
    }

    /**
     * This method will perform the following validation of the {@code propsArray}:
     * <ul>
     *  <li>All property ids match the rules defined for property ids.</li>
     *  <li>All defined properties have a expected structure.</li>
     *  <li>All defined property types are known property types.</li>
     *  <li>Any provided default values match the specified property type.</li>
     *  <li>All properties with the same id found in more than one JSON object are of the same type.</li>
     * </ul>
     *
     * @param propsArray
     *        An {@link ArrayEx} of JSON objects, each containing multiple property entries.
     *
     * @param validate
     *        If true, data will be validated against internal schemas.
     *
     * @return <ul>
     *          <li>true if all JSON objects in {@code propsArray} are valid</li>
     *          <li>false if any data is invalid, missing or unrecognised.</li>
     *         </ul>
     */
    public static boolean validate(ArrayEx<JSONObject> propsArray, boolean validate) {
        ArrayEx<PropertyProcessingInfo> infos = new ArrayEx<PropertyProcessingInfo>();

        //Make sure each JSON has perfect property meta data first
        for (int i=0; i<propsArray.size(); ++i) {
            JSONObject props = propsArray.get(i);
            PropertyProcessingInfo info = processProperties(props, MessagesRegistry.EmptyRegistry(), validate);
            if (info.hasInvalidProperties) {
                return false;
            }
            infos.add(info);
        }

        //Check if property with same id cross different JSON are of same type
        if (infos.size() > 1) {
            // Keys are qualified ids. Each later object overwrites the entries, so an id is
            // compared with its most recent earlier definition.
            OMap<String, PropertyMeta> flattennedPropTypeMap = new OMap<String, PropertyMeta>();
            PropertyProcessingInfo info = infos.get(0);
            flattenPropertyType(info, flattennedPropTypeMap);

            for (int i=1; i<infos.size(); ++i) {
                OMap<String, PropertyMeta> map = new OMap<String, PropertyMeta>();
                info = infos.get(i);
                flattenPropertyType(info, map);

                for (String id : map.keySet()) {
                    PropertyMeta newProp = map.get(id);
                    PropertyMeta existingProp = flattennedPropTypeMap.get(id);
                    // Nested ids such as "a.b" are compared as well. The first type mismatch logs
                    // error 30 and fails.
                    if (existingProp != null && newProp.typeId() != existingProp.typeId()){
                    	Library.logError(
                    			30,
                    			"Property entry '"+id+" @PropertyProcessor.validate"
                    	);
                    	return false;
                    }
                    // The entry is stored only after the comparison, so it never compares against
                    // itself.
                    flattennedPropTypeMap.put(id, newProp);
                }
            }
        }

        return true;
    }

    private static void flattenPropertyType(PropertyProcessingInfo info, OMap<String, PropertyMeta> flattennedPropTypeMap) {
        for (PropertyMeta propertyMeta : info.properties) {
            flattenPropertyType(propertyMeta, flattennedPropTypeMap);
        }
    }

    /**
     * Only type id 21 is descended into, and the cast assumes that id belongs to
     * PropertyObjectType. Array items are not added, so types under an array are not compared
     * across objects.
     */
    private static void flattenPropertyType(PropertyMeta propertyType, OMap<String, PropertyMeta> flattennedPropTypeMap) {
        // Entries are keyed by qualified id, so equal simple ids under different parents do not
        // collide.
        flattennedPropTypeMap.put(propertyType.id(), propertyType);
        if (propertyType.typeId() == 21) {
            PropertyObjectType objPropType = (PropertyObjectType)propertyType;
            for (String key : objPropType.childProperties().keySet()) {
                PropertyType childProperty =objPropType.childProperties().get(key);
                flattenPropertyType(childProperty, flattennedPropTypeMap);
            }
        }
    }

    /**
     * Prevents instantiation; all entry points are static.
     */
    private PropertyProcessor() {}
}
