package com.ibm.vida.rave.navigation.selector;

import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorDelegate;
import com.ibm.vida.rave.core.selector.ValueFunction;

public class NavigationSelector extends SelectorDelegate {

	protected Selector create(Selector delegate) {
		NavigationSelector s = new NavigationSelector();
		return s.setDelegate(delegate);
	}

	public Object navigationIndex() {
		SceneNode js = this.node();
		// Null when there is no node; otherwise whatever was stored, which need not be an Integer
		// if a value function set it.
		return js == null ? null : js.getProperty("__raveNavigationIndex__");
	}

	/**
	 * This function is used to set the tab index of the selected elements.
	 * 
	 * @param index
	 *            The tab index of the selected element
	 */
	public NavigationSelector navigationIndex(final int index) {
		each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode context, Object data, int contextIndex, int groupIndex) {
				// The getter and both setters must use this same property key.
				context.setProperty("__raveNavigationIndex__", index);
			}
		});
		return this;
	}

	/**
	 * This function is used to set the tab index of the selected elements.
	 * 
	 * @param valueFunction
	 *            A function returning the tab index of the given element
	 */
	public NavigationSelector navigationIndex(
			final ValueFunction<? super SceneNode, ?> valueFunction) {
		each(new CallbackFunction<SceneNode>() {
			@Override
			public void run(SceneNode context, Object data, int index, int groupIndex) {
				// The function's result is stored unchanged, without any int check.
				context.setProperty("__raveNavigationIndex__", valueFunction.getValue(context,
						data, index, groupIndex));
			}
		});
		return this;
	}
}
