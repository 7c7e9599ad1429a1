/*
 * Animates the elements in the first argument to a style map under the highlight transition name,
 * and leaves alone any element whose "selected" property converts to true. Subclasses supply the
 * default map; a non-Number second argument overrides it, and a trailing Number sets the duration,
 * which is 100 otherwise.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.library.action.ActionOperation;

public class SetAttributes extends ActionOperation {
	
	/**
	 * Empty here; HighlightOperation fills it and UnhighlightOperation may replace it with the
	 * caller's map, so the loop in call applies nothing while it stays empty.
	 */
	public OMap<String, Object> primaryStyleDefault = new OMap<String, Object>();

	@Override
	public void call(Object... args) {
		// check that context is not overruled by selection
		Selector selected =(Selector) args[0]; 
		if (ObjectConverter.toBoolean(selected.property("selected"))) {
			return;
		}
		
		OMap<String, Object> primaryStyles = (args.length > 1 && args[1]!= null && !(args[1] instanceof Number )) ? (OMap<String, Object>)args[1]: primaryStyleDefault;
		
		double duration = 100; // duration where not specified 
		if (args[args.length - 1] != null && args[args.length - 1] instanceof Number) {
			duration = ObjectConverter.toDouble(args[args.length - 1]);
		}
		
		Transition t = ((Selector)args[0]).transition("__rave_bundle_action_highlight__").duration(duration);
		OMap<String,Object> attr = primaryStyles;
		for(String key : attr.keySet()) {
			t.style(key,attr.get(key));
		}
	}
	
}
