package com.ibm.vida.rave.bundles.utilities;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.transition.TransitionInterpolatorFactory;

public class PathUtils {
	
	@InlineStringConstant
	private static final String OPACITY = "opacity";
	
	@InlineStringConstant
	private static final String ORIGINAL_OPACITY = "__rave_originalOpacity__";
	
	@InlineStringConstant
	private static final String PATH_DATA = "d";
	
	@InlineStringConstant
	private static final String EASE_LINEAR = "linear";
	
	/**
	 * Utility method for fading out, setting the 'd' attribute,
	 * and fading back in, all during a transition.
	 * 
	 * @param selection the selection or transition to update
	 * @param pathFunction the function providing the 'd' attribute
	 */
	public static void fadeOutIn(Selection<?> selection, final ValueFunction<Object, String> pathFunction) {
		if (selection.isTransition()) {
			Transition t = (Transition) selection;

			// using linear easing to ensure the opacity fades out linearly
			t.ease(EASE_LINEAR).styleTween(OPACITY, new TransitionInterpolatorFactory<SceneNode>() {
				public Interpolator<?> create(SceneNode data, Object datum, int index, Object obj) {
					final Selector path = Rave.select(data);
					
					// Captured once, so a fade that starts while another is mid-way does not
					// record a partly faded value.
					if (!data.hasProperty(ORIGINAL_OPACITY)) {
						// store off the original opacity value
						data.setProperty(ORIGINAL_OPACITY, path.style(OPACITY));
					}
					
					Object styleOpacity = data.getProperty(ORIGINAL_OPACITY);
					// A missing opacity style counts as 1.
					final Double opacity = styleOpacity != null ? Lang.parseNumber(ObjectConverter.toString(styleOpacity)) : 1D;
					final double mid1 = 0.45, mid2 = 0.55;
										
					// Example: opacity 0.8 maps t 0 → 0.8, 0.225 → 0.4, 0.45 to 0.55 → 0, 1 → 0.8.
					final LinearScale s = Rave.scale.linear()
						.domain(new ArrayEx<Object>(0.0, mid1, mid2, 1.0))
						.range(new ArrayEx<Object>(opacity, 0.0, 0.0, opacity));

					// A one-element array lets the anonymous interpolator change the flag, so the
					// path is set only once.
					final boolean[] setPath = new boolean[] { false };

					return new Interpolator<Double>() {
						public Double interpolate(double t) {
							// once the opacity goes down, set the final path
							if (t > mid1 && !setPath[0]) {
								path.attr(PATH_DATA, pathFunction);
								setPath[0] = true;
							}
							// return current opacity
							return ObjectConverter.toDouble(s.getValue(null, t, 0, 0));
						}
					};
				}
			});
			
			// Removed at the end so the next fade reads the opacity current at that time.
			t.each("end", new RunFunction<SceneNode>() {
				public Object run(SceneNode data, Object... arguments) {
					// reset property if it exists
					data.removeProperty(ORIGINAL_OPACITY);
					return null;
				}
			});
		} else {
			// Without a transition the path is set at once, with no fade.
			selection.attr(PATH_DATA, pathFunction);
		}
	}

}
