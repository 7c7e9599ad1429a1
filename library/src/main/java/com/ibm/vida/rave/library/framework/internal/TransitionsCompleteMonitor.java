/*
 * Calls a callback after every transition in a list has ended. monitor registers a counter with
 * each transition that has elements, and each counter reports to its owner when its own count
 * reaches zero. The owner calls transitionsComplete when its count of unfinished transitions
 * reaches zero. If no transition has elements, the callback runs at once inside monitor.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.transition.Transition;

import java.util.List;

class TransitionsCompleteMonitor {
	
	@FunctionClass("transitionsComplete")
	interface TransitionsCompleteCallback {
		public void transitionsComplete(TransitionsCompleteMonitor transitionsCompleteMonitor);
	}
	
	private static class TransitionCompleteMonitor implements RunFunction<Transition> {
		private int _count;
		private TransitionsCompleteMonitor monitorsCollection;
		
		TransitionCompleteMonitor(TransitionsCompleteMonitor collection, int count) {
			_count = count;
			monitorsCollection = collection;
		}
		
		public Object run(Transition self, Object... args) {
			// The count starts at the transition's size, so a transition of 3 elements reports on
			// the third call.
			_count--;
			if(_count == 0) {
				monitorsCollection.transitionComplete();
			}
			return null;
		}
	}

	private int monitoredTransitionsCount;
	private TransitionsCompleteCallback _callback;
	
	TransitionsCompleteMonitor(TransitionsCompleteCallback callback) {
		_callback = callback;
		monitoredTransitionsCount = 0;
	}
	
	void monitor(List<Transition> transitions) {
		for(Transition t : transitions) {
			int size = t.size();
			if(size > 0) {
				monitoredTransitionsCount++;
				RunFunction<Transition> monitor = new TransitionCompleteMonitor(this, size);
				t.transitionEndedCallback(monitor);
			}
		}
		if(monitoredTransitionsCount == 0) {
			_callback.transitionsComplete(this);
		}
	}
	
	private void transitionComplete() {
		monitoredTransitionsCount--;
		if(monitoredTransitionsCount == 0) {
			_callback.transitionsComplete(this);
		}
	}
}
