/*
 * Offers a palette choice by string id, which serves as both id and value, with a label read from
 * the messages registry.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class PalettePropertyOption implements PropertyOption<String> {
    private final String _id;
    private final String _label;
    private final MessagesRegistry _messages;

    public PalettePropertyOption( String id, String label, MessagesRegistry messages ) {
        _id = id;
        _label = label;
        _messages = messages;
    }

    @Override
    public String value() {
        return _id;
    }

    @Override
    public String id() {
        return _id;
    }

    @Override
    public String label() {
        // The lookup runs on every call, and the label key is also passed as the second argument.
        return _messages._nls( _label, _label );
    }
}
