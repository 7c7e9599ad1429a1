/*
 * Stores bindings in a three-level map from action to target to event, so each triple has at most
 * one binding. addBinding creates missing levels on demand, removeBinding takes out one entry, and
 * the getters flatten the map into arrays.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;

import java.util.Map;

public class BindingManager {
	
	private final ES6Map<String, ES6Map<String, ES6Map<String, Binding>>> bindingMap;
	
	public BindingManager(){
		bindingMap = ES6Map.create();
	}
	
	public void addBinding(String action, String target, String event){
		ES6Map<String, ES6Map<String, Binding>> actionBinding = bindingMap.get(action);
		if(actionBinding == null){
			actionBinding = ES6Map.create();
			bindingMap.set(action,  actionBinding);
		}
		ES6Map<String, Binding> targetEvents = actionBinding.get(target);
		if(targetEvents == null){
			targetEvents = ES6Map.create();
			actionBinding.set(target,  targetEvents);
		}		
		// Adding the same triple again replaces the stored binding with a new one.
		targetEvents.set(event,  new Binding(action, target, event));
	}
	
	public Binding removeBinding(String action, String target, String event){
		Binding existingBinding = null;
		ES6Map<String, ES6Map<String, Binding>> actionBinding = bindingMap.get(action);
		if(actionBinding != null){
			ES6Map<String, Binding> targetEvents = actionBinding.get(target);
			if(targetEvents != null){
				existingBinding = targetEvents.get(event);	
				// Only the event entry is removed; emptied target and action maps stay in place.
				// The method returns null when any level is missing.
				targetEvents.remove(event);
			}
		}
		return existingBinding;
	}
	
	public ArrayEx<Binding> getBindings(){
		ArrayEx<Binding> bindings = new ArrayEx<Binding>();
		for(String action : bindingMap.keys()){
			// concat returns a new array, so the result is reassigned on each pass.
			bindings = bindings.concat(getBindingsForAction(action));
		}
		return bindings;
	}
	
	public ArrayEx<Binding> getBindingsForAction(String action) {
		ArrayEx<Binding> bindings = new ArrayEx<Binding>();
		ES6Map<String, ES6Map<String, Binding>> targets = bindingMap.get(action);
		// An unknown action gives an empty array rather than null.
		if(targets != null){
			for(Map.Entry<String, ES6Map<String, Binding>> target : targets.entries()){
				for(Map.Entry<String, Binding> event : target.getValue().entries()){
					bindings.add(event.getValue());
				}	
			}
		}
		return bindings;
	}
}
