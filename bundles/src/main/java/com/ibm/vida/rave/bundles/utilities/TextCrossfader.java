package com.ibm.vida.rave.bundles.utilities;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.transition.Tween;

public class TextCrossfader {

	/**
	 * Crossfades the text of a selection from an old value to a new one. If the selection is not
	 * a transition, the new text is set directly. Otherwise the text switches halfway through the
	 * transition and, when the texts differ, the fill opacity fades out and back in around the switch.
	 *
	 * @param selection selection or transition containing the text element in its initial state
	 * @param oldText the text shown during the first half of the transition
	 * @param newText the text shown during the second half of the transition
	 * @param fillOpacity if non-null, the fill opacity the text fades from and back to
	 * @param delay the time from the beginning and end of the transition, on [0, 0.5), when the 
     *        text will be fully visible
	 */
	public static Selection <?> textCrossFade(
			Selection <?> selection,
    	    final String oldText, final String newText, 
    	    final Object fillOpacity, double delay){
		
		// Outside a transition there is nothing to animate, so the new text is set at once and the
		// remaining arguments are ignored.
		if (!selection.isTransition()) {
			return selection.text(newText);
		}
		
		Transition transition = (Transition) selection;

		transition = (Transition) transition.tween("text", new ValueFunction<SceneNode, Tween<SceneNode>>() {
			@SwiftMethodOverload(skipParameters = 1)
			public Tween<SceneNode> getValue(final SceneNode d, Object data, final int i, int j) {
				return new Tween<SceneNode>() {
					public Object tween(SceneNode value, double p, boolean changeUI) {
						// The text switches exactly at the midpoint: p below 0.5 shows oldText,
						// and p of 0.5 or above shows newText.
						String text = (p < 0.5) ? oldText : newText;
						if(changeUI) {
							value.setText(text);
						}
						return text;
					}
				};
			}
		});

		final double clampedDelay = Math.max(0, Math.min(0.5, delay));		// clamps to [0, .5]
		// A delay of 0.5 leaves no fade window, and 0.5-clampedDelay would then divide by zero.
		// Equal texts, including both null, need no fade.
		if( (clampedDelay == 0.5) || ((oldText == null) && (newText == null)) ||
				((oldText != null) && oldText.equals(newText)) ){
			return selection;
		}
			
		final double opacity = (fillOpacity == null) ? 1 : ObjectConverter.toDouble(fillOpacity);
		// With delay 0.1 the slope is 1/0.4 = 2.5. At p=0.1 opacity is 0.4*2.5 = 1 times the base,
		// and at p=0.5 it is 0.
		final double slope = 1/(0.5-clampedDelay);

		return (Selection <?>)transition.tween("fill-opacity", 
				new ValueFunction<SceneNode, Tween<SceneNode>>() {
			@SwiftMethodOverload(skipParameters = 1)
			public Tween<SceneNode> getValue(final SceneNode d, Object data, final int i, int j) {
				return new Tween<SceneNode>() {
					public Object tween(SceneNode value, double p, boolean changeUI) {
						// Outside the fade window the caller's fillOpacity is reported unchanged.
						Object opacityValue = ((p <= clampedDelay) || (p >= (1-clampedDelay))) ? fillOpacity : 
								opacity * Math.abs(p - 0.5) * slope;
						if(changeUI) {
							value.setStyle("fill-opacity", opacityValue);
						}
						return opacityValue;
					}
				};
			}
		});
	}

}
