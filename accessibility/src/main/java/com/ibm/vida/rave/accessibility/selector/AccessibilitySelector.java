/*
 * Adds accessibility getters and setters to a selector whose selection is handled by a wrapped
 * Selector. Getters read from the first node returned by node(), and setters run a callback on
 * each selected node through each(), then return this for chaining. Description calls work on each
 * node's owner through AccessibleContext and may store an AccessibleInfo in that owner's
 * "__accessibleInfo__" property. The info methods read and write that same property on the
 * selected nodes themselves.
 */
package com.ibm.vida.rave.accessibility.selector;

import com.ibm.vida.rave.accessibility.AccessibleInfo;
import com.ibm.vida.rave.accessibility.internal.nativeImpl.AccessibleContext;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorDelegate;
import com.ibm.vida.rave.core.selector.ValueFunction;

public final class AccessibilitySelector extends SelectorDelegate {

	/**
	 * Makes a fresh instance, wires the given selector in as its delegate and returns whatever
	 * setDelegate returns.
	 */
	protected Selector create(Selector s) {
		AccessibilitySelector as = new AccessibilitySelector();
		return as.setDelegate(s);
	}

	public String description() {
		// Returns null when the selection is empty or the first node has no owner.
		SceneNode node = (SceneNode) node();
		SceneNode owner = node != null ? node.getOwner() : null;
		return owner == null ? null : AccessibleContext.getDescription(owner);
	}

	public AccessibilitySelector description(final String description) {
		each(new CallbackFunction<SceneNode>() {

			@Override
			public void run(SceneNode context, Object data, int index,
					int groupIndex) {
				SceneNode owner = context.getOwner();
				if(owner != null) {
					AccessibleContext.setDescription(owner, description);	
					if(description != null) {
						AccessibleInfo info = (AccessibleInfo) owner.getProperty("__accessibleInfo__");
						// An existing AccessibleInfo is left unchanged, so its label keeps the
						// earlier text; only a missing one is created with the new description.
						if(info == null) {
							info = new AccessibleInfo();
							info.label = description;
							owner.setProperty("__accessibleInfo__", info);
						}
					}
				}
			}

		});

		return this;
	}

	public Selector description(final ValueFunction<? super SceneNode,?> valueFunction) {
		each(new CallbackFunction<SceneNode>() {

			@Override
			public void run(SceneNode context, Object data, int index,
					int groupIndex) {
				SceneNode owner = context.getOwner();
				if(owner != null) {
					Object value = valueFunction.getValue(owner, owner.getData(), index, groupIndex);
					// A null result becomes the empty string, and any other value is turned into
					// text by concatenation, so 42 becomes "42".
					String description = value != null ? value+"" : "";
					AccessibleContext.setDescription(owner, description);
					if(description != null) {
						AccessibleInfo info = (AccessibleInfo) owner.getProperty("__accessibleInfo__");
						if(info == null) {
							info = new AccessibleInfo();
							info.label = description;
							owner.setProperty("__accessibleInfo__", info);
						}
					}
				}
			}

		});

		return this;
	}
	
	public AccessibleInfo info() {
		SceneNode node = (SceneNode) node();
		return node == null ? null : (AccessibleInfo) node.getProperty("__accessibleInfo__");
	}

	public AccessibilitySelector info(final AccessibleInfo info) {
		each(new CallbackFunction<SceneNode>() {

			@Override
			public void run(SceneNode context, Object data, int index,
					int groupIndex) {
				context.setProperty("__accessibleInfo__", info);
			}

		});
		
		return this;
	}
	
	public AccessibilitySelector info(final ValueFunction<? super SceneNode, ?> valueFunction) {
		each(new CallbackFunction<SceneNode>() {

			@Override
			public void run(SceneNode context, Object data, int index,
					int groupIndex) {
				// Stores whatever the function returns, null included, and passes it the
				// callback's data rather than the node's getData().
				context.setProperty("__accessibleInfo__", valueFunction.getValue(context, data, index, groupIndex));
			}

		});
		
		return this;
	}
}
