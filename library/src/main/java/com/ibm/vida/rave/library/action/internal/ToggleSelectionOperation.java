/*
 * Flips the selection state of the elements in the first argument. Selecting marks them, dims the
 * context filtered by selectionFilter with true to the secondary style, and emphasises the
 * elements with the primary style. Deselecting clears the mark and then either restores the whole
 * context to the original style, when the filter with false yields nothing, or dims only these
 * elements. Style maps come from arguments 2 and 3 unless those are absent, null or a Number, and
 * a trailing Number sets the duration.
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

public class ToggleSelectionOperation extends ActionOperation {
	
	public OMap<String, Object> primaryStyleDefault = new OMap<String, Object>();
	public OMap<String, Object> secondaryStyleDefault = new OMap<String, Object>();
	public OMap<String, Object> originalStyleDefault = new OMap<String, Object>();

	ToggleSelectionOperation(OMap<String, Object> originalStyle) {
        // The stroke is derived from a colour cached on the node as "_rave_initialColor", so later
        // toggles darken the first colour seen rather than a stroke that was already darkened.
        // Nodes other than path and polygon use their fill style; for those two, an empty fill
        // string falls back to the stroke style and then to the computed fill darkened by 0.3.
        primaryStyleDefault.put("stroke", new ValueFunction<SceneNode, Object>() {
            @Override
            public Object getValue(SceneNode context, 
                    Object datum, int index, int groupNodeIndex) {
                // get the initial color
                Object color = context.getProperty("_rave_initialColor");
                if (color == null) {
                    if (!"path".equals(context.getName()) && !"polygon".equals(context.getName())) {
                        color = context.getStyle("fill");
                    } else {
                        color = context.getStyle("fill");
                        if (color instanceof String && ObjectConverter.toString(color).length() == 0) {
                            color = context.getStyle("stroke");
                            if (color instanceof String && ObjectConverter.toString(color).length() == 0) {
                                color = Rave.rgb(context.getComputedStyle("fill")).darker(0.3);
                            }
                        }
                    }
                    // The cache is written only for a non-null colour and stores its string form,
                    // so a node without a colour is looked up again on the next call.
                    if(color != null){
                    	context.setProperty("_rave_initialColor", color.toString());	
                    }
                }
                return Rave.rgb(color).darker(0.3);
            }
        });
        primaryStyleDefault.put("stroke-width", "2px");
        primaryStyleDefault.put("opacity", 1.);
        secondaryStyleDefault.put("opacity", 0.3);
    	// Entries are copied, so later additions to the caller's map do not reach this operation,
    	// and opacity is then forced to 1 whatever the caller passed.
    	if (originalStyle != null) {
    		for (String key : originalStyle.keySet()) {
				originalStyleDefault.put(key, originalStyle.get(key));
			}
    	}
    	originalStyleDefault.put("opacity", 1.);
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
		
		// This default is shorter than the 100 used by select and deselect.
		double duration = 50; // duration where not specified 
		if (args[args.length - 1] != null && args[args.length - 1] instanceof Number) {
			duration = ObjectConverter.toDouble(args[args.length - 1]);
		}
		
		Selector selected =(Selector) args[0]; 
		if (ObjectConverter.toBoolean(selected.property("selected"))) {
			selected.property("selected", null);
			
			Selector selectedItems = FiltersUtil.INSTANCE.selectionFilter( (Selector) args[1],false);
	        // When the filter yields nothing, the whole context rather than just a filtered part
	        // goes back to the original style.
	        if (selectedItems.size() == 0){
	        	Transition tAll = ((Selector)args[1]).transition("__rave_bundle_action_selection__").duration(duration);
	        	for(String key : originalStyleDefault.keySet()) {
	        		tAll.style(key, originalStyleDefault.get(key));
	            }
	        } else {
	        	Transition t = selected.transition("__rave_bundle_action_selection__").duration(duration);
	        	for(String key : secondaryStyles.keySet()) {
	        		t.style(key, secondaryStyles.get(key));
	        	}             
	        }
			
		} else {
			selected.property("selected", true);
	        Selector context = FiltersUtil.INSTANCE.selectionFilter( (Selector) args[1],true) ;
        	Transition t = context.transition("__rave_bundle_action_selection__").duration(duration);
    		OMap<String,Object> attr = secondaryStyles;
        	for(String key : attr.keySet()) {
        		t.style(key,attr.get(key));
        	}
    
        	Transition t2 = selected.transition("__rave_bundle_action_selection__").duration(duration);
    		attr = primaryStyles;
        	for(String key : attr.keySet()) {
        		t2.style(key,attr.get(key));
        	}
			
		}		
	}

}
