/*
 * Clears every chord and group selection in a chord diagram and animates them back to their base
 * styles. The constructor copies the given base styles into its own maps, or falls back to fixed
 * defaults when a map is null. call reads the first argument as the selection of all shapes and an
 * optional trailing number as the duration.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.library.action.ActionOperation;

public class ChordDeselectAllOperation extends ActionOperation{
	
	public OMap<String,Object> chordsOriginalStyleDefault = new OMap<String,Object>();
	public OMap<String,Object> groupsOriginalStyleDefault = new OMap<String,Object>();
		
	/**
	 * Entries are copied, so later puts on the caller's maps do not change these maps. The
	 * defaults are opacity 0.8 and no stroke for chords, and opacity 1.0 and no stroke for groups.
	 */
	ChordDeselectAllOperation(OMap<String,Object> chordsOriginalStyle, OMap<String,Object> groupsOriginalStyle){
		if(chordsOriginalStyle != null){
			for(String key : chordsOriginalStyle.keySet()){
				chordsOriginalStyleDefault.put(key, chordsOriginalStyle.get(key));
			}
		}else{
			chordsOriginalStyleDefault.put("opacity", 0.8);
			chordsOriginalStyleDefault.put("stroke", null);
		}
		
		if(groupsOriginalStyle != null){
			for(String key : groupsOriginalStyle.keySet()){
				groupsOriginalStyleDefault.put(key, groupsOriginalStyle.get(key));
			}
		}else{
			groupsOriginalStyleDefault.put("opacity", 1.0);
			groupsOriginalStyleDefault.put("stroke", null);
		}
	}

	@Override
	public void call(Object... args) {
		if(args == null) {
			return;
		}
		final double duration;
		
		// A trailing number sets the duration; for example, call(shapes, 300) animates over 300,
		// and otherwise 100 is used.
		if(args[args.length-1] != null && args[args.length-1] instanceof Number) {
			duration = ObjectConverter.toDouble(args[args.length-1]);
		} else {
			duration = 100.0d;
		}
		
		Selector allShapes = (Selector)args[0];
		Selector chordsSelection = allShapes.filter(".chord");
		Transition t;
		
		// Removing _rave_initialColor makes the toggle operation's stroke function read each
		// chord's color again the next time it is selected.
		chordsSelection.property("selected",  null).property("_rave_initialColor", null);
		t = chordsSelection.transition("deselectAllChords").duration(duration);
		OMap<String,Object> attr = chordsOriginalStyleDefault;
		for(String key : attr.keySet()){
			t.style(key, attr.get(key));
		}
		
		Selector groupsSelection = allShapes.filter(".groupPath"); 
		// Resetting the reference counter matches the cleared chord selection, so the toggle
		// operation counts from zero again.
		groupsSelection.property("chordReferenceCounter", null);
		t = groupsSelection.transition("deselectAllGroups").duration(duration);
		attr = groupsOriginalStyleDefault;
		for(String key : attr.keySet()){
			t.style(key,  attr.get(key));
		}
	}
}
