package com.ibm.vida.rave.core.internal.transitions;

import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;

/**
 * Access to the transitions of nodes, kept in a {@link TransitionTracker} under the namespace of the transition name.
 */
public final class TransitionUtil {

	private TransitionUtil() {
	}

	/**
	 * Returns the node property that holds the transitions of the given name ("__transition__" for no name).
	 */
	public static String transitionNamespace(String name) {
		// For example, the name "fade" gives "__transition_fade__".
		return name == null ? "__transition__" : "__transition_" + name + "__";
	}

	/**
	 * Returns the transitions of the namespace on the node, or null if there are none.
	 */
	public static TransitionTracker getTransitionTracker(SceneNode node, String namespace) {
		return (TransitionTracker) node.getProperty(namespace);
	}

	/**
	 * Returns the transition of the given id on the node, scheduling a new one (starting now, with the default timing)
	 * if there is none.
	 */
	public static TransitionInfo getTransitionInfo(SceneNode node, String namespace, int id) {
		TransitionTracker tracker = getTransitionTracker(node, namespace);
		if (tracker == null) {
			tracker = new TransitionTracker();
			// The tracker lives on the node until TransitionInfo.stop removes it when its count
			// reaches zero.
			node.setProperty(namespace, tracker);
		}
		TransitionInfo info = tracker.get(id);
		if (info == null) {
			// The delay counts from the time the transition is first asked for on this node.
			info = new TransitionInfo(node, namespace, tracker, id, Lang.now());
			tracker.put(id, info);
			tracker.count++;
		}
		return info;
	}

	/** Interrupts the running transition of the namespace on the node. */
	public static void interruptNS(SceneNode node, String namespace) {
		TransitionTracker tracker = getTransitionTracker(node, namespace);
		TransitionInfo active = tracker != null ? tracker.get((int) tracker.active) : null;
		// After an interruption the active id ends in .5 and no longer equals a transition id, so
		// a second call fires nothing.
		if (active != null && active.getTransitionId() == tracker.active) {
			active.interrupt();
		}
	}

	/** Pauses the transitions of the namespace on the node. */
	public static void pauseNS(SceneNode node, String namespace) {
		TransitionTracker tracker = getTransitionTracker(node, namespace);
		if (tracker != null) {
			double now = Lang.now();
			for (TransitionInfo info : tracker.values()) {
				info.pause(now);
			}
		}
	}

	/** Resumes the paused transitions of the namespace on the node. */
	public static void resumeNS(SceneNode node, String namespace) {
		TransitionTracker tracker = getTransitionTracker(node, namespace);
		if (tracker != null) {
			double now = Lang.now();
			for (TransitionInfo info : tracker.values()) {
				info.resume(now);
			}
		}
	}

	/** Ends the transitions of the namespace on the node at once, in order, each applying its end state. */
	public static void endNS(SceneNode node, String namespace) {
		TransitionTracker tracker = getTransitionTracker(node, namespace);
		if (tracker != null) {
			double now = Lang.now();
			// The loop iterates over a copy because ending removes entries. Ascending ids end the
			// earlier transitions first, so the end state of the latest transition is applied
			// last.
			for (TransitionInfo info : new ArrayList<TransitionInfo>(tracker.values())) {
				info.end(now);
			}
		}
	}
}
