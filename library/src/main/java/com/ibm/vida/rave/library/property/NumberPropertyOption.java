/*
 * Wraps a number as an option whose id is the number itself and whose label is its String.valueOf
 * text.
 */
package com.ibm.vida.rave.library.property;

public class NumberPropertyOption implements PropertyOption<Number> {
    private final Number _value;

    public NumberPropertyOption( Number value ) {
        _value = value;
    }

    @Override
    public Number value() {
        return _value;
    }

    @Override
    public Number id() {
        return value();
    }

    @Override
    public String label() {
        // A null value yields the label "null".
        return String.valueOf( _value );
    }
}
