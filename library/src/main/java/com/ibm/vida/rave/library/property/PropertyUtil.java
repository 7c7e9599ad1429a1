/*
 * Groups the checks used while reading property definitions into one shared instance, INSTANCE.
 * Each check returns a boolean and, on most failures, logs a numbered error through
 * Library.logError, leaving the caller to record the failure. The checks cover JSON value kinds,
 * whole numbers and ranges, option lists and duplicates, property ids, and a definition's type
 * name, which must be one of the names the constructor places in a static set. Several build on
 * each other: the range checks rely on validateNumeric, which relies on validateBasicType and
 * validateIsInteger.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.internal.collections.OSet;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.internal.nativeImpl.PropertyNativeUtils;

import java.util.List;

public final class PropertyUtil {
    // must be initialized before INSTANCE, whose constructor fills it
    private static final OSet<String> propertyTypes = new OSet<String>();

    static final PropertyUtil INSTANCE = new PropertyUtil();

    /**
     * Filling the shared set here is what makes these type names known to validType.
     */
    private PropertyUtil(){
        propertyTypes.add( "string" );
        propertyTypes.add( "boolean" );
        propertyTypes.add( "numeric" );
        propertyTypes.add( "enum" );
        propertyTypes.add( "font" );
        propertyTypes.add( "color" );
        propertyTypes.add( "array" );
        propertyTypes.add( "palette" );
        propertyTypes.add( "length" );
        propertyTypes.add( "padding" );
        propertyTypes.add( "dasharray" );
        propertyTypes.add( "object" );
        propertyTypes.add( "jsonobject" );
        propertyTypes.add( "geojson" );
        propertyTypes.add( "shadow" );
    }


