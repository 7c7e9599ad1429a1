/*
 * Host API types, each carrying a string identifier returned by value(); one type is defined.
 */
package com.ibm.vida.vizbundles.common;

/* Host API types. */
public enum HostApiTypes {
    DECORATIONS_RENDER("decoration_render");

    private final String value;

    HostApiTypes(String _value) {
        this.value = _value;
    }

    public String value() {
        return this.value;
    }
}
