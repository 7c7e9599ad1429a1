package com.ibm.vida.rave.ext.position.place;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.event.Dispatcher;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.selector.RunFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves labels near their anchor points so that they overlap each other and the other anchors as little as possible,
 * by simulated annealing: each sweep tries, once per label, to shift a random label a little or to turn it a little
 * about its anchor, and keeps the change when it lowers the label's energy, or else with a probability that falls with
 * the temperature (Metropolis rule). The temperature falls linearly to 0 over the sweeps.
 * <p>
 * The energy of a label adds up the length of its leader line (anchor to label position), a bias for labels above
 * and right of their anchor, the crossings of its leader line with the others, and the areas it shares with the other
 * labels and anchors. Labels are never moved further out of the {@link #width(double) width} by
 * {@link #height(double) height} area.
 * <p>
 * The sweeps run on the Rave timer, a slice per frame: the "tick" listeners are called after each slice (the labels
 * have their current positions then) and the "end" listeners once all sweeps are done.
 */
public class LabelPositioning {

	@InlineStringConstant
	private static final String TICK = "tick";
	@InlineStringConstant
	private static final String END = "end";

	/** Largest shift of a label in one move, in pixels. */
	private static final double MAX_MOVE = 5.0;
	/** Largest turn of a label about its anchor in one move, in radians. */
	private static final double MAX_ANGLE = 0.5;
	/** Energy per pixel of leader line. */
	private static final double WEIGHT_LENGTH = 0.2;
	/** Energy per crossing of two leader lines. */
	private static final double WEIGHT_INTERSECTION = 1.0;
	/** Energy per square pixel shared by two labels. */
	private static final double WEIGHT_LABEL_OVERLAP = 30.0;
	/** Energy per square pixel shared by a label and another label's anchor. */
	private static final double WEIGHT_ANCHOR_OVERLAP = 30.0;
	/** Energy per quadrant step away from above-right of the anchor. */
	private static final double WEIGHT_ORIENTATION = 3.0;
	/**
	 * First sweep's temperature. A move costing 1 is then kept with chance e^-1 ≈ 0.37.
	 */
	private static final double INITIAL_TEMPERATURE = 1.0;
	/** Milliseconds of sweeps per timer frame. */
	private static final double SLICE = 10.0;

	/**
	 * The context the listeners are called with.
	 */
	public static final class EventObject {
		/** "tick" or "end". */
		public final String type;
		/** The temperature of the annealing when the event was fired; 0 at the end. */
		public final double temperature;

		EventObject(String type, double temperature) {
			this.type = type;
			this.temperature = temperature;
		}
	}

	private List<LabelBox> labels = new ArrayList<LabelBox>();
	private List<AnchorPoint> anchors = new ArrayList<AnchorPoint>();
	private double width = 1;
	private double height = 1;
	private int numberOfSweeps = 1000;
	private final Dispatcher<EventObject> event = Rave.dispatch(TICK, END);
	/** The run in progress, or null. */
	private TimerEvent run;

	/** Sets the labels to place; they are moved in place. */
	public LabelPositioning label(List<LabelBox> labels) {
		this.labels = labels;
		return this;
	}

	/** Sets the anchors of the labels, one per label, in the same order. */
	public LabelPositioning anchor(List<AnchorPoint> anchors) {
		this.anchors = anchors;
		return this;
	}

	/** Sets the width of the area the labels stay in, from x = 0. */
	public LabelPositioning width(double width) {
		this.width = width;
		return this;
	}

	/** Sets the height of the area the labels stay in, from y = 0. */
	public LabelPositioning height(double height) {
		this.height = height;
		return this;
	}

	/** Sets the number of sweeps to run (1000 by default). */
	public LabelPositioning numberOfSweeps(int numberOfSweeps) {
		this.numberOfSweeps = numberOfSweeps;
		return this;
	}

	/** Registers (or with null removes) a listener of "tick" or "end". */
	public LabelPositioning on(String type, RunFunction<? super EventObject> listener) {
		event.on(type, listener);
		return this;
	}

	/** Starts placing the labels on the Rave timer, stopping any run in progress. */
	public LabelPositioning start() {
		final LabelPositioning self = this;
		// Captured so that a later numberOfSweeps call does not change a run in progress.
		final int sweeps = numberOfSweeps;
		run = new TimerEvent() {
			private int sweep = 0;

			public boolean run(double elapsed) {
				if (self.run != this) {
					return true; // stopped or restarted
				}
				double sliceStart = Lang.now();
				while (sweep < sweeps && (Lang.now() - sliceStart) < SLICE) {
					// Falls linearly. With 1000 sweeps, sweep 250 runs at 0.75 and the last at
					// 0.001, never 0.
					self.sweep(INITIAL_TEMPERATURE * (1 - (double) sweep / sweeps));
					sweep++;
				}
				boolean done = sweep >= sweeps;
				if (done) {
					// Cleared before the listeners run, so a listener may call start again.
					self.run = null;
				}
				self.event.get(TICK).fire(new EventObject(TICK, done ? 0 : INITIAL_TEMPERATURE * (1 - (double) sweep / sweeps)));
				if (done) {
					self.event.get(END).fire(new EventObject(END, 0));
				}
				// True ends this timer event.
				return done;
			}
		};
		Rave.timer.addEvent(run);
		return this;
	}

	/** Stops the run in progress; the labels keep their current positions. */
	public LabelPositioning stop() {
		run = null;
		return this;
	}

	/**
	 * Labels or anchors beyond the shorter list are ignored.
	 */
	private int count() {
		return Math.min(labels.size(), anchors.size());
	}

	/** Tries one change per label at the given temperature. */
	private void sweep(double temperature) {
		int n = count();
		for (int k = 0; k < n; k++) {
			// min keeps the index below n should random() return 1.
			int i = (int) Math.min(n - 1, Math.floor(random() * n));
			LabelBox label = labels.get(i);
			double x = label.x, y = label.y;
			double outsideBefore = outsideArea(label);
			double energyBefore = energy(i);
			// Half the moves shift the label, half turn it.
			if (random() < 0.5) {
				// Each axis moves by up to ±2.5 pixels.
				label.x += (random() - 0.5) * MAX_MOVE;
				label.y += (random() - 0.5) * MAX_MOVE;
			} else {
				AnchorPoint anchor = anchors.get(i);
				double angle = (random() - 0.5) * MAX_ANGLE;
				double sin = Math.sin(angle), cos = Math.cos(angle);
				double dx = x - anchor.x, dy = y - anchor.y;
				// Rotates the label position about its anchor by up to ±0.25 radians, keeping its
				// distance.
				label.x = anchor.x + dx * cos - dy * sin;
				label.y = anchor.y + dx * sin + dy * cos;
			}
			double delta = energy(i) - energyBefore;
			// A move that puts more of the label outside the area is always undone, whatever its
			// energy. A label already outside may still move inward.
			boolean rejected = outsideArea(label) > outsideBefore
					|| (delta > 0 && random() >= Math.exp(-delta / temperature));
			if (rejected) {
				label.x = x;
				label.y = y;
			}
		}
	}

	/** The energy of label i in its current position. */
	private double energy(int i) {
		LabelBox label = labels.get(i);
		AnchorPoint anchor = anchors.get(i);
		double dx = label.x - anchor.x, dy = anchor.y - label.y; // dy > 0: label above its anchor
		double energy = Math.sqrt(dx * dx + dy * dy) * WEIGHT_LENGTH;
		// A label sitting on its anchor has no direction and no orientation cost.
		if (dx != 0 || dy != 0) {
			// 0 above-right, 1 above-left, 2 below-left, 3 below-right. Adds 0 to 9 energy.
			int quadrant = dy >= 0 ? (dx >= 0 ? 0 : 1) : (dx < 0 ? 2 : 3);
			energy += quadrant * WEIGHT_ORIENTATION;
		}
		double left = label.x, right = label.x + label.width, top = label.y - label.height, bottom = label.y;
		int n = count();
		for (int j = 0; j < n; j++) {
			// The label's own anchor is not an overlap; only the other anchors are.
			if (j == i) {
				continue;
			}
			LabelBox other = labels.get(j);
			AnchorPoint otherAnchor = anchors.get(j);
			// Leader lines sharing an end point, or parallel ones, do not count.
			if (crosses(anchor.x, anchor.y, label.x, label.y, otherAnchor.x, otherAnchor.y, other.x, other.y)) {
				energy += WEIGHT_INTERSECTION;
			}
			energy += WEIGHT_LABEL_OVERLAP
					* overlap(left, right, top, bottom, other.x, other.x + other.width, other.y - other.height, other.y);
			energy += WEIGHT_ANCHOR_OVERLAP * overlap(left, right, top, bottom, otherAnchor.x - otherAnchor.r,
					otherAnchor.x + otherAnchor.r, otherAnchor.y - otherAnchor.r, otherAnchor.y + otherAnchor.r);
		}
		return energy;
	}

	/** The area shared by two rectangles. */
	private static double overlap(double left1, double right1, double top1, double bottom1, double left2,
			double right2, double top2, double bottom2) {
		double w = Math.min(right1, right2) - Math.max(left1, left2);
		double h = Math.min(bottom1, bottom2) - Math.max(top1, top2);
		return w > 0 && h > 0 ? w * h : 0;
	}

	/** The area of the label outside the width by height area. */
	private double outsideArea(LabelBox label) {
		return label.width * label.height
				- overlap(label.x, label.x + label.width, label.y - label.height, label.y, 0, width, 0, height);
	}

	/** Whether the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) cross. */
	private static boolean crosses(double x1, double y1, double x2, double y2, double x3, double y3, double x4,
			double y4) {
		double denominator = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
		// Parallel or collinear segments never count as crossing.
		if (denominator == 0) {
			return false;
		}
		double ua = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / denominator;
		double ub = ((x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3)) / denominator;
		// Strict bounds, so segments that only touch at an end do not cross.
		return ua > 0 && ua < 1 && ub > 0 && ub < 1;
	}

	private static double random() {
		return Rave.random.randomizer().randomize();
	}
}
