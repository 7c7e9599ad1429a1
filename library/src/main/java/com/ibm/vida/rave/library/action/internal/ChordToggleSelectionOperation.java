/*
 * Toggles the selection of one chord in a chord diagram and restyles chords and groups to match.
 * The "selected" property marks a chord as chosen. The "chordReferenceCounter" property on each
 * group counts the selected chords that touch it. Both live on scene nodes, so they carry over
 * from one call to the next. Each call flips the clicked chord and adjusts the counters of its
 * source and target groups. It then restyles the groups from those counters: groups that no
 * selected chord touches are dimmed, and when no chord is selected at all, every group gets its
 * original style back.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.layout.chord.ChordData;
import com.ibm.vida.rave.core.layout.chord.GroupData;
import com.ibm.vida.rave.core.layout.chord.GroupDataStruct;
import com.ibm.vida.rave.core.layout.chord.MatrixDataStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.FiltersUtil;
import com.ibm.vida.rave.library.bundleData.ChordBundleChordDatum;

public class ChordToggleSelectionOperation extends ActionOperation{
	/**
	 * Styles for the clicked chord. The constructor fills in a stroke darkened from the node's own
	 * color, a 1pt stroke width and opacity 0.8.
	 */
	public OMap<String,Object> primaryStyleDefault = new OMap<String,Object>();
	/**
	 * Styles for chords that are not selected: opacity 0.3 and a null stroke.
	 */
	public OMap<String,Object> secondaryStyleDefault = new OMap<String,Object>();
	public OMap<String,Object> _chordsOriginalStyleDefault = new OMap<String,Object>();
	private OMap<String,Object> _groupsOriginalStyleDefault = new OMap<String,Object>();
		
	ChordToggleSelectionOperation(OMap<String,Object>chordsOriginalStyle, OMap<String,Object>groupsOriginalStyle){
		// The first evaluation on a node caches its starting color in "_rave_initialColor". Later
		// selections then darken that stored color, not a color that was already darkened.
		primaryStyleDefault.put("stroke", new ValueFunction<SceneNode,Object>() {
			public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
				Object color = context.getProperty("_rave_initialColor");
				if (color == null) {
		            if ("path".equals(context.getName())) {
		                color = context.getStyle("stroke");
		                // Paths with an empty-string stroke fall back to their fill color.
		                if ((color instanceof String) && ObjectConverter.toString(color).length() == 0) {
		                    color = context.getStyle("fill");
		                }
		            } else {
		                color = context.getStyle("fill");
		            }
		            if (color != null) {
		                context.setProperty("_rave_initialColor", color.toString());
		            }
		        }
		        return Rave.rgb(color).darker(0.3);
			}
		});
		
		primaryStyleDefault.put("stroke-width", "1pt");
		primaryStyleDefault.put("opacity", 0.8);
		secondaryStyleDefault.put("opacity", 0.3);
		secondaryStyleDefault.put("stroke", null);
		
		// A non-null argument replaces the default map as it stands. A null argument keeps the
		// built-in original styles.
		if(chordsOriginalStyle != null){
			_chordsOriginalStyleDefault = chordsOriginalStyle;
		}else{
			_chordsOriginalStyleDefault.put("opacity", 0.8);
			_chordsOriginalStyleDefault.put("stroke", null);
		}
		
		if(groupsOriginalStyle != null){
			_groupsOriginalStyleDefault = groupsOriginalStyle;
		}else{
			_groupsOriginalStyleDefault.put("opacity", 1.0);
			_groupsOriginalStyleDefault.put("stroke", null);
		}		
	}

	public void call(final Object... args) {
		// Arguments: args[0] is the clicked chord, args[1] holds all shapes, and args[2] and
		// args[3] are optional primary and secondary style maps. A Number in either style slot is
		// not taken as styles, so call(chord, shapes, 200) uses both default maps with duration
		// 200.
		final OMap<String,Object> primaryStyles = ((args.length> 2) && (args[2] != null) && !(args[2] instanceof Number)) ? (OMap<String,Object>)args[2] : primaryStyleDefault;
		final OMap<String,Object> secondaryStyles = ((args.length> 3) && (args[3] != null) && !(args[3] instanceof Number)) ? (OMap<String,Object>)args[3] : secondaryStyleDefault;
		final double duration;
		
		// Only a Number in the last position sets the duration; otherwise it is 50.
		if(args[args.length-1] != null && args[args.length-1] instanceof Number) {
			duration = ObjectConverter.toDouble(args[args.length-1]);
		} else {
			duration = 50.0d;
		}
		
		Transition t;
		final Selector allShapes = (Selector) args[1];
		Selector chordsSelection = allShapes.filter(".chord");
		
		Selector selectedChord = (Selector)args[0];
		// The clicked chord's datum must be a ChordBundleChordDatum, or the cast fails.
		final ChordData chordData = ((ChordBundleChordDatum)(selectedChord.datum())).getChordData();
		final MatrixDataStruct sourceStruct = (MatrixDataStruct)chordData.source.datum;
		final MatrixDataStruct targetStruct = (MatrixDataStruct)chordData.target.datum;
		Selector allGroupsSelection = allShapes.filter(".groupPath"); 
		// Keeps the groups whose label matches the sourceID of the chord's source or target. A
		// chord whose two ends share a label matches that one group only once.
		Selector filteredGroupsAttachedToSelectedChord = allGroupsSelection.filter(new ValueFunction<SceneNode,Boolean>(){
				@SwiftMethodOverload(skipParameters = 1)
				public Boolean getValue(SceneNode arg0, Object data, int i, int groupIndex) {
					GroupData groupData = (GroupData)data;
					String groupLabel = ObjectConverter.asString(((GroupDataStruct)groupData.datum).label);
					return groupLabel.equals(sourceStruct.sourceID) ||groupLabel.equals(targetStruct.sourceID);
				}
			});
		
		// If the selected chord was already selected, we unselect it and reset the styling of all chords + related groups
		if(ObjectConverter.toBoolean(selectedChord.property("selected"))){
			selectedChord.property("selected", null);
			Selector selectedItems = FiltersUtil.INSTANCE.selectionFilter(chordsSelection, false);
			// After the chord is unmarked, if no chord remains selected, every chord gets its
			// original style back. Otherwise only this chord is dimmed, the same as the other
			// unselected chords.
			if(selectedItems.size() == 0){
				t = chordsSelection.transition(".transitionAllChords").duration(duration);
				
				for(String key : _chordsOriginalStyleDefault.keySet()){
					t.style(key, _chordsOriginalStyleDefault.get(key));
				}
			}else{
				t = selectedChord.transition(".deselectSelectedChordTransition").duration(duration);
				for(String key : secondaryStyles.keySet()){
					t.style(key, secondaryStyles.get(key));
				}
			}
			filteredGroupsAttachedToSelectedChord.each(new CallbackFunction<SceneNode>(){

				public void run(SceneNode context, Object data, int index,
						int groupIndex) {
					Selector element = Rave.select(context);
					// The counter is decremented only while it is positive, so it never drops
					// below zero.
					int chordReferenceCounter = element.property("chordReferenceCounter") == null ? 0: ObjectConverter.asInteger(element.property("chordReferenceCounter"));
					if(chordReferenceCounter > 0) {element.property("chordReferenceCounter", chordReferenceCounter-1);}
				}});
			
		} else {
		// make selections:
			selectedChord.property("selected", true);
			
			Selector unselectedChords = FiltersUtil.INSTANCE.selectionFilter(chordsSelection, true);
			t = unselectedChords.transition("deselect").duration(duration);
			OMap<String,Object> attr = secondaryStyles;
			for(String key : attr.keySet()){
				t.style(key, attr.get(key));
			}
			
			t = selectedChord.transition("selectChord").duration(duration);
			attr = primaryStyles;
			for(String key : attr.keySet()){
				t.style(key, attr.get(key));
			}
			filteredGroupsAttachedToSelectedChord.each(new CallbackFunction<SceneNode>(){

				public void run(SceneNode context, Object data, int index,
						int groupIndex) {
					Selector group = Rave.select(context);
					int chordReferenceCounter  = group.property("chordReferenceCounter") == null ? 0: ObjectConverter.asInteger(group.property("chordReferenceCounter"));
					// A group shared by two selected chords reaches 2 and stays highlighted until
					// both are deselected.
					group.property("chordReferenceCounter", chordReferenceCounter+1);
				}	
			});
		}
		
		// Restyle the groups according to the new chord selection
		Selector selectedChords = FiltersUtil.INSTANCE.selectionFilter(chordsSelection, false);
		// With nothing selected, groups go back to their original styles whatever their counters
		// hold.
		if(selectedChords.size() == 0){
			t = allGroupsSelection.transition(".originalT").duration(duration);
			for(String key : _groupsOriginalStyleDefault.keySet()){
				t.style(key,  _groupsOriginalStyleDefault.get(key));
			}
		}else{
			final ChordToggleSelectionOperation self = this;
			allGroupsSelection.each(new CallbackFunction<SceneNode>(){
				
				public void run(SceneNode context, Object data, int index,
						int indexGroup) {
					Selector group = Rave.select(context);
					int chordReferenceCounter  = group.property("chordReferenceCounter") == null ? 0 : ObjectConverter.asInteger(group.property("chordReferenceCounter"));
					Transition tAll = Rave.select(context).transition(".tAll").duration(duration);
		            // A zero counter means no selected chord touches the group, so it is dimmed
		            // with secondaryStyleDefault, not with any secondary styles passed in args.
		            if(chordReferenceCounter  == 0){
		            	for(String key : self.secondaryStyleDefault.keySet()){
		            		tAll.style(key, self.secondaryStyleDefault.get(key));
		            	}
					}else{
						for(String key : self._groupsOriginalStyleDefault.keySet()){
		            		tAll.style(key,  self._groupsOriginalStyleDefault.get(key));
		            	}
					}
				}
			});
		}
	}
}
