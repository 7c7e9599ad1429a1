/*
 * Undoes chord dimming once selectionFilter with false returns no chords, by animating every chord
 * in the second argument back to the base opacity: 0.8 unless a chord style map is given. An
 * optional trailing number sets the duration, default 100.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.FiltersUtil;

public class ChordUnhighlightOperation extends ActionOperation{
	public OMap<String,Object> _chordOriginalStyleDefault = new OMap<String,Object>();
	
	ChordUnhighlightOperation(OMap<String,Object>chordOriginalStyle, OMap<String,Object>groupsOriginalStyle){
		// The given map is kept by reference, and call reads only its opacity entry.
		if(chordOriginalStyle != null){
			_chordOriginalStyleDefault = chordOriginalStyle;
		}else{
			_chordOriginalStyleDefault.put("opacity", 0.8);
		}
	}	
		
	public void call(Object...args) {
		double duration;
		if(args[args.length - 1] != null && args[args.length - 1] instanceof Number) {
			duration = ObjectConverter.toDouble(args[args.length - 1]);
		} else {
			duration = 100.0d;
		}
		
		// When the filter returns any chord, the chords keep their selection styling.
		Selector selectedItems = FiltersUtil.INSTANCE.selectionFilter((Selector)args[1], false);
		if(selectedItems.size() == 0)
			((Selector)args[1]).property("stroke",  null).transition().duration(duration).style("opacity", _chordOriginalStyleDefault.get("opacity"));
	}
}
