/*
 * Serves as the common base for property definitions. The constructor fixes the ids, parent and
 * message registry, and initType reads the shared JSON keys in a set order. When info.validate is
 * on, each key is checked through PropertyUtil, and the first failure calls info.processError and
 * ends reading. Subclasses call initType first and read their own keys after it. Name and
 * description are read through the message registry, and pTypeCopy hands the shared settings to a
 * copy.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

import java.util.List;

public abstract class PropertyType<E> extends PropertyMeta<E> {
    @SwiftWeak( false )
    PropertyType<Object> _parent;
    /**
     * id() returns the qualified id and simpleId() the simple one; both are fixed at construction.
     */
    private final String _qualifiedId;
    private final String _simpleId;

    //Supported properties
    private boolean _required = false;
    private String _name;
    private String _description;
    private String _icon;
    /**
     * Stays null unless the JSON gives a default; the exception is the typeId 21 case in initType,
     * which sets an empty JSONObject.
     */
    private Object _defaultValue;

    // messages used to localize names, descriptions and option labels
    protected MessagesRegistry _messages;

    /**
     * Starts empty rather than null, so subclasses can call size() on it before any options are
     * loaded.
     */
    protected List<PropertyOption<E>> _options = new ArrayEx<PropertyOption<E>>();
    private ArrayEx<String> _tags;
    /******************** properties for assessing metaproperty value **************/
    private String _resetView = "redraw";


    /**
     * Only stores references; no JSON is read until initType runs.
     */
    protected PropertyType( String propertyId, String qualifiedId, PropertyType<Object> parent,
                            MessagesRegistry messages ) {
        _messages = messages;
        _simpleId = propertyId;
        _qualifiedId = qualifiedId;
        _parent = parent;
        _tags = new ArrayEx<String>();
    }

    /**
     * An early return leaves every later key unread and at its initial value, so the order of the
     * blocks below decides which settings survive a failure.
     */
    protected void initType( JSONObject propertyJSON, PropertyProcessingInfo info ) {
        Object obj = propertyJSON.get( "name" );
        if ( obj != null ) {
            if ( info.validate ) {
                if ( !PropertyUtil.INSTANCE.validateBasicType( obj, 10 ) ) {
                    info.processError();
                    return;
                }
            }
            _name = ObjectConverter.toString( obj );
        }

        obj = propertyJSON.get( "description" );
        if ( obj != null ) {
            if ( info.validate ) {
                if ( !PropertyUtil.INSTANCE.validateBasicType( obj, 10 ) ) {
                    info.processError();
                    return;
                }
            }
            _description = ObjectConverter.toString( obj );
        }

        obj = propertyJSON.get( "icon" );
        if ( obj != null ) {
            if ( info.validate ) {
                if ( !PropertyUtil.INSTANCE.validateBasicType( obj, 10 ) ) {
                    info.processError();
                    return;
                }
            }
            _icon = ObjectConverter.toString( obj );
        }

        // A type whose typeId is 21 takes an empty JSONObject as its default and skips the
        // default, required, resetView and tags keys.
        if ( typeId() == 21 ) {
            _defaultValue = new JSONObject();
            return;
        }

        // children of an array property take no further settings
        if ( ( _parent != null ) && _parent.typeId() == 20 )
            return;

        // The default is stored unchecked; subclasses such as the string type validate it against
        // their own rules after this method returns.
        obj = propertyJSON.get( "default" );
        if ( obj != null )
            _defaultValue = obj;


        // Read after the default so the rule below can tell whether a default was given.
        obj = propertyJSON.get( "required" );
        if ( obj != null ) {
            if ( info.validate ) {
                if ( !PropertyUtil.INSTANCE.validateBasicType( obj, 12 ) ) {
                    info.processError();
                    return;
                }
            }
            _required = ObjectConverter.toBoolean( obj );
        }

        // A required property must have a default. For example, required true with no "default"
        // key logs an error and fails in validating mode; without validation the pair is kept.
        if ( info.validate && _required && _defaultValue == null ) {
            Library.logError( 39, "Property Validator" );
            info.processError();
            return;
        }

        // Not type-checked; a missing key keeps "redraw".
        obj = propertyJSON.get( "resetView" );
        if ( obj != null )
            _resetView = ObjectConverter.toString( obj );

        // A non-array value is logged by validateBasicType but is neither reported through
        // processError nor stored; each array element is converted to a string and appended.
        obj = propertyJSON.get( "tags" );
        if ( obj != null ) {
            if ( PropertyUtil.INSTANCE.validateBasicType( obj, 20 ) ) {
                JSONArray tagsArray = (JSONArray)obj;
                for ( int i = 0;i < tagsArray.size();++i )
                    _tags.add( ObjectConverter.toString( tagsArray.get( i ) ) );
            }
        }
    }

    @Override
    public boolean required() {
        return _required;
    }

    @Override
    public String simpleId() {
        return _simpleId;
    }

    @Override
    public String id() {
        return _qualifiedId;
    }

    @Override
    public String name() {
        return _messages._nls( _name, _name );
    }

    @Override
    public String description() {
        return _messages._nls( _description, _description );
    }

    @Override
    public String icon() {
        return _icon;
    }


    @Override
    public Object defaultValue() {
        return _defaultValue;
    }

    @Override
    public final void setDefaultValue( Object defaultValue ) {
        _defaultValue = defaultValue;
    }

    @Override
    public PropertyType<Object> parent() {
        return _parent;
    }

    /**
     * Returns its argument unchanged; subclasses can override it.
     */
    protected Object canonicalValue( Object value ) {
        return value;
    }

    @Override
    public List<PropertyOption<E>> options() {
        // Returns the field itself, so a caller that changes the list changes this property's
        // options.
        return _options;
    }

    @Override
    public ArrayEx<String> tags() {
        return _tags;
    }

    ////////////////////////// properties for asssessing meta-value //////////////////////
    @Override
    public String resetView() {
        return _resetView;
    }


    //////////////////////////////////// copy methods //////////////////////////////
    protected void pTypeCopy( PropertyType pType ) {
        // Ids, parent and messages are not copied here because the copy's constructor already
        // received them.
        pType._required = _required;
        pType._name = _name;
        pType._description = _description;
        pType._icon = _icon;
        pType._defaultValue = _defaultValue;
        pType._resetView = _resetView;
        // New lists keep the copy's options and tags apart from this instance's lists, though the
        // option objects themselves are shared.
        pType._options = new ArrayEx<PropertyOption<E>>();
        for ( PropertyOption<E> option : _options )
            pType._options.add( option );
        pType._tags = new ArrayEx<String>();
        for ( String tag : _tags )
            pType._tags.add( tag );
    }

}
