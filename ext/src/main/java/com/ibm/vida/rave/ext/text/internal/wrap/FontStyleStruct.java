/*
 * Holds the parts of a CSS font shorthand. toString joins them into the string assigned to the
 * canvas context's font, which by default is "normal normal normal 10px/normal 'sans serif'".
 */
package com.ibm.vida.rave.ext.text.internal.wrap;

public class FontStyleStruct {
    public String fontStyle     = "normal";
    public String fontVariant   = "normal";
    public String fontWeight    = "normal";
    public String fontSize      = "10px";
    public String lineHeight    = "normal";
    public String fontFamily    = "'sans serif'";

    @Override
    public String toString () {
        return (fontStyle + " " +
                fontVariant + " " +
                fontWeight + " "  +
                fontSize + "/" +
                lineHeight + " " +
                fontFamily
        );
    }
}
