/*
 * Static factories for the action operations: each method builds a new instance and passes through
 * any original style maps the operation needs in order to restore appearance later. Because every
 * call creates a fresh object, the public default style maps of one returned operation are not
 * shared with another. All constructors shown here except PanZoomOperation's are package-private,
 * so code outside this package obtains these operations through these methods.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.library.action.ActionOperation;

public class OperationsUtil {
	static public ActionOperation highlight() {
		return new HighlightOperation();
	}

	/**
	 * A null originalStyle leaves UnhighlightOperation with an empty default map, so its
	 * transition applies no styles.
	 */
	static public ActionOperation unhighlight(OMap<String, Object> originalStyle) {
		return new UnhighlightOperation(originalStyle);
	}
	
	static public ActionOperation chordHighlight() {
		return new ChordHighlightOperation();
	}
	static public ActionOperation chordUnhighlight(OMap<String, Object> chordsOriginalStyle, OMap<String, Object> groupsOriginalStyle) {
		return new ChordUnhighlightOperation(chordsOriginalStyle,groupsOriginalStyle);
	}
	static public ActionOperation chordToggle(OMap<String, Object> chordsOriginalStyle, OMap<String, Object> groupsOriginalStyle) {
		return new ChordToggleSelectionOperation(chordsOriginalStyle,groupsOriginalStyle);
	}
	static public ActionOperation chordDeselectAll(OMap<String, Object> chordsOriginalStyle, OMap<String, Object> groupsOriginalStyle) {
	    return new ChordDeselectAllOperation(chordsOriginalStyle,groupsOriginalStyle);
    }
	
	static public ActionOperation select() {
		return new SelectOperation();
	}
	static public ActionOperation deselect() {
		return new DeselectOperation();
	}
	static public ActionOperation deselectAll(OMap<String, Object> originalStyle) {
		return new DeselectAllOperation(originalStyle);
	}
	/**
	 * The given entries are copied and opacity is forced to 1 for the restore that is applied to
	 * the whole context.
	 */
	static public ActionOperation toggleSelection(OMap<String, Object> originalStyle){
		return new ToggleSelectionOperation(originalStyle);
	}

    static public ActionOperation panZoom(Zoom zoom, PanZoomOperation.ZoomContextFunction contextSelection) {
        return new PanZoomOperation(zoom, contextSelection);
    }
	
}
