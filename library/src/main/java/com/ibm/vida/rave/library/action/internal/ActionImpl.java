/*
 * Holds one configured action: a replaceable operation that call and get forward to, plus bind and
 * unbind callbacks and an auto-bind flag. Each setter swaps a null argument for a shared
 * do-nothing object, so the operation and callbacks are never null and forwarding needs no null
 * checks. The setters return the instance so calls can be chained.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.library.action.Action;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.BundleUtils.BindingOperation;
import com.ibm.vida.rave.library.framework.meta.ActionMeta;

@FunctionClass("call")
public class ActionImpl extends Action
{
    
    private final ActionMeta _meta;
    private boolean _autoBind = true;
    /**
     * Starts as the no-op operation, so call before setOperation does nothing and get returns
     * null.
     */
    private ActionOperation _actionFunction = NO_OP_FUNCTION;
    private BindingOperation _binding = NO_OP_BINDING_FUNCTION;
    private BindingOperation _unbinding = NO_OP_BINDING_FUNCTION;


    protected ActionImpl(ActionMeta meta) {
        this._meta = meta; 
    }

    protected ActionMeta meta() {
        return this._meta;
    }

    public Action setOperation(ActionOperation f) {
        this._actionFunction = (f != null? f: NO_OP_FUNCTION);
		return this;
    }
    
    public ActionImpl setBindFn(BindingOperation f) {
        this._binding = f != null? f: NO_OP_BINDING_FUNCTION;
		return this;
    }
    
    public ActionImpl setUnbindFn(BindingOperation f) {
        this._unbinding = f != null? f: NO_OP_BINDING_FUNCTION;
		return this;
    }
    public boolean autoBind(){
       return  _autoBind;
    }
    
    /**
     * Turning auto-bind off runs the unbind callback at once. Turning it on runs nothing here; the
     * bind callback runs only when the manager applies bindings.
     */
    public void autoBind(boolean bind) {
        this._autoBind = bind;
        if(_autoBind == false)
        	_unbinding.call();
    }

    public BindingOperation getBinding(){
    	return _binding;
    }
    
    public BindingOperation getUnBind() {
    	return _unbinding;
    }

    public ActionOperation getOperation(){
    	return _actionFunction;
    }

    /**
     * Forwards to the current operation; with the no-op default, every id yields null.
     */
    public Object get(String id) {
        return this._actionFunction.get(id);
    }

    public void call(Object... args){
        this._actionFunction.call(args);
    }
  
    /**
     * One instance is shared by every action; it keeps no state.
     */
    private static final ActionOperation NO_OP_FUNCTION = new ActionOperation(){
    	
		public void call(Object... args) { }
		public Object get(String id) { return null; }
		
		};
		
    private static final BindingOperation NO_OP_BINDING_FUNCTION = new BindingOperation() {
		public void call() { }
	};
}
