/*
 * Declares a callback that, given a context, a number y and a reverse flag, returns an arbitrary
 * tween value.
 */
package com.ibm.vida.rave.core.transition;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

@FunctionClass(
    value = "tween",
    contextInvocation = true
)
@SwiftClosure("tween")
public interface Tween<C> {
    Object tween(C context, double y, boolean reverse);
}
