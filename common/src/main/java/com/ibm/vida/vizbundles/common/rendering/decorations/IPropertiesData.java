/*
 * Single-method accessor exposing an IProperties instance to decoration code.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

public interface IPropertiesData {

    IProperties getProperties();
}
