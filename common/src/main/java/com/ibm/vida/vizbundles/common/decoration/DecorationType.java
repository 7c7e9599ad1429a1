/*
 * Enumerates three key-driver decorations: up, down and none.
 */
package com.ibm.vida.vizbundles.common.decoration;

public enum DecorationType {
	KeyDriverUp,
	KeyDriverDown,
	KeyDriverNone
}
