package com.ibm.vida.rave.core.internal.transitions;

import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.timer.Timer;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.SelectorGroup;
import com.ibm.vida.rave.core.transition.Transition;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs transitions on the Rave timer.
 */
public final class Tweener {

	private Tweener() {
	}

	/**
	 * Schedules a timer that advances the transition of each node of the transition (the nodes whose transition of
	 * this id is this transition object) every frame, until all have ended. The transition is notified each time the
	 * transition of one of its nodes has ended (or was taken over by another), as its completion monitors count nodes.
	 */
	public static void schedule(final Transition transition) {
		// The start time is captured once, and each frame's time is this start plus the elapsed
		// time passed to run, so every node steps against the same clock.
		final double then = Lang.now();
		Timer.INSTANCE.addEvent(new TimerEvent() {
			// These nodes are already reported. Skipping them keeps nodeTransitionComplete to at
			// most one call per node, even though each frame walks all groups again.
			private final Set<SceneNode> ended = new HashSet<SceneNode>();

			public boolean run(double elapsed) {
				double now = then + elapsed;
				String namespace = transition.getNamespace();
				int id = transition.getId();
				boolean done = true;
				for (int j = 0; j < transition.length(); j++) {
					SelectorGroup group = transition.get(j);
					for (int i = 0; i < group.size(); i++) {
						SceneNode node = group.get(i);
						if (node == null || ended.contains(node)) {
							continue;
						}
						TransitionTracker tracker = TransitionUtil.getTransitionTracker(node, namespace);
						TransitionInfo info = tracker != null ? tracker.get(id) : null;
						// A node with no tracker, no info for this id, or info owned by another
						// transition counts as ended, because it was taken over. A false result
						// from step means the node is still running.
						if (info != null && info.getTransition() == transition && !info.step(now)) {
							done = false;
						} else {
							ended.add(node);
							transition.nodeTransitionComplete();
						}
					}
				}
				// This is true only once every node has ended or been taken over, which stops the
				// repetitions.
				return done;
			}
		});
	}
}
