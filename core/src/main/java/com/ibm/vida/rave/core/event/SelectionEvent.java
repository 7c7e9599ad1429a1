package com.ibm.vida.rave.core.event;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * Fired on a node when it becomes selected or unselected.
 */
public class SelectionEvent extends Event {

	/** The selected nodes at the time of the event. */
	public ArrayEx<SceneNode> selection;

	/** Whether the target is selected. */
	public boolean selected;

	/** Whether the target was selected before. */
	public boolean previouslySelected;

	/**
	 * selection starts null and both flags false. They are public fields to set after
	 * construction.
	 */
	public SelectionEvent(String type, boolean bubbles, boolean cancelable) {
		super(type, bubbles, cancelable);
	}
}
