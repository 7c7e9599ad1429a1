package com.ibm.vida.rave.core.internal.transitions;

import com.ibm.vida.rave.core.ease.Easing;
import com.ibm.vida.rave.core.ease.EasingFunction;
import com.ibm.vida.rave.core.event.Dispatcher;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.ITransitionInfo;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.transition.Tween;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one transition on one node: its timing, easing, tweens and listeners ("start", "end", "interrupt").
 * <p>
 * A transition is scheduled when created, starts once its delay has elapsed (interrupting the running transition of
 * the node and cancelling earlier scheduled ones, unless a later one already started), then applies its tweens each
 * frame until its duration has elapsed.
 */
public final class TransitionInfo implements ITransitionInfo {

	private static final int SCHEDULED = 0;
	private static final int STARTED = 1;
	private static final int ENDED = 2;

	private final SceneNode node;
	private final String namespace;
	private final TransitionTracker tracker;
	private final int id;

	private Transition transition;
	private int index;
	private int groupIndex;
	private double delay = 0;
	private double duration = 250;
	private EasingFunction ease = Easing.DEFAULT;
	private double startTime;

	private final Map<String, ValueFunction<SceneNode, Tween<SceneNode>>> tweenFactories = new LinkedHashMap<String, ValueFunction<SceneNode, Tween<SceneNode>>>();
	private final List<Tween<SceneNode>> tweens = new ArrayList<Tween<SceneNode>>();
	private Dispatcher<SceneNode> dispatcher;

	private int state = SCHEDULED;
	private double pausedAt = Double.NaN;

	TransitionInfo(SceneNode node, String namespace, TransitionTracker tracker, int id, double startTime) {
		this.node = node;
		this.namespace = namespace;
		this.tracker = tracker;
		this.id = id;
		this.startTime = startTime;
	}

	public int getTransitionId() {
		return id;
	}

	public Transition getTransition() {
		return transition;
	}

