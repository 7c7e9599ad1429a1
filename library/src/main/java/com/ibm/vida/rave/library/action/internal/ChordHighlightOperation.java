/*
 * Dims the chords that do not touch a given group segment, but only while selectionFilter with
 * false returns no chords. The first argument holds the group, whose label is compared with each
 * chord's source and target IDs. The second argument holds the chords, and an optional trailing
 * number sets the duration (default 100).
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.layout.chord.ChordData;
import com.ibm.vida.rave.core.layout.chord.GroupData;
import com.ibm.vida.rave.core.layout.chord.GroupDataStruct;
import com.ibm.vida.rave.core.layout.chord.MatrixDataStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.FiltersUtil;
import com.ibm.vida.rave.library.bundleData.ChordBundleChordDatum;

public class ChordHighlightOperation extends ActionOperation{
	ChordHighlightOperation(){
		
	}

	public void call(final Object...args) {
		// An empty argument list does nothing.
		if(args.length == 0) {
			return;
		}
		
		final double duration;
		
		if(args[args.length-1] != null && args[args.length-1] instanceof Number) {
			duration = ObjectConverter.toDouble(args[args.length-1]);
		} else {
			duration = 100.0d;
		}
		
		final Selector selected = (Selector)args[0];
		Selector selectedItems = FiltersUtil.INSTANCE.selectionFilter((Selector)args[1], false);
		// When that filter returns any chord, nothing is dimmed, so the current selection styling
		// stays in place.
		if(selectedItems.size() == 0)
			((Selector)args[1]).filter(
					new ValueFunction<SceneNode, Boolean>() {
						@Override
						public Boolean getValue(SceneNode context, Object data, int i, int groupIndext) {
							ChordData currentChord = ((ChordBundleChordDatum)data).getChordData();
							GroupData currentGroupSegmentData = (GroupData)selected.datum();
							// A chord stays out of the dimmed set when its sourceID or its
							// targetID, read as a string, equals the group label. For example,
							// with label "A", chords A→B and C→A are left as they are and the rest
							// fade to opacity .1.
							if(ObjectConverter.asString(((MatrixDataStruct)currentChord.source.datum).sourceID).equals(((GroupDataStruct)currentGroupSegmentData.datum).label) ||
									ObjectConverter.asString(((MatrixDataStruct)currentChord.source.datum).targetID).equals(((GroupDataStruct)currentGroupSegmentData.datum).label))
								return false;
							else
								return true;		
						}	
					}
					).transition().duration(duration).style("opacity", ".1");
	}
		
}
