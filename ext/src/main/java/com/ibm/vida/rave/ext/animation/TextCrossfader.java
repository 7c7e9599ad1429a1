package com.ibm.vida.rave.ext.animation;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.transition.Tween;

public class TextCrossfader {

	/**
	 * Text Crossfader: swaps the text half way through the transition and fades
	 * the fill opacity out and back in around the swap.
	 * 
	 * @param selection the selection or transition to apply the text to
	 * @param oldText the text shown during the first half of the transition
	 * @param newText the text shown during the second half of the transition
	 * @param fillOpacity the fill opacity outside the fade range
	 * @param delay the fraction of the transition (0 to 0.5) before the fade starts
	 * @return the resulting selection
	 */
	public static Selection<?> textCrossFade(Selection<?> selection, final String oldText, final String newText,
			Object fillOpacity, double delay) {

		// Without a transition there is nothing to animate, so the new text is set straight away
		// and no fade is added.
		if (!selection.isTransition()) {
			return selection.text(newText);
		}

		Transition transition = ((Transition)selection).tween("text", new ValueFunction<SceneNode, Tween<SceneNode>>() {
			
			@SwiftMethodOverload(skipParameters=1)
			public Tween<SceneNode> getValue(SceneNode context, Object data, int index, int groupIndex) {
				return new Tween<SceneNode>() {
					
					public Object tween(SceneNode node, double t, boolean apply) {
						// The text swaps at exactly t = 0.5, the point where the fade below brings
						// the opacity down to 0.
						String result = (t < 0.5) ? oldText : newText;
						if (apply) node.setText(result);
						return result;
					}
			
				};
			}
			
		});

		// Clamps delay to the range 0 to 0.5. For example, -1 becomes 0 and 0.8 becomes 0.5.
		final double t0 = Math.max(0, Math.min(0.5, delay));
		
		// These cases skip the fade but keep the text tween. A delay of 0.5 would also make tf
		// divide by zero.
		if (t0 == 0.5 || oldText == null && newText == null || oldText != null && oldText.equals(newText)) {
			return selection;
		}

		final double opacity = (fillOpacity == null) ? 1 : ObjectConverter.toDouble(fillOpacity);
		// Scales the fade so the opacity is full at t0 and at 1 - t0. For example, t0 = 0.25 gives
		// tf = 4, so t = 0.25 gives opacity and t = 0.5 gives 0.
		final double tf = 1.0 / (0.5 - t0);

		return (Selection<?>) transition.tween("fill-opacity", new ValueFunction<SceneNode, Tween<SceneNode>>() {

			@SwiftMethodOverload(skipParameters=1)
			public Tween<SceneNode> getValue(SceneNode context, Object data, final int index, final int groupIndex) {
				return new Tween<SceneNode>() {
					
					public Object tween(SceneNode context, double t, boolean apply) {
						Object result;
						// Outside the fade range this returns the original fillOpacity object,
						// which may be null, not the converted number.
						if (t <= t0 || t >= 1.0 - t0) {
							result = fillOpacity;
						} else {
							result = opacity * Math.abs(t - 0.5) * tf;
						}

						if (apply) context.setStyle("fill-opacity", result);
						return result;
					}
					
				};
			}
		});
	}
}
