/*
 * Reverses a selection on the elements given as the first argument by clearing their "selected"
 * property. If the context filtered by selectionFilter with false is then empty, the context
 * filtered with true is animated back to the original style. Otherwise only these elements are
 * animated to the dimmed primary style.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.FiltersUtil;

public class DeselectOperation extends ActionOperation {
	
	/**
	 * Applied to the deselected elements when the filtered context is not empty; a non-Number
	 * third argument replaces it for that call.
	 */
	public OMap<String, Object> primaryStyleDefault = new OMap<String, Object>();
	public OMap<String, Object> originalStyleDefault = new OMap<String, Object>();
	
    DeselectOperation(){
    	primaryStyleDefault.put("opacity", 0.3);
    	originalStyleDefault.put("opacity", 1.);
    }
    
	@Override
	public void call(Object... args) {
		
	    // 0 - selection
		// 1 - context selection
		// 2 - primaryStyle
		// last - duration
		OMap<String, Object> primaryStyles = (args.length > 2 && args[2]!= null && !(args[2] instanceof Number )) ? (OMap<String, Object>)args[2] :  primaryStyleDefault;
		OMap<String, Object> originalStyles = originalStyleDefault ;
		
		double duration = 100; // duration where not specified 
		if (args[args.length - 1] != null && args[args.length - 1] instanceof Number) {
			duration = ObjectConverter.toDouble(args[args.length - 1]);
		}
		
		
		((Selector)args[0]).property("selected", null);
		
		Selector selectedItems = FiltersUtil.INSTANCE.selectionFilter( (Selector) args[1],false);
		if (selectedItems.size() == 0){
			Selector context = FiltersUtil.INSTANCE.selectionFilter( (Selector) args[1],true) ;
        	context.transition("__rave_bundle_action_selection__").duration(duration).style(originalStyles);
		} else {

			((Selector)args[0]).transition("__rave_bundle_action_selection__").duration(duration).style(primaryStyles);             
        }
		
	}

}
