package com.ibm.vida.rave.core.event;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * A listener for events dispatched on a scene node.
 *
 * @param <E> the event type
 */
@FunctionClass("onEvent")
@SwiftClosure("onEvent")
public interface EventListener<E> {

	/**
	 * @param context the node whose listener is notified (the current target)
	 * @param event the event
	 */
	void onEvent(SceneNode context, E event);
}
