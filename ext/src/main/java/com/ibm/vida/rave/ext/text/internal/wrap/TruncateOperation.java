/*
 * Truncates or clips the text to one line at the fixed font size.
 */
package com.ibm.vida.rave.ext.text.internal.wrap;

public class TruncateOperation extends TextOperation {

    @Override
    protected void _doRun (TextData lines) {
        createContext();
        this._initFont(lines, _font, _fontSize);
        this._truncateOrClip(_text, lines);
    }
}
