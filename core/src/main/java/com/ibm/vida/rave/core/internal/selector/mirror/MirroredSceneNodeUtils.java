package com.ibm.vida.rave.core.internal.selector.mirror;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;

/**
 * Helpers of the mirrored scene nodes.
 */
public final class MirroredSceneNodeUtils {

    private MirroredSceneNodeUtils() {
    }

    /**
     * Runs the update on the Rave timer, from its next frame on until it returns true, so that it sees the node once
     * the changes in progress are done.
     */
    public static void wrapTimer(TimerEvent update) {
        // The event stays on the timer until its run returns true, so an event that always returns
        // true runs once.
        Rave.timer.addEvent(update);
    }
}
