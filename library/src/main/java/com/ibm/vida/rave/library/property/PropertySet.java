package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.collections.OSet;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

/**
 * Property instances of a bundle, held flat by full id; the visible lists are cached and rebuilt
 * lazily.
 */
public class PropertySet {

    /**
     * Holds every property, including object properties and all their descendants, keyed by full
     * id.
     */
    private final OMap<String, PropertyImpl> _flattennedPropMap = new OMap<String, PropertyImpl>();
    /**
     * A null value means stale; it is reset after every change to the map or to hidden flags.
     */
    private ArrayEx<Property> _visibleProperties = null;
    private ArrayEx<PropertyMeta> _visibleMeta = null;

    /**
     * Creates property instances.
     *
     * @param properties
     *        Meta describing properties.
     */
    public void populate(ArrayEx<PropertyMeta> properties) {
        for (PropertyMeta propertyMeta : properties) {
            // Each meta is copied so merging can change this set's meta tree and leave the
            // caller's untouched; a later meta with a used id merges into the earlier one.
            addTopLevelProperty((PropertyType)propertyMeta.copy(null));
        }
        _visibleProperties = null;
        _visibleMeta = null;
    }

    /**
     * @param props
     *        A JSON object containing multiple property entries that should conform to the schema of a property entry.
     *        See {@link PropertyProcessor#processProperty(JSONObject, String, PropertyMeta, MessagesRegistry)} for more information on the format and structure
     *        this JSON object must follow.
     *
     * @param messages
     *        A {@link MessagesRegistry} that can be used for localization of any elements in the property {@code props}.
     *
     * @param validate
     *        If true, the property entries are validated while being processed.
     */
    public void populate(JSONObject props, MessagesRegistry messages, boolean validate) {
        PropertyProcessingInfo info = PropertyProcessor.processProperties(props, messages, validate);
        populate(info.properties);
    }

    private void addTopLevelProperty(PropertyType propertyType) {
        PropertyImpl prop = _flattennedPropMap.get(propertyType.id());
        if (prop == null) {
            addProperty(propertyType, null);
        } else {
            mergeProperty(prop, propertyType, null);
        }
    }

    private void addProperty(PropertyType propertyType, PropertyImpl parent) {

        PropertyImpl newProperty = null;

        // Type id 21 is an object property. It is registered before its children, and each child
        // goes into both the flat map and the parent's child map.
        if(    propertyType.typeId() == 21) {

            PropertyObjectType objPropType = (PropertyObjectType)propertyType;

            newProperty = new ObjectPropertyImpl(objPropType, parent);
            _flattennedPropMap.put(propertyType.id(), newProperty);

            for (String key : objPropType.childProperties().keySet()) {
                PropertyType childProperty = objPropType.childProperties().get(key);
                addProperty(childProperty, newProperty);
            }
        } else {
            newProperty = new PropertyImpl(propertyType, parent);
            _flattennedPropMap.put(propertyType.id(), newProperty);
        }

        if (parent != null && parent.meta().typeId()== 21) {
            ((ObjectPropertyImpl)parent).childProperties().put(newProperty.meta().simpleId(), newProperty);
        }
    }

    private void mergeProperty(PropertyImpl existingProperty, PropertyType newPropertyType, PropertyImpl parent) {

        //1. If both are object property, go merge each nested property.
        if(existingProperty.meta().typeId() == 21 && newPropertyType.typeId() == 21) {
            ObjectPropertyImpl existingObj = (ObjectPropertyImpl)existingProperty;
            PropertyObjectType newObjType = (PropertyObjectType)newPropertyType;

            // Ids are collected and removed after the loop so the map being iterated does not
            // change; the new type ends up without the children now held by the existing object.
            OSet<String> newObjectTypeChildIds = new OSet<String>();
            for (String key: newObjType.childProperties().keySet()) {
                newObjectTypeChildIds.add(key);

                PropertyType newChildPropertyType = newObjType.childProperties().get(key);

                PropertyImpl existingChildProperty = existingObj.childProperties().get(key);
                if(existingChildProperty != null) {
                    // The existing object is passed as parent, so a child that gets overwritten is
                    // fused into it.
                    mergeProperty(existingChildProperty, newChildPropertyType, existingObj);
                } else {
                    fuseProperty(newChildPropertyType, existingObj);
                }
            }

            for (Object key : newObjectTypeChildIds.toArray()) {
                newObjType.childProperties().remove(ObjectConverter.toString(key));
            }
        }
        //2. Otherwise, it will overwrite the existing one
        else {
           overwriteProperty(existingProperty, newPropertyType, parent);
        }
    }

    private void overwriteProperty(PropertyImpl existingProperty, PropertyType newPropertyType, PropertyImpl parent) {
        // The old object's descendants leave the flat map; the old entry itself is replaced when
        // the new property is put under the same id.
        if(existingProperty.meta().typeId() == 21) { // existingProperty is object type
             ObjectPropertyImpl objProperty = (ObjectPropertyImpl)existingProperty;
             OMap<String, PropertyImpl> children = objProperty.childProperties();
             for (String propertyId : children.keySet()) {
                 Property childProperty = children.get(propertyId);
                 removePropertyFromFlatMap(childProperty);
             }
        }

        // Inside an object, the replacement is fused so the parent's meta, default and value learn
        // about it.
        if (parent!=null && parent.meta().typeId() == 21) { //parent is object type
            fuseProperty(newPropertyType, (ObjectPropertyImpl)parent);
        } else {
            // At top level the new meta takes over the old meta's parent.
            newPropertyType._parent = ((PropertyType)existingProperty.meta())._parent;
            addProperty(newPropertyType, parent);
        }

        ((PropertyType)existingProperty.meta())._parent = null;
    }

