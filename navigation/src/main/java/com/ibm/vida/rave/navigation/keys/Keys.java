/*
 * Holds the integer key codes and single-bit modifier flags used for navigation; the flags can be
 * combined with bitwise OR.
 */
package com.ibm.vida.rave.navigation.keys;

/**
 * Constants for navigation
 */
public final class Keys {

	public static Keys INSTANCE = new Keys();

	public static final int ENTER = 10;

	public static final int RETURN = 13;

	public static final int ESCAPE = 27;

	public static final int TAB = 9;

	/**
	 * Each modifier is its own bit, so a mask of MOD_SHIFT | MOD_CTRL equals 12.
	 */
	public static final int MOD_SHIFT = 8;

	public static final int MOD_CTRL = 4;

	public static final int MOD_ALT = 2;

	public static final int MOD_META = 1;
	
	/** Initialize a new key set */
	private Keys() {
	}
}
