package com.ibm.vida.rave.core.internal.transitions;

import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.timer.Timer;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.SelectorGroup;
import com.ibm.vida.rave.core.transition.Transition;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs transitions on the Rave timer.
 */
public final class Tweener {

	private Tweener() {
	}

	/**
	 * Schedules a timer that advances the transition of each node of the transition (the nodes whose transition of
	 * this id is this transition object) every frame, until all have ended. The transition is notified each time all
	 * transitions of one of its groups have ended.
	 */
	public static void schedule(final Transition transition) {
		final double then = Lang.now();
		Timer.INSTANCE.addEvent(new TimerEvent() {
			private final List<Boolean> ended = new ArrayList<Boolean>();

			public boolean run(double elapsed) {
				double now = then + elapsed;
				String namespace = transition.getNamespace();
				int id = transition.getId();
				boolean done = true;
				for (int j = 0; j < transition.length(); j++) {
					if (j == ended.size()) {
						ended.add(false);
					}
					if (ended.get(j)) {
						continue;
					}
					SelectorGroup group = transition.get(j);
					boolean groupEnded = true;
					for (int i = 0; i < group.size(); i++) {
						SceneNode node = group.get(i);
						TransitionTracker tracker = node != null ? TransitionUtil.getTransitionTracker(node, namespace) : null;
						TransitionInfo info = tracker != null ? tracker.get(id) : null;
						if (info != null && info.getTransition() == transition && !info.step(now)) {
							groupEnded = false;
						}
					}
					if (groupEnded) {
						ended.set(j, true);
						transition.nodeTransitionComplete();
					} else {
						done = false;
					}
				}
				return done;
			}
		});
	}
}
