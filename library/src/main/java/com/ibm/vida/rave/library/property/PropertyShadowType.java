/*
 * Describes shadow-typed property meta: it reports its type name and id, accepts values passing
 * basic-type check 10, and copies itself. During schema processing it checks any default value
 * against that same check, and flags the shared processing info if the check fails.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class PropertyShadowType extends PropertyType<Object> {

    protected PropertyShadowType(String propertyId, String qualifiedId, PropertyType<Object> parent, MessagesRegistry messages) {
        super(propertyId, qualifiedId, parent, messages);
    }

    @Override
    public String type() {
        return "shadow";
    }

    @Override
    public int typeId() {
        return 24;
    }

    @Override
    public boolean validateValue(Object obj) {
        return PropertyUtil.INSTANCE.validateBasicType(obj, 10);
    }

    @Override
    public PropertyMeta<Object> copy(PropertyMeta<Object> parent) {
        // The copy keeps the simple and qualified ids but takes the new parent; pTypeCopy carries
        // over the base-type state.
        PropertyShadowType pst = new PropertyShadowType(simpleId(), id(), (PropertyType)parent, _messages);
        pTypeCopy(pst);
        return pst;
    }
    
    @Override
    protected void initType(JSONObject propertyJSON, PropertyProcessingInfo info) 
    { 
    	super.initType(propertyJSON,info);
    	
    	// Skips the default check once an earlier part of a validating run has already failed.
    	if( !info.validate || !info.hasInvalidProperties )
    	{
    		if (defaultValue() != null && info.validate && !validateValue(defaultValue())) {
                // When validating, flagging the info makes PropertyProcessor stop processing
                // further entries.
                info.processError();
                return;
            }
    	}
    }
}
