/*
 * Creates the Interpolator for one node from the node, its bound data, its index and its group
 * index; Transition.attrTween and styleTween accept one.
 */
package com.ibm.vida.rave.core.transition;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.interpolate.Interpolator;

@FunctionClass(value = "create", contextInvocation = true)
@SwiftClosure(value = "create")
public interface TransitionInterpolatorFactory<C> {

    public Interpolator<?> create(C context, Object data, int index, Object groupIndex);

}
