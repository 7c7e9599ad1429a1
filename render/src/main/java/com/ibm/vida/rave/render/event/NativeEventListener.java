package com.ibm.vida.rave.render.event;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.event.UIEvent;

/**
 * Callback invoked for a native UI event.
 */
@FunctionClass("onEvent")
@SwiftClosure("onEvent")
public interface NativeEventListener {
	
	/**
	 * EventManager may change evt.type and evt.bubbles while re-dispatching the event.
	 */
	public void onEvent(UIEvent evt);
}
