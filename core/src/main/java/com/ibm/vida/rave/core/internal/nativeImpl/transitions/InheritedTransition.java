/*
 * Stores and reads back a TransitionInfo in the current Rave context's data under one fixed key,
 * so a transition set through set can be read later by any caller using that same context.
 */
package com.ibm.vida.rave.core.internal.nativeImpl.transitions;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.internal.transitions.TransitionInfo;

public final class InheritedTransition {
    @InlineStringConstant
    private static final String INHERITED_TRANSITION_KEY = "INHERITED_TRANSITION_KEY";

    public static TransitionInfo get() {
        // The cast throws ClassCastException if something other than a TransitionInfo was stored
        // under this key.
        return (TransitionInfo) RaveContextManager.INSTANCE.getRaveContext().getData(INHERITED_TRANSITION_KEY);
    }

    public static void set(TransitionInfo inherited) {
        RaveContextManager.INSTANCE.getRaveContext().putData(INHERITED_TRANSITION_KEY, inherited);
    }
}
