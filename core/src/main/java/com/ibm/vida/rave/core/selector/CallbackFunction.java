package com.ibm.vida.rave.core.selector;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * A function called for each element of a selection (see {@link Selection#each(CallbackFunction)}).
 *
 * @param <T> the type of the context (usually the scene node)
 */
@FunctionClass("run")
@SwiftClosure("run")
public interface CallbackFunction<T> {

    /**
     * @param context the current element
     * @param data the datum bound to the element
     * @param index the index of the element within its group
     * @param groupIndex the index of the group
     */
    void run(T context, Object data, int index, int groupIndex);
}
