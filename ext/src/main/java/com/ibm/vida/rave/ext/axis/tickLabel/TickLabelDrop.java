/*
 * Tick handler that hides or moves overlapping tick labels, handing the overlap work to a
 * DropOverlap. run takes a Selection as its first argument and calls tickLabelDrop. Without a
 * transition, the drop runs once. Inside a transition, it runs at roughly 0%, 25% and 75% of
 * progress through a tween on the first label, and once more when the last label finishes
 * animating.
 */
package com.ibm.vida.rave.ext.axis.tickLabel;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.AbstractTickHandler;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.transition.Tween;
import com.ibm.vida.rave.ext.position.drop.DropOverlap;

public final class TickLabelDrop extends AbstractTickHandler {

	@InlineStringConstant
	private static final String TEXT = "text";

	private boolean removeOverlapping = true;

	private final DropOverlap drop = new DropOverlap();

	public TickLabelDrop() {
		// nothing to do
	}

	/**
	 * Passed on to the DropOverlap so both keep the same setting.
	 */
	public TickLabelDrop remove(boolean remove) {
		this.removeOverlapping = remove;
		this.drop.remove(removeOverlapping);
		return this;
	}

	public boolean remove() {
		return removeOverlapping;
	}

	public Object run(Object context, Object... args) {
		this.drop.setOverlapGap(4);
		tickLabelDrop((Selection<?>) args[0]);
		return null;
	}

	/**
	 * Resets the label drop on the tick labels when overlapping labels are not removed.
	 * 
	 * @param ticks the tick selection
	 */
	public void reset(Selection<?> ticks) {
		// A drop only needs undoing when overlapping labels are kept rather than removed.
		if (!removeOverlapping) {
			ticks = ticks.selectAll(TEXT);
			drop.reset(ticks);
		}
	}

	/**
	 * Number of labels still animating. It is set by the each callback in tickLabelDrop and
	 * counted down by the end callbacks.
	 */
	private int labelCount = 0;

	private static final double OVERLAP_GAP = 4;

	public void tickLabelDrop(Selection<?> selection) {

		// Ticks flagged isExit are leaving, so their labels are left out of the drop.
		final Selection<?> labels = selection.selectAll(".tick").
				filter(new ValueFunction<SceneNode, Boolean>() {
					@SwiftMethodOverload(skipParameters=1)
					public Boolean getValue(SceneNode node, Object data, int index, int groupIndex) {
						return node.hasProperty("isExit") ? false : true;
					}
		}).selectAll(TEXT);
				
		if (!selection.selectAll(TEXT).isTransition()) {
			applyLabelDrop(labels);
		} else {
			// Step thresholds in percent of progress. Each is removed once it fires, so each fires
			// at most once per transition.
			final ArrayEx<Integer> steps = new ArrayEx<Integer>(new Integer[] {0, 25, 75});
			final TickLabelDrop self = this;

			// process this step through the tween to remove labels as
			// they overlap
			((Transition)labels).tween("__pointLabelDrop__", new ValueFunction<SceneNode, Tween<SceneNode>>() {

				public Tween<SceneNode> getValue(SceneNode node, Object data, int index, int groupIndex) {
					// Only the first label gets this tween, so the drop runs once per step for the
					// whole selection rather than once per label.
					if (index == 0) {
						return new Tween<SceneNode>() {

							public Object tween(SceneNode _node, double t, boolean apply) {
								// For example, t=0.26 gives step 26, which fires if 25 is the next
								// threshold. t=1 gives 100 and is skipped, leaving the final pass
								// to the end callback.
								double currentStep = Math.floor(t * 100);

								if(steps.size() > 0 && currentStep < 100 && currentStep >= steps.get(0)) {
									steps.remove(0);
									applyLabelDrop(labels);
								}
								return null;
							}
						};
					}
					return null;
				}

			});

			// Reset before the each callback below counts the labels in this transition.
			labelCount = 0;

			((Transition)labels)
					.each(new CallbackFunction<SceneNode>() {
						public void run(SceneNode context, Object data, int index,int groupIndex) {
							self.labelCount++;					
						}
					})
					.each("end", new RunFunction<SceneNode>() {
						public Object run(SceneNode context, Object... args) {
							// process once all labels have finished animating
							if (--self.labelCount == 0) {
								applyLabelDrop(labels);
							}
							return null;
						}
					});
		}

	}

	private final void applyLabelDrop(Selection<?> labels) {
		// apply the label drop
		labels.call(drop);
	}

}
