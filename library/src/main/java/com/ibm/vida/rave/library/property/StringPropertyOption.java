/*
 * Holds one allowed value of a string property with its message id. The value also serves as the
 * option's id, and the label is looked up in the shared message registry by the message id, with
 * the value passed alongside.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class StringPropertyOption implements PropertyOption<String> {
    private final String _value;
    private final String _messageID;
    private MessagesRegistry _messages;

    public StringPropertyOption( String value, String messageID, MessagesRegistry messages ) {
        _value = value;
        _messageID = messageID;
        _messages = messages;
    }

    @Override
    public String value() {
        return _value;
    }

    @Override
    public String label() {
        return _messages._nls( _messageID, _value );

    }


    @Override
    public String id() {
        return value();
    }


}
