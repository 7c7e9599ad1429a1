/*
 * Marks the elements in the first argument as selected and animates them to an emphasised primary
 * style. The context filtered by selectionFilter with true is animated to a dimmed secondary
 * style. Both transitions use the selection transition name shared with the deselect and toggle
 * operations, and both run for the same duration, which comes from a trailing Number argument or
 * defaults to 100.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.FiltersUtil;

public class SelectOperation extends ActionOperation {
	
	public OMap<String, Object> primaryStyleDefault = new OMap<String, Object>();
	public OMap<String, Object> secondaryStyleDefault = new OMap<String, Object>();
	
    SelectOperation(){
    	// The stroke is computed per node from that node's own fill style, darkened by 0.3, and
    	// opacity 1 makes an element that was earlier dimmed to 0.3 fully opaque again.
    	primaryStyleDefault.put("stroke", new ValueFunction<SceneNode,Object>() {
			@Override
			public Object getValue(SceneNode context, Object datum,int index, int groupIndex) {
				return Rave.rgb(Rave.select(context).style("fill")).darker(.3);
			}
			});
		primaryStyleDefault.put("stroke-width", "2px");
		primaryStyleDefault.put("opacity", 1.);
    	secondaryStyleDefault.put("opacity", 0.3);
    }
    
	@Override
	public void call(Object... args) {
		
	    // 0 - selection
		// 1 - context selection
		// 2 - primaryStyle
		// 3 - secondaryStyle
		// last - duration
		OMap<String, Object> primaryStyles = (args.length > 2 && args[2]!= null && !(args[2] instanceof Number )) ? (OMap<String, Object>)args[2] :  primaryStyleDefault;
		OMap<String, Object> secondaryStyles = (args.length > 3 && args[3]!= null && !(args[3] instanceof Number )) ? (OMap<String, Object>)args[3] : secondaryStyleDefault;
		
		double duration = 100; // duration where not specified 
		if (args[args.length - 1] != null && args[args.length - 1] instanceof Number) {
			duration = ObjectConverter.toDouble(args[args.length - 1]);
		}
		
		
		((Selector)args[0]).property("selected", true);
		
		Selector context = FiltersUtil.INSTANCE.selectionFilter( (Selector) args[1],true);
		
    	Transition t = ((Selector)args[0]).transition("__rave_bundle_action_selection__").duration(duration);
    	OMap<String,Object> attr = primaryStyles;
    	for(String key : attr.keySet()) {
    		t.style(key,attr.get(key));
    	}
    	
    	Transition t2 = context.transition("__rave_bundle_action_selection__").duration(duration);
    	attr = secondaryStyles;
    	for(String key : attr.keySet()) {
    		t2.style(key,attr.get(key));
    	}
    	
		
	}

}