//////////////////////////////////// validators /////////////////////////////
    boolean validateNumeric( Object obj, boolean decimal ) {
        // Rejects non-numbers first, then NaN. A whole number is demanded only when decimal is
        // false, so 2.5 passes with decimal true and fails without it.
        if ( !validateBasicType( obj, 11 ) )
            return false;
        Number num = ObjectConverter.toDouble( obj );
        if ( Double.isNaN( num.doubleValue() ) ) {
            Library.logError( 6, "Property Validator" );
            return false;
        }
        if ( !decimal )
            return validateIsInteger( num );
        return true;
    }



    /**
     * Membership uses List.indexOf, so equal values match; an empty list rejects every value.
     */
    boolean validateObjectExistInList( List<?> list, Object value ) {
        int idx = list.indexOf( value );
        if ( idx == -1 ) {
            Library.logError( 7, "Property Validator" );
            return false;
        }
        return true;
    }


    /**
     * An empty option list accepts any value. With decimal false, both sides are cut to int via
     * intValue before comparing, so an option of 2 matches a value of 2.7; with decimal true, they
     * must be equal as doubles.
     */
    boolean validateNumericProperties( List<PropertyOption<Number>> _options, Number value, boolean decimal ) {
        if ( _options.size() == 0 )
            return true;

        for ( int i = 0;i < _options.size();++i ) {
            PropertyOption<Number> listVal = _options.get( i );
            if ( decimal ) {
                if ( listVal.value().doubleValue() == value.doubleValue() )
                    return true;
            } else {
                if ( listVal.value().intValue() == value.intValue() )
                    return true;
            }
        }

        Library.logError( 7, "Property Validator" );
        return false;
    }


    /**
     * A null value passes. Bounds are inclusive and either may be null: with min 2 and max 5,
     * values 2 and 5 pass while 6 fails.
     */
    boolean validateMinMaxPropertyValue( Number min, Number max, boolean decimal, Number value ) {
        if ( value == null )
            return true;

        if ( !decimal )
            if ( !validateIsInteger( value ) )
                return false;

        if ( min != null )
            if ( min.doubleValue() > value.doubleValue() ) {
                Library.logError( 8, "Property Validator" );
                return false;
            }

        if ( max != null )
            if ( max.doubleValue() < value.doubleValue() ) {
                Library.logError( 9, "Property Validator" );
                return false;
            }
        return true;
    }


    /**
     * Validates the bound settings themselves, not a value. Each given bound must be numeric
     * (whole unless decimal) and non-negative unless allowNegatives. When both are given, min may
     * not exceed max, so min 3 with max 3 passes but min 5 with max 3 fails.
     */
    boolean validateMinMaxProperties( Object minObj, Object maxObj, boolean decimal, boolean allowNegatives ) {
        Number min = null;
        Number max = null;

        if ( minObj != null ) {
            if ( !validateNumeric( minObj, decimal ) )
                return false;

            min = ObjectConverter.toDouble( minObj );
            if ( !allowNegatives && min.doubleValue() < 0.0 ) {
                Library.logError( 10, "Property Validator" );
                return false;
            }
        }

        if ( maxObj != null ) {
            if ( !validateNumeric( maxObj, decimal ) )
                return false;

            max = ObjectConverter.toDouble( maxObj );
            if ( !allowNegatives && max.doubleValue() < 0.0 ) {
                Library.logError( 11, "Property Validator" );
                return false;
            }

            // The ordering test runs only when both bounds are present.
            if ( min != null )
                if ( min.doubleValue() > max.doubleValue() ) {
                    Library.logError( 12, "Property Validator" );
                    return false;
                }
        }
        return true;
    }



    /**
     * An empty array fails. Values go into a set one by one, so the second copy of any value is
     * caught. Each value must also pass the property's own validateValue, and the first failure
     * ends the check.
     */
    boolean validateSimpleOptions( JSONArray optionsArray, PropertyType property ) {
        int len = optionsArray.size();
        if ( len == 0 ) {
            Library.logError( 13, "Property Validator" );
            return false;
        }

        final OSet<Object> optionsSet = new OSet<Object>();

        for ( int i = 0;i < len;++i ) {
            Object obj = optionsArray.get( i );
            if ( optionsSet.contains( obj ) ) {
                Library.logError( 14, "Property Validator" );
                return false;
            }
            optionsSet.add( obj );

            if ( !property.validateValue( obj ) )
                return false;
        }
        return true;
    }


    /**
     * Works like validateSimpleOptions, except that each entry is an object whose "value" key
     * holds the value that is compared and validated.
     */
    boolean validateStringOptions( JSONArray optionsArray, PropertyStringType property ) {
        int len = optionsArray.size();
        if ( len == 0 ) {
            Library.logError( 13, "Property Validator" );
            return false;
        }

        final OSet<Object> optionsSet = new OSet<Object>();

        for ( int i = 0;i < len;++i ) {
            JSONObject o = (JSONObject)optionsArray.get( i );
            Object obj = o.get( "value" );
            if ( optionsSet.contains( obj ) ) {
                Library.logError( 14, "Property Validator" );
                return false;
            }
            optionsSet.add( obj );


            if ( !property.validateValue( obj ) )
                return false;
        }
        return true;

    }


    /**
     * The typeId chooses which PropertyNativeUtils test runs; these match the ids the property
     * types report, so PropertyStringType's typeId 10 is checked as a string. Any other typeId
     * returns false without logging.
     */
    boolean validateBasicType( Object obj, int typeId ) {
        switch ( typeId ) {
            case 11:
                if ( !PropertyNativeUtils.isNumber( obj ) ) {
                    Library.logError( 16, "Property Validator" );
                    return false;
                }
                return true;

            case 12:
                if ( !PropertyNativeUtils.isBoolean( obj ) ) {
                    Library.logError( 17, "Property Validator" );
                    return false;
                }
                return true;

            case 10:
                if ( !PropertyNativeUtils.isString( obj ) ) {
                    Library.logError( 15, "Property Validator" );
                    return false;
                }
                return true;

            case 20:
                if ( !PropertyNativeUtils.isJSONArray( obj ) ) {
                    Library.logError( 18, "Property Validator" );
                    return false;
                }
                return true;

            case 21:
                if ( !PropertyNativeUtils.isJSONObject( obj ) ) {
                    Library.logError( 19, "Property Validator" );
                    return false;
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Converts the number to int and compares it back with the original double; any difference,
     * such as a lost fractional part, fails, while 4.0 passes.
     */
    boolean validateIsInteger( Number num ) {
        if ( ObjectConverter.toInt( Double.valueOf( num.doubleValue() ) ) != num.doubleValue() ) {
            Library.logError( 20, "Property Validator" );
            return false;
        }
        return true;
    }


///////////////////////// propertySet validators ////////////////////////////////
    boolean validatePropertySimpleId( String simpleId ) {
        // Null ids and ids containing a dot are rejected, so "a.b" fails while "ab" passes.
        if ( simpleId == null ) {
            Library.logError( 21, "PropertySet.populate" );
            return false;
        }
        if ( simpleId.indexOf( "." ) != -1 ) {
            Library.logError( 22, "PropertySet.populate" );
            return false;
        }
        return true;
    }


    /**
     * Only names placed in propertyTypes by the constructor pass.
     */
    boolean validType( String type ) {
        if ( !propertyTypes.contains( type ) ) {
            Library.logError( 23, "PropertySet.populate" );
            return false;
        }
        return true;
    }


    /**
     * Returns null after logging when the entry is missing or is not a JSON object, so callers
     * must check for null before reading from it.
     */
    JSONObject propertyEntry( JSONObject propertyJSON, String propertyId ) {
        Object propertyEntry = propertyJSON.get( propertyId );
        if ( propertyEntry == null ) {
            Library.logError( 24, "PropertySet.populate" );
            return null;
        }
        if ( !PropertyNativeUtils.isJSONObject( propertyEntry ) ) {
            Library.logError( 25, "PropertySet.populate" );
            return null;
        }
        return (JSONObject)propertyEntry;
    }



    /**
     * Checks in turn that the type is present, that it is a string and that it is a known type
     * name; any failure logs and returns null.
     */
    String type( JSONObject propertyJSON ) {
        // type property
        Object type = propertyJSON.get( "type" );
        if ( type == null ) {
            Library.logError( 26, "PropertySet.populate" );
            return null;
        }
        if ( !PropertyNativeUtils.isString( type ) ) {
            Library.logError( 27, "PropertySet.populate" );
            return null;
        }
        String typeStr = ObjectConverter.toString( type );

        if ( !validType( typeStr ) )
            return null;
        return typeStr;
    }
}
