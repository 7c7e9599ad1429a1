/*
 * Receives info strings and DecorationError reports raised while decorating.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

public interface INotifyHandler {

    void info(String _message);

    void error(DecorationError _error);
}