	public void setTransition(Transition transition) {
		this.transition = transition;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	public double getDelay() {
		return delay;
	}

	public void setDelay(double delay) {
		this.delay = delay;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public EasingFunction getEase() {
		return ease;
	}

	public void setEase(EasingFunction ease) {
		this.ease = ease;
	}

	/** The time the delay counts from. */
	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	public void addTweenFactory(String name, ValueFunction<SceneNode, Tween<SceneNode>> factory) {
		tweenFactories.put(name, factory);
	}

	public void removeTweenFactory(String name) {
		tweenFactories.remove(name);
	}

	public ValueFunction<SceneNode, Tween<SceneNode>> getTweenFactory(String name) {
		return tweenFactories.get(name);
	}

	/** Returns the dispatcher of the "start", "end" and "interrupt" events, creating it on first use. */
	public Dispatcher<SceneNode> getOrCreateDispatcher() {
		if (dispatcher == null) {
			dispatcher = Dispatcher.create("start", "end", "interrupt");
		}
		return dispatcher;
	}

	/** Returns the tweens of the transition once it has started. */
	@Override
	public List<Tween<SceneNode>> getTweens() {
		return tweens;
	}

	/**
	 * Advances the transition to the given time.
	 *
	 * @return true once the transition is over (ended, interrupted or cancelled)
	 */
	boolean step(double now) {
		if (state == ENDED) {
			return true;
		}
		if (!Double.isNaN(pausedAt)) {
			return false;
		}
		// Elapsed time counts from the start time plus the delay and is negative while the delay
		// runs.
		double elapsed = now - startTime - delay;
		// Either the delay is still running, or start() found a later transition already started
		// and stopped this one, which then reports itself over.
		if (state == SCHEDULED && (elapsed < 0 || !start(now))) {
			return state == ENDED;
		}
		// The duration normalizes the time: 125 ms elapsed of 250 gives t = 0.5.
		return tick(elapsed / duration);
	}

	/** Ends the transition now, applying its end state (starting it first if it is scheduled). */
	void end(double now) {
		// A transition that cannot start because a later one already started ends without applying
		// its end state.
		if (state == STARTED || (state == SCHEDULED && start(now))) {
			tick(1);
		}
	}

	/** Interrupts the running transition: it stops where it is. */
	void interrupt() {
		stop();
		// The half step keeps the interrupted id from matching any transition id. For example,
		// interrupting 3 leaves 3.5: transition 3 can no longer start, and interruptNS no longer
		// finds it, while transition 4 still can start.
		tracker.active += .5;
		fire("interrupt");
	}

	void pause(double now) {
		if (Double.isNaN(pausedAt)) {
			pausedAt = now;
		}
	}

	void resume(double now) {
		if (!Double.isNaN(pausedAt)) {
			// The start time shifts by the paused span so the elapsed time resumes where it
			// stopped: paused at 1000 and resumed at 1400 adds 400.
			startTime += now - pausedAt;
			pausedAt = Double.NaN;
		}
	}

	/** Returns true if the transition is running and its time is up. */
	private boolean isDue(double now) {
		return state == STARTED && Double.isNaN(pausedAt) && now - startTime - delay >= duration;
	}

	/**
	 * Starts the transition, unless a later transition already started on the node.
	 *
	 * @return true if started
	 */
	private boolean start(double now) {
		// A later transition already started on the node, so this one is dropped without an
		// "interrupt" event.
		if (tracker.active > id) {
			stop();
			return false;
		}
		// The cast drops the half step of an interrupted id. That transition was already removed,
		// so the lookup finds nothing.
		TransitionInfo active = tracker.get((int) tracker.active);
		if (active != null && active != this && active.state == STARTED) {
			if (active.isDue(now)) {
				// it ends in this very frame: let it reach its end state
				active.tick(1);
			} else {
				active.interrupt();
			}
		}
		// headMap(id) holds the lower ids. The loop iterates over a copy because stop() removes
		// entries from the tracker.
		for (TransitionInfo earlier : new ArrayList<TransitionInfo>(tracker.headMap(id).values())) {
			if (earlier.state == SCHEDULED) {
				earlier.stop();
				earlier.fire("interrupt");
			}
		}
		// The transition is marked running before "start" fires and before the tweens are built.
		// Listeners can therefore change the node, and the tween factories read those changed
		// values as start values.
		tracker.active = id;
		state = STARTED;
		fire("start");
		tweens.clear();
		for (ValueFunction<SceneNode, Tween<SceneNode>> factory : new ArrayList<ValueFunction<SceneNode, Tween<SceneNode>>>(tweenFactories.values())) {
			Tween<SceneNode> tween = factory.getValue(node, node.getData(), index, groupIndex);
			// A factory returns null when nothing is to be tweened, for example an attribute
			// already at its end value.
			if (tween != null) {
				tweens.add(tween);
			}
		}
		return true;
	}

	/**
	 * Applies the tweens at the normalized time t; at 1 or later the transition ends.
	 *
	 * @return true if the transition ended
	 */
	private boolean tick(double t) {
		// t is clamped, so a late frame with t past 1 still applies exactly the end value.
		double e = ease.ease(Math.min(t, 1));
		for (int n = tweens.size(); n > 0;) {
			tweens.get(--n).tween(node, e, true);
		}
		if (t >= 1) {
			fire("end");
			stop();
			return true;
		}
		return false;
	}

	/** Removes the transition from the node. */
	private void stop() {
		if (state != ENDED) {
			state = ENDED;
			tracker.remove(id);
			// The tracker is removed from the node only when no transitions are left and it is
			// still the one stored there.
			if (--tracker.count <= 0 && node.getProperty(namespace) == tracker) {
				node.removeProperty(namespace);
			}
		}
	}

	private void fire(String type) {
		if (dispatcher != null) {
			dispatcher.get(type).fire(node, node.getData(), index, groupIndex);
		}
	}
}
