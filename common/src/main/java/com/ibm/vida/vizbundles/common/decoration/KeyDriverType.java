/*
 * Lists the key-driver directions as lowercase constants, in the order down, up, none.
 */
package com.ibm.vida.vizbundles.common.decoration;

public enum KeyDriverType {
	down,
	up,
	none
}
