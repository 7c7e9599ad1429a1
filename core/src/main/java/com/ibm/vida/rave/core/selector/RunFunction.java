package com.ibm.vida.rave.core.selector;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * A function taking a context and any number of arguments, such as the function given to
 * {@link Selection#call(RunFunction, Object...)} or an event listener of a dispatcher.
 *
 * @param <T> the type of the context
 */
@FunctionClass("run")
@SwiftClosure("run")
public interface RunFunction<T> {

    /**
     * @param context the context (for call: the selection itself)
     * @param args the arguments
     * @return a result, where the caller uses one
     */
    Object run(T context, Object... args);
}
