package com.ibm.vida.rave.core.context;

/**
 * This class holds the mode in which Rave is currently running: DEFAULT or IMAGE_SERVICE.
 * 
 * The MODE variable represents the current mode the Rave process is in. 
 */
public final class RaveOperationalMode {
    public static final int DEFAULT = 0;
    public static final int IMAGE_SERVICE = 1;

    private RaveOperationalMode() {}

    /**
     * MODE is a public, writable static. It holds DEFAULT or IMAGE_SERVICE and starts as DEFAULT.
     */
    public static int MODE = RaveOperationalMode.DEFAULT;

}
