/*
 * Four axis roles; AxisUtil maps each to a default chart side.
 */
package com.ibm.vida.vizbundles.common;

public enum AxisRole {
    X1, X2, Y1, Y2;
}
