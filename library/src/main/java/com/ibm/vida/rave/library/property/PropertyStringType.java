/*
 * Describes a string-valued property read from its JSON definition. The base class fills the
 * common settings first, then initType adds length bounds, a localize flag, a regular expression
 * and a list of allowed values, each checked through PropertyUtil when validation is on.
 * validateValue applies those settings to a candidate value, and initType itself calls it last to
 * check the default. copy reproduces all of these settings on a new instance under a given parent.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;
import com.ibm.vida.rave.library.internal.nativeImpl.PropertyNativeUtils;

import java.util.List;

public class PropertyStringType extends PropertyType<String> {
    //Supported properties
    private int _minLen = -1;
    /**
     * Both length bounds stay at -1 when the JSON gives none; minLength() and maxLength() then
     * return -1, and validateValue treats -1 as no bound.
     */
    private int _maxLen = -1;
    /**
     * Filled from the "localize" key, which must be a JSON boolean when validating.
     */
    private boolean _localize = false;
    private String _regExp;

    // List<PropertyOption<String>> _options inherited
    // String _resetView inherited

    protected PropertyStringType(String propertyId, String qualifiedId, PropertyType parent, MessagesRegistry messages) {
        super(propertyId, qualifiedId, parent, messages);
    }

    //////////////////////////////// string type specific properties  /////////////////////

    public int minLength() {
        return _minLen;
    }

    public int maxLength() {
        return _maxLen;
    }

    /**
     * Collects each option's value, not its label, so validateValue can test membership with
     * List.indexOf, which compares by equals; a null option list gives an empty result.
     */
    private List<String> optionsIDs() {
        List<String> ids = new ArrayEx<String>();
        if ( _options != null )
            for ( PropertyOption<String> option : _options )
                ids.add( option.value() );
        return ids;
    }

    public String regularExpression() {
        return _regExp;
    }

    //////////////////////////////// common properties  ///////////////////////////////////

    @Override
    public String type() {
        return "string";
    }

    @Override
    public int typeId() {
        // The same number that validateBasicType uses for its string check.
        return 10;
    }

    public boolean localize() {
        return _localize;
    }

    /**
     * Must call super.initType first so the common settings, including the default, are loaded
     * before the default is checked at the end of this method.
     */
    @Override
    protected void initType( JSONObject propertyJSON, PropertyProcessingInfo info ) {
        super.initType( propertyJSON, info );
        // In validating mode, stops here if the shared info already records invalid properties, so
        // no further keys are read.
        if ( info.validate && info.hasInvalidProperties )
            return;

        Object minObj = propertyJSON.get( "minLength" );
        Object maxObj = propertyJSON.get( "maxLength" );

        // Bounds must be non-negative whole numbers with min not above max; for example, minLength
        // 5 with maxLength 3 is rejected and neither bound is stored.
        if ( info.validate ) {
            if ( !PropertyUtil.INSTANCE.validateMinMaxProperties( minObj, maxObj, false, false ) ) {
                info.processError();
                return;
            }
        }

        if ( minObj != null )
            _minLen = ObjectConverter.toInt( minObj );

        if ( maxObj != null )
            _maxLen = ObjectConverter.toInt( maxObj );

        Object obj = propertyJSON.get( "localize" );
        if ( obj != null ) {
            if ( info.validate ) {
                if ( !PropertyUtil.INSTANCE.validateBasicType( obj, 12 ) ) {
                    info.processError();
                    return;
                }
            }
            _localize = ObjectConverter.toBoolean( obj );
        }

        obj = propertyJSON.get( "regExp" );
        if ( obj != null ) {
            if ( info.validate ) {
                if ( !PropertyUtil.INSTANCE.validateBasicType( obj, 10 ) ) {
                    info.processError();
                    return;
                }
            }
            _regExp = ObjectConverter.toString( obj );
        }

        // A missing "options" key keeps the empty list from the base class, so no values are
        // restricted.
        obj = propertyJSON.get( "options" );
        if ( obj != null ) {
            if ( PropertyUtil.INSTANCE.validateBasicType( obj, 20 ) ) {
                JSONArray optionsArray = (JSONArray)obj;
                // At this point _options is still the empty list from the base class, so
                // validateValue skips its membership test, and each option value is checked only
                // against the bounds and regular expression loaded above.
                if ( info.validate ) {
                    if ( !PropertyUtil.INSTANCE.validateStringOptions( optionsArray, this ) ) {
                        info.processError();
                        return;
                    }
                }
                // Each entry's "value" becomes the option's value and its "id" the message id used
                // for its label; a new list replaces the one held by the base class.
                final int len = optionsArray.size();
                _options = new ArrayEx<PropertyOption<String>>();
                for ( int i = 0;i < len;++i ) {
                    JSONObject o = (JSONObject)optionsArray.get( i );
                    _options.add( new StringPropertyOption( ObjectConverter.toString( o.get( "value" ) ), ObjectConverter.toString( o.get( "id" ) ),
                                                          _messages ) );
                }

            } else {
                // A non-array options value is always reported, but only validating mode stops
                // here; otherwise reading goes on with no options.
                info.processError();
                if ( info.validate )
                    return;
            }
        }

        // Checked last because validateValue reads the bounds, regular expression and options set
        // above; for example, a default of "toolong" with maxLength 5 fails and is reported.
        if ( defaultValue() != null ) {
            if ( info.validate ) {
                if ( !validateValue( defaultValue() ) ) {
                    info.processError();
                    return;
                }
            }
        }
    }

    @Override
    @SwiftMethodOverload( overloads = { "String" } )
    public boolean validateValue( Object obj ) {

        // A bound of -1 becomes null so validateMinMaxPropertyValue skips that side.
        Number maxNum = ( _maxLen != -1 ) ? _maxLen : null;
        Number minNum = ( _minLen != -1 ) ? _minLen : null;

        // The string's length is checked against the bounds as a whole number; with minLength 2
        // and maxLength 5, "abcdef" has length 6 and fails the max check. Because the first test
        // short-circuits, a non-string never reaches the length call.
        if ( !PropertyUtil.INSTANCE.validateBasicType( obj, 10 ) ||
                !PropertyUtil.INSTANCE.validateMinMaxPropertyValue( minNum, maxNum, false,
                                                                    ObjectConverter.toString( obj ).length() ) )
            return false;

        // An empty expression counts as absent, so only a non-empty one can reject a value.
        if ( _regExp != null && ( 0 < _regExp.length() ) )
            if ( !PropertyNativeUtils.stringMatchesRexExp( ObjectConverter.toString( obj ), _regExp ) ) {
                Library.logError( 37, "Property Validator" );
                return false;
            }

        // Once options exist, the value must also equal one of their values, even if length and
        // pattern have passed.
        if ( 0 < _options.size() ) {
            if ( !PropertyUtil.INSTANCE.validateObjectExistInList( optionsIDs(), obj ) )
                return false;
        }

        return true;
    }

    @Override
    public PropertyMeta copy( PropertyMeta<Object> parent ) {
        PropertyStringType pst = new PropertyStringType( simpleId(), id(), (PropertyType)parent, _messages );
        // The shared settings and options list come from pTypeCopy; only the four string-specific
        // fields are set here.
        pTypeCopy( pst );
        pst._minLen = _minLen;
        pst._maxLen = _maxLen;
        pst._localize = _localize;
        pst._regExp = _regExp;
        return pst;
    }
}
