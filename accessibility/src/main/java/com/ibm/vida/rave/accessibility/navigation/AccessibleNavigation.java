package com.ibm.vida.rave.accessibility.navigation;

/**
 *  The AccessibleNavigation class.
 *
 * @remarks
 * The AccessibleNavigation class.
 */
public final class AccessibleNavigation {

    /**
     * The AccessibleNavigation instance.
     */
    public static final AccessibleNavigation INSTANCE = new AccessibleNavigation();

    /**
     * Only INSTANCE exists.
     */
    private AccessibleNavigation() {
    }

    /**
     * Returns a new instance of the AccessibleKeyboard class.
     *
     * @return An instance of an AccessibleKeyboard.
     *
     */
    public AccessibleKeyboard keyboard() {
        // Each call returns a fresh AccessibleKeyboard; none is cached or shared.
        return new AccessibleKeyboard();
    }
}
