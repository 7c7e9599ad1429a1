/*
 * Represents a property of unknown type: it reports type "UNKNOWN_TYPE" and typeId -1 and rejects
 * every value with a logged error naming the property's id. Its copy carries only the common
 * settings from pTypeCopy.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class PropertyUnknownType extends PropertyType<Object> {

    protected PropertyUnknownType( String propertyId, String qualifiedId, PropertyType<Object> parent,
                                   MessagesRegistry messages ) {
        super( propertyId, qualifiedId, parent, messages );
    }

    //////////////////////////////// common properties  ///////////////////////////////////
    @Override
    public String type() {
        return "UNKNOWN_TYPE";
    }

    @Override
    public int typeId() {
        return -1;
    }


    @Override
    @SwiftMethodOverload( skipParameters = 1 )
    public boolean validateValue( Object obj ) {
        // Every call fails, so no value is ever accepted for this property.
        Library.logError( 38, "Property Id" + id() + " @PropertyImpl.value" );
        return false;
    }

    @Override
    public PropertyMeta<Object> copy( PropertyMeta<Object> parent ) {
        PropertyUnknownType put = new PropertyUnknownType( simpleId(), id(), (PropertyType)parent, _messages );
        pTypeCopy( put );

        return put;
    }

}
