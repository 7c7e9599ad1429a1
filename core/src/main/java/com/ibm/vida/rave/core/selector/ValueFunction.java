package com.ibm.vida.rave.core.selector;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * A function computing a value for an element of a group: d3's <code>function(d, i, j)</code> with
 * <code>this</code> passed as the context.
 *
 * @param <C> the type of the context (usually the scene node)
 * @param <R> the type of the computed value
 */
@FunctionClass("getValue")
@SwiftClosure("getValue")
public interface ValueFunction<C, R> {

    /**
     * @param context the context, usually the current node
     * @param data the datum bound to the element
     * @param index the index of the element within its group
     * @param groupIndex the index of the group, or -1 where there is none
     * @return the computed value
     */
    R getValue(C context, Object data, int index, int groupIndex);
}
