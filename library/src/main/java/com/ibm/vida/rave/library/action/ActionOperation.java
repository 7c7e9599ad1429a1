package com.ibm.vida.rave.library.action;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

@FunctionClass("call")
public abstract class ActionOperation {

    /**
     * @param argsToPass
     *            the arguments passed to the operation when the action is called.
     */
    public abstract void call(Object... argsToPass);

    /*
     * Implementers override this as needed; by default no value is returned.
     */

    public Object get(String config) {
        // Any config name yields null unless a subclass overrides this, so callers must handle
        // null.
        return null;
    }
}
