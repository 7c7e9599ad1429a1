package com.ibm.vida.rave.core.internal.transitions;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.internal.css.CSSConstants;
import com.ibm.vida.rave.core.internal.selector.SelectorHelper;
import com.ibm.vida.rave.core.interpolate.Interpolate;
import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.interpolate.TransformInterpolation;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.transition.Tween;
import com.ibm.vida.rave.core.transition.TransitionInterpolatorFactory;
import com.ibm.vida.rave.core.util.QName;

/**
 * The tween factories of transition.attr, style and their tween variants (d3 v3 transition tweens).
 */
public final class TweenFunctions {

	private TweenFunctions() {
	}

	/**
	 * Makes the tween factory for an end value.
	 */
	@FunctionClass("getTween")
	@SwiftClosure("getTween")
	public interface GetTween {
		ValueFunction<SceneNode, Tween<SceneNode>> getTween(Object v);
	}

	/**
	 * Sets the named tween factory on each node of the transition. A value function is evaluated for each node and
	 * its result passed to getTween; any other value is passed to getTween once.
	 */
	@SuppressWarnings("unchecked")
	public static Transition tween(Transition transition, final String name, Object value, final GetTween getTween) {
		final int id = transition.getId();
		final String namespace = transition.getNamespace();
		// A value function is evaluated now, once per node, giving each node its own factory. Any
		// other value shares one factory across all nodes.
		if (value instanceof ValueFunction) {
			final ValueFunction<? super SceneNode, ?> valueFunction = (ValueFunction<? super SceneNode, ?>) value;
			return SelectorHelper.each(transition, new CallbackFunction<SceneNode>() {
				public void run(SceneNode context, Object data, int index, int groupIndex) {
					Object v = valueFunction.getValue(context, data, index, groupIndex);
					// This creates the transition on the node if the node has none for this id
					// yet.
					TransitionUtil.getTransitionInfo(context, namespace, id).addTweenFactory(name, getTween.getTween(v));
				}
			});
		}
		final ValueFunction<SceneNode, Tween<SceneNode>> factory = getTween.getTween(value);
		return SelectorHelper.each(transition, new CallbackFunction<SceneNode>() {
			public void run(SceneNode context, Object data, int index, int groupIndex) {
				TransitionUtil.getTransitionInfo(context, namespace, id).addTweenFactory(name, factory);
			}
		});
	}

	/**
	 * Returns the tween factory that interpolates the attribute from its value when the transition starts to the end
	 * value, or removes the attribute when the transition starts if the end value is null.
	 */
	public static ValueFunction<SceneNode, Tween<SceneNode>> attr(final QName name, final Object end) {
		return new ValueFunction<SceneNode, Tween<SceneNode>>() {
			public Tween<SceneNode> getValue(SceneNode context, Object data, int index, int groupIndex) {
				// Factories run when the transition starts, so the removal happens at that moment
				// and no tween is added.
				if (end == null) {
					removeAttribute(context, name);
					return null;
				}
				Object start = getAttribute(context, name);
				// Values are compared by their string forms, so 5 and "5" count as equal and the
				// attribute is left untouched.
				if (start != null && ObjectConverter.toString(start).equals(ObjectConverter.toString(end))) {
					return null;
				}
				// A transform is interpolated as a transform, with a missing start value taken as
				// an empty string. Any other attribute uses the general interpolator.
				final Interpolator<?> i = CSSConstants.TRANSFORM.equals(name.local)
						? TransformInterpolation.INSTANCE.create(start != null ? ObjectConverter.toString(start) : "", ObjectConverter.toString(end))
						: Interpolate.INSTANCE.create(start, end);
				return attrTween(name, i);
			}
		};
	}

	/**
	 * Returns the tween factory that sets the attribute to the values of the interpolator the factory makes from the
	 * attribute value when the transition starts.
	 */
	public static ValueFunction<SceneNode, Tween<SceneNode>> attrTween(final QName name, final TransitionInterpolatorFactory<SceneNode> factory) {
		return new ValueFunction<SceneNode, Tween<SceneNode>>() {
			public Tween<SceneNode> getValue(SceneNode context, Object data, int index, int groupIndex) {
				// The factory sees the attribute value at the start of the transition. A null
				// interpolator adds no tween.
				Interpolator<?> i = factory.create(context, data, index, getAttribute(context, name));
				return i != null ? attrTween(name, i) : null;
			}
		};
	}

	/**
	 * Returns the tween factory that interpolates the style from its computed value when the transition starts to the
	 * end value, or removes the style when the transition starts if the end value is null.
	 */
	public static ValueFunction<SceneNode, Tween<SceneNode>> style(final String name, final Object end, final String priority) {
		return new ValueFunction<SceneNode, Tween<SceneNode>>() {
			public Tween<SceneNode> getValue(SceneNode context, Object data, int index, int groupIndex) {
				if (end == null) {
					context.removeStyle(name);
					return null;
				}
				// The start value is the computed style, so it can come from a stylesheet rather
				// than only an inline style.
				Object start = context.getComputedStyle(name);
				if (start != null && ObjectConverter.toString(start).equals(ObjectConverter.toString(end))) {
					return null;
				}
				return styleTween(name, Interpolate.INSTANCE.create(start, end), priority);
			}
		};
	}

	/**
	 * Returns the tween factory that sets the style to the values of the interpolator the factory makes from the
	 * computed style value when the transition starts.
	 */
	public static ValueFunction<SceneNode, Tween<SceneNode>> styleTween(final String name, final TransitionInterpolatorFactory<SceneNode> factory, final String priority) {
		return new ValueFunction<SceneNode, Tween<SceneNode>>() {
			public Tween<SceneNode> getValue(SceneNode context, Object data, int index, int groupIndex) {
				Interpolator<?> i = factory.create(context, data, index, context.getComputedStyle(name));
				return i != null ? styleTween(name, i, priority) : null;
			}
		};
	}

	private static Tween<SceneNode> attrTween(final QName name, final Interpolator<?> i) {
		return new Tween<SceneNode>() {
			public Object tween(SceneNode context, double t, boolean apply) {
				Object value = i.interpolate(t);
				// When apply is false, the tween only computes the value and leaves the node
				// unchanged.
				if (apply) {
					// A name without a namespace is set as a plain attribute.
					if (name.space == null) {
						context.setAttribute(name.local, value);
					} else {
						context.setAttributeNS(name.space, name.local, value);
					}
				}
				return value;
			}
		};
	}

	private static Tween<SceneNode> styleTween(final String name, final Interpolator<?> i, final String priority) {
		return new Tween<SceneNode>() {
			public Object tween(SceneNode context, double t, boolean apply) {
				Object value = i.interpolate(t);
				if (apply) {
					context.setStyle(name, value, priority);
				}
				return value;
			}
		};
	}

	private static Object getAttribute(SceneNode node, QName name) {
		return name.space == null ? node.getAttribute(name.local) : node.getAttributeNS(name.space, name.local);
	}

	private static void removeAttribute(SceneNode node, QName name) {
		if (name.space == null) {
			node.removeAttribute(name.local);
		} else {
			node.removeAttributeNS(name.space, name.local);
		}
	}
}
