/*
 * Offers an integer enum choice whose id equals its value and whose label comes from the messages
 * registry.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class EnumPropertyOption implements PropertyOption<Integer> {
    private final Integer _value;
    private final String _label;
    private final MessagesRegistry _messages;

    public EnumPropertyOption( int value, String label, MessagesRegistry messages ) {
        _value = value;
        _label = label;
        _messages = messages;
    }

    @Override
    public Integer value() {
        return _value;
    }

    @Override
    public Integer id() {
        return value();
    }

    @Override
    public String label() {
        // The label text is passed as both arguments of _nls, and the lookup runs on each call to
        // label().
        return _messages._nls( _label, _label );
    }
}
