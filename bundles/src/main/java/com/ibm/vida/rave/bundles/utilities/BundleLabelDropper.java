/*
 * Moves or hides overlapping labels with the position capability's drop component. For a plain
 * selection it applies the drop once. For a transition, a tween reapplies the drop at a few
 * progress points and an end counter applies it one last time after every label finishes.
 */
package com.ibm.vida.rave.bundles.utilities;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.transition.Tween;
import com.ibm.vida.rave.ext.position.RavePosition;
import com.ibm.vida.rave.ext.position.drop.DropOverlap;

/**
 * BundleLabelDropper provides label drop capabilities to avoid overlap.
 */
public class BundleLabelDropper implements RunFunction<Selection<?>> {
	
	@InlineStringConstant
	private static final String POSITION_EXTENSION = "position";
	
	//this is the amount of padding maintained between point labels during collision detection
	public final static double OVERLAP_GAP = 4.0;

	//d3p drop capability
	private final DropOverlap _dropOverlap;
	private int labelCount=0;
	
	public BundleLabelDropper() {
		// Fetches the drop component from the registered "position" capability and configures it
		// with a 4-unit gap between labels.
		_dropOverlap = ((RavePosition)Rave.capabilities.extension(POSITION_EXTENSION)).drop().remove(false);
		_dropOverlap.setOverlapGap(OVERLAP_GAP);
		//d3p drop capability may change visibility in some cases to avoid complete overlap
		_dropOverlap.changeVisibilityAllowed(true);
	}
	
	@Override
	public Object run(Selection<?> context, Object... args) {
		// Expects the label selection in args[0] and the overlap flag in args[1]; the context
		// argument is not read.
		drop((Selection<?>) args[0], ObjectConverter.toBoolean(args[1]));
		return null;
	}
	
	public
	void drop(Selection<?> labels, boolean removeOverlap) {
		if (!labels.isTransition()) {
			applyLabelDrop(labels, removeOverlap);

		} else {
			//don't want to re-layout for every frame, so only apply drop at these steps
			final ArrayEx<Integer> steps = new ArrayEx<Integer>(0,25,75);
			final BundleLabelDropper self = this;
			((Transition) labels).tween("__pointLabelDrop__", new ValueFunction<SceneNode, Tween<SceneNode>>() {
				@Override
				public Tween<SceneNode> getValue(SceneNode node, Object data, final int index, int groupIndex) {
					// Only the first node gets the tween, so the drop runs once per frame for the
					// whole selection rather than once per label.
					if (index == 0) {
						return new Tween<SceneNode>() {
							@Override
							public Object tween(SceneNode _node, double t, boolean apply) {
								double currentStep=Math.floor(t*100);
								// Each step is used once: when floor(t*100) reaches the next step,
								// that step is removed and the drop applied, so frames at 0, 30
								// and 80 consume steps 0, 25 and 75; t=1 gives 100 and is left to
								// the end handler.
								if (apply && steps.size()>0 && currentStep<100 && currentStep>=steps.get(0)) {
									steps.remove(0);
									self.applyLabelDrop(labels, removeOverlap);
								}
								return currentStep;
							}
						};
					}
					return null;
				}
			});

			// Counts the transition's labels; each end event decrements the counter, and the event
			// that brings it to zero runs the final drop.
			labelCount=0;
			((Transition)labels).each(new CallbackFunction<SceneNode>() {
				@Override
				public void run(SceneNode context, Object data, int index, int groupIndex) {
					++self.labelCount;
				}
			}).each("end", new RunFunction<SceneNode>() {
				@Override
				public Object run(SceneNode context, Object... args) {
					if (--self.labelCount==0) {
						self.applyLabelDrop(labels, removeOverlap);
					}
					return null;
				}
			});
		}
	}
	
	private
	final void applyLabelDrop(Selection<?> labels, boolean removeOverlap) {
		if (removeOverlap) {
			labels.call(_dropOverlap);
		} else {
			_dropOverlap.reset(labels);
		}
	}
	
	public
	final void configureForDataLabels(RectStruct rect) {
		// A rect at x=10, y=20 with width 100 and height 50 gives extent corners (10,20) and
		// (110,70); without a rect the extent stays as it was, but clipping is turned off either
		// way.
		if (rect!=null) {
			Point[] ex = new Point[] {
					new Point(rect.x,rect.y),
					new Point(rect.x+rect.width,rect.y+rect.height)
				};
			_dropOverlap.extent(ex);
		}
		_dropOverlap.noClipping();
	}
}