    /**
     * Requires the parent's defaultValue() and value() to be JSON objects. The child's default
     * goes into both, so the object's value gains an entry for it.
     */
    private void fuseProperty(PropertyType newChildPropertyType, ObjectPropertyImpl existingParentObj) {
        addProperty(newChildPropertyType, existingParentObj);

        PropertyObjectType existingParentObjType = (PropertyObjectType)existingParentObj.meta();
        existingParentObjType.childProperties().put(newChildPropertyType.simpleId(), newChildPropertyType);
        newChildPropertyType._parent = existingParentObjType;

        JSONObject defaultInstance =(JSONObject)existingParentObj.meta().defaultValue();
        defaultInstance.put(newChildPropertyType.simpleId(), newChildPropertyType.defaultValue());

        JSONObject valueInstance = (JSONObject)existingParentObj.value();
        valueInstance.put(newChildPropertyType.simpleId(), newChildPropertyType.defaultValue());
    }

    /**
     * Recurses so that nested descendants are removed as well.
     */
    private void removePropertyFromFlatMap(Property property) {
        _flattennedPropMap.remove(property.meta().id());
        if (property.meta().typeId() == 21) {
            ObjectPropertyImpl objProperty = (ObjectPropertyImpl)property;
            for (String propertyId : objProperty.childProperties().keySet()) {
                Property childProperty = objProperty.childProperties().get(propertyId);
                removePropertyFromFlatMap(childProperty);
            }
        }
    }

    /**
     * Configures the values of properties held in this propery set based on the supplied JSON values.
     * The JSON may specify properties which are not present in the property set: these will be ignored.
     *
     * <p>
     * When being configured, both the immediate value and default value of any property that is not
     * read-only will updated to the value supplied in the config JSON.
     * <p>
     *
     * @param json JSON describing values to set. Its <code>properties</code> entry holds an array of Object, each Object
     *             may contain two properties:
     *             <ul><li>id : id of the property to configure</li>
     *                 <li>value : The value to set into the property.</li>
     *             </ul>
     *             The Object may also contain a <code>hidden</code> property. If this property is present
     *             and is has a value of <code>true</code> then the property will be hide (that is,
     *             {@link PropertyImpl#setHidden()} will be called).
     *
     *             The Object may also contain a <code>readonly</code> property. If this property is present
     *             and is has a value of <code>true</code> then the property will be set read-only (that is,
     *             {@link PropertyImpl#setReadonly()} will be called).
     * @see Property#value(Object)
     */
    public final void configure(JSONObject json) {
        // Entries apply in order, and unknown ids are ignored. In one entry the value is set
        // before readonly, but a property made readonly by an earlier entry ignores later values.
        Object v = json.get("properties");
        if (v != null) {
            for (Object o : (JSONArray)v) {
                JSONObject config = (JSONObject) o;
                PropertyImpl prop = _flattennedPropMap.get(ObjectConverter.toString(config.get("id")));
                if (prop!= null) {
                    Object value = config.get("value");
                    // A null value leaves the property unchanged. The default is updated too, so
                    // reset() returns the configured value.
                    if (value != null && !prop.readonly()) {
                        prop.value(value);
                        prop.meta().setDefaultValue(value);
                    }
                    // Only true hides or sets read-only; false never clears either flag.
                    Boolean b = ObjectConverter.toBoolean(config.get("hidden"));
                    if (b!= null && b) {
                    	prop.setHidden();
                    }
                    b = ObjectConverter.toBoolean(config.get("readonly"));
                    if (b!= null && b) {
                    prop.setReadonly();
                    }
                }
            }
            // Hidden flags may have changed, so the cached visible lists are dropped.
            _visibleProperties = null;
            _visibleMeta = null;
        }
    }


    public Property property(String id) {
        // A null id returns null without a lookup.
        if (id != null) {
            return _flattennedPropMap.get(id);
        }
        return null;
    }

    public final ArrayEx<Property> properties() {
        if (_visibleProperties == null) {
            buildVisibleProperties();
        }
        return _visibleProperties;
    }

    /**
     *
     * @return Array of meta for all visible non-object properties in property set.
     */
    public final ArrayEx<PropertyMeta> meta() {
        if (_visibleMeta == null) {
            buildVisibleProperties();
        }
        return _visibleMeta;
    }

    /**
     * Object properties are never listed; only their leaf descendants can be visible.
     */
    private final void buildVisibleProperties() {
        _visibleProperties = new ArrayEx<Property>();
        _visibleMeta = new ArrayEx<PropertyMeta>();
        for (String id : _flattennedPropMap.keySet()) {
            PropertyImpl prop = _flattennedPropMap.get(id);
            if (prop.meta().typeId() != 21 && !prop.hidden()) {
                _visibleProperties.add(prop);
                _visibleMeta.add(prop.meta());
            }
        }
    }

    /**
     * Merge given meta into a single ArrayEx<PropertyMeta>
     *
     * @param properties
     *        Array of meta defining properties. This parameter is not changed.
     *
     * @return The meta of the visible properties built from the meta provided in {@code properties}
     */
    public static ArrayEx<PropertyMeta> merge(ArrayEx<PropertyMeta> properties) {
        // Later metas with an id already used merge into or overwrite the earlier ones; hidden and
        // object properties are left out of the result.
        PropertySet propertySet = new PropertySet();
        propertySet.populate(properties);
        ArrayEx<Property> props = propertySet.properties();
        ArrayEx<PropertyMeta> mergedMeta = new ArrayEx<PropertyMeta>();
        for (Property p: props) {
            mergedMeta.add((PropertyMeta)p.meta());
        }
        return mergedMeta;
    }
}
