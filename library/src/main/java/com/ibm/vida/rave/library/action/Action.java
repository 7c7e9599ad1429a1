package com.ibm.vida.rave.library.action;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

/**
 * User visible interface for RAVE actions
 */
@FunctionClass("call")
public abstract class Action {

    /*
     * Manage binding
     */

    public abstract void autoBind(boolean autobind);

    /*
     * Manage function to run on action trigger
     */

    public abstract Action setOperation(ActionOperation operation);

    /**
     * Both methods are abstract, so each concrete action decides how config names map to values.
     */
    public abstract Object get(String config);

    public abstract void call(Object... argsToPass);

}
