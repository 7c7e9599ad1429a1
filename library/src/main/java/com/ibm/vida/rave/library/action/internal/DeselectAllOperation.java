/*
 * Clears the selected flag and the cached initial color on the first argument's nodes, then
 * animates them back to their base style in a transition named by the selection namespace
 * constant.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.library.action.ActionOperation;

public class DeselectAllOperation extends ActionOperation{
	public OMap<String,Object> originalStyleDefault = new OMap<String,Object>();
		
	DeselectAllOperation(OMap<String,Object> originalStyle){
		if(originalStyle != null){
			for(String key : originalStyle.keySet()){
				originalStyleDefault.put(key, originalStyle.get(key));
			}
		}
		// Set after the copy, so opacity always ends up 1.0; a passed opacity of 0.5 is
		// overwritten.
		originalStyleDefault.put("opacity", 1.0);
	}

	@Override
	public void call(Object... args) {
	    if(args == null) {
			return;
		}
		final double duration;
		
		// A trailing number such as 250 sets the duration; otherwise 100 is used.
		if(args[args.length-1] != null && args[args.length-1] instanceof Number) {
			duration = ObjectConverter.toDouble(args[args.length-1]);
		} else {
			duration = 100.0d;
		}

		((Selector)args[0]).property("selected",  null).property("_rave_initialColor", null);
		Transition t = ((Selector)args[0]).transition(CommonOperationNamespaces.ACTION_NAMESPACE_SELECTION).duration(duration);
		OMap<String,Object> attr = originalStyleDefault;
		for(String key : attr.keySet()){
			t.style(key, attr.get(key));
		}
	}
	
	

}
