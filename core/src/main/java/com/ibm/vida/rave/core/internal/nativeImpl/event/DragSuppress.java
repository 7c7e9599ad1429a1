/*
 * Supplies a Suppress callback for a drag target; the one dragSuppress returns has an empty body,
 * so calling it with either flag value has no effect and the target argument is never read.
 */
package com.ibm.vida.rave.core.internal.nativeImpl.event;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

public final class DragSuppress {

    @SwiftClosure("suppress")
    @FunctionClass("suppress")
    public interface Suppress {
        void suppress(final boolean suppressClick);
    }

    public static Suppress dragSuppress(Object target) {
        return new Suppress() {
            @Override
            public void suppress(final boolean suppressClick) {
            }
        };
    }
}
