package com.ibm.vida.rave.core.internal.selector;

import com.ibm.vida.rave.core.internal.util.QueryUtil;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.SelectorGroup;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * Functions shared by the selection classes.
 */
public final class SelectorHelper {

	private SelectorHelper() {
	}

	/**
	 * @param query a CSS selector string, a ValueFunction returning a node, or null
	 * @return a function returning the first descendant of its context matching the CSS selector, or the
	 *         given function itself; null for null
	 */
	@SuppressWarnings("unchecked")
	public static ValueFunction<SceneNode, SceneNode> selector(final Object query) {
		// null and functions pass through unchanged. The unchecked cast means a ValueFunction of
		// other types fails only when its result is used.
		if (query == null || query instanceof ValueFunction) {
			return (ValueFunction<SceneNode, SceneNode>) query;
		}
		// Any other object is used by its text form.
		final String selector = query.toString();
		return new ValueFunction<SceneNode, SceneNode>() {
			public SceneNode getValue(SceneNode context, Object data, int index, int groupIndex) {
				// The engine is looked up for each context node at call time, not once when the
				// function is created.
				return QueryUtil.getQueryEngine(context).querySelector(selector, context);
			}
		};
	}

	/**
	 * @param query a CSS selector string
	 * @return a function returning the descendants of its context matching the CSS selector
	 */
	public static ValueFunction<SceneNode, List<SceneNode>> selectorAll(final String query) {
		return new ValueFunction<SceneNode, List<SceneNode>>() {
			public List<SceneNode> getValue(SceneNode context, Object data, int index, int groupIndex) {
				return QueryUtil.getQueryEngine(context).querySelectorAll(query, context);
			}
		};
	}

	/**
	 * Calls the callback for each non-null node of the selection, with the node, its datum, its index in its
	 * group and the index of the group.
	 *
	 * @return the selection
	 */
	public static <S extends Selection<?>> S each(S selection, CallbackFunction<? super SceneNode> callback) {
		// null entries are skipped, but i still counts them. The callback therefore sees each
		// node's position within its group, gaps included.
		for (int j = 0, m = selection.length(); j < m; j++) {
			SelectorGroup group = selection.get(j);
			for (int i = 0, n = group.size(); i < n; i++) {
				SceneNode node = group.get(i);
				if (node != null) {
					callback.run(node, node.getData(), i, j);
				}
			}
		}
		return selection;
	}
}
