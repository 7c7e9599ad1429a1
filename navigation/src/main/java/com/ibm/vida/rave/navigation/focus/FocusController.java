/*
 * Computes keyboard focus order among sibling scene nodes from an integer navigation index
 * property, read as 0 when absent. Positive indices come first in ascending order, then index-0
 * nodes in sibling order. Starting from a non-negative node, a negative-index node is never
 * returned. The sibling methods return null at the end of the order so that callers can wrap with
 * the FromStart or FromEnd variants.
 */
package com.ibm.vida.rave.navigation.focus;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.navigation.NavigationConstants;

import java.util.List;

/**
 * Utility functionality to determine next previous-levels.
 * 
 */
public final class FocusController {

	/**
	 * Returns the nearest ancestor with a non-negative index, and null only when every ancestor is
	 * negative. A missing property reads as 0, so any unmarked ancestor qualifies.
	 */
	public static SceneNode previousLevelFocusableNode(SceneNode node) {
		SceneNode parent = null;
		SceneNode _node = node;
		while ((parent = _node.getParentNode()) != null) {
			int parentIndex = getNavigationIndex(parent);
			if (parentIndex >= 0) {
				break;
			}
			_node = parent;
		}
		return parent;
	}

	/**
	 * Tries the order among the node's own children from the start first, and only then recurses
	 * depth-first into each child in turn.
	 */
	public static SceneNode nextLevelFocusableNode(SceneNode node) {
		SceneNode firstChild = firstChild(node);
		SceneNode focusableChild = nextFocusableNodeFromStart(firstChild);
		if (focusableChild == null) {
			for (SceneNode child : node.getChildNodes()) {
				focusableChild = nextLevelFocusableNode(child);
				if (focusableChild != null) {
					break;
				}
			}
		}
		return focusableChild;
	}

	public static SceneNode previousFocusableNodeFromEnd(SceneNode node) {
		return _previousFocusableNode(node, null);
	}

	public static SceneNode previousFocusableNode(SceneNode node) {
		return _previousFocusableNode(node, node);
	}

	/**
	 * The scope selects the sibling group, and a null start begins from the group's end. Example
	 * with sibling indices [1, 2, 0, 0], starting at the first 0: no earlier 0 exists, so the
	 * search with MAX_VALUE returns the index-2 node.
	 */
	private static SceneNode _previousFocusableNode(SceneNode scope, SceneNode start) {
		SceneNode lastChild = lastChild(scope != null ? scope.getParentNode() : null);
		int startingIndex;
		SceneNode startingNode;
		if (start != null) {
			startingIndex = getNavigationIndex(start);
			startingNode = start.getPreviousSibling();
		} else {
			startingIndex = 0;
			startingNode = lastChild;
		}
		// A negative start moves to the nearest earlier sibling with a non-negative index,
		// whatever that index is.
		if (startingIndex < 0) {
			SceneNode target = startingNode;
			while (target != null) {
				int index = getNavigationIndex(target);
				if (index >= 0) {
					return target;
				}
				target = target.getPreviousSibling();
			}
		} else {
			SceneNode sameIndex = findNodeWithIndex(startingNode, startingIndex, false);
			if (sameIndex != null) {
				return sameIndex;
			}
		}
		// From index 0, or from the end, this picks the highest positive index. From index n it
		// picks the highest positive index below n, so passing the lowest positive index yields
		// null.
		startingIndex = (start == null || startingIndex == 0) ? Integer.MAX_VALUE : startingIndex;
		return findPreviousNodeWithLowerIndex(lastChild, startingIndex);
	}

	public static SceneNode nextFocusableNodeFromStart(SceneNode node) {
		return _nextFocusableNode(node, null);
	}

	public static SceneNode nextFocusableNode(SceneNode node) {
		return _nextFocusableNode(node, node);
	}

	/**
	 * Example with sibling indices [0, 2, 1, 0], starting at the index-1 node: the result is the
	 * index-2 node, then the first 0, then the last 0. The last 0 returns null.
	 */
	private static SceneNode _nextFocusableNode(SceneNode scope, SceneNode start) {
		if (start != null) {
			int index = getNavigationIndex(start);
			if (index < 0) {
				SceneNode target = start.getNextSibling();
				while (target != null) {
					int nextIndex = getNavigationIndex(target);
					if (nextIndex >= 0) {
						return target;
					}
					target = target.getNextSibling();
				}
			} else {
				SceneNode sameIndex = findNodeWithIndex(start.getNextSibling(), index, true);
				if (sameIndex != null) {
					return sameIndex;
				}
			}
			// Index-0 nodes end the order, so null signals that nothing follows.
			if (index == 0) {
				return null;
			}
		}
		SceneNode firstChild = firstChild(scope != null ? scope.getParentNode() : null);
		SceneNode next = findNextNodeWithGreaterIndex(firstChild, start != null ? getNavigationIndex(start) : 0);
		return (next != null) ? next : findNodeWithIndex(firstChild, 0, true);
	}

	private static int getNavigationIndex(SceneNode node) {
		Object index = node.getProperty(NavigationConstants.NAVIGATION_INDEX_KEY);
		return index != null ? ObjectConverter.toInt(index) : 0;
	}

	private static SceneNode findNodeWithIndex(SceneNode node, int index, boolean forward) {
		SceneNode target = node;
		while (target != null) {
			if (getNavigationIndex(target) == index) {
				return target;
			}
			target = forward ? target.getNextSibling() : target.getPreviousSibling();
		}
		return null;
	}

	/**
	 * Returns the smallest index strictly above the given one; on ties the strict comparison keeps
	 * the first such node in sibling order.
	 */
	private static SceneNode findNextNodeWithGreaterIndex(SceneNode node, int index) {
		SceneNode next = null;
		int maxIndex = Integer.MAX_VALUE;
		SceneNode target = node;
		while (target != null) {
			int currentIndex = getNavigationIndex(target);
			if (currentIndex > index && currentIndex < maxIndex) {
				maxIndex = currentIndex;
				next = target;
			}
			target = target.getNextSibling();
		}
		return next;
	}

	/**
	 * Returns the largest index below the given one and above 0, so an index-0 node is never
	 * chosen.
	 */
	private static SceneNode findPreviousNodeWithLowerIndex(SceneNode node, int index) {
		SceneNode previous = null;
		int minIndex = 0;
		SceneNode target = node;
		while (target != null) {
			int currentIndex = getNavigationIndex(target);
			if (currentIndex < index && currentIndex > minIndex) {
				minIndex = currentIndex;
				previous = target;
			}
			target = target.getPreviousSibling();
		}
		return previous;
	}

	private static SceneNode firstChild(SceneNode node) {
		SceneNode firstChild = null;
		if (node != null) {
			if (node.hasChildNodes()) {
				firstChild = node.getChildNodes().get(0);
			}
		}
		return firstChild;
	}

	private static SceneNode lastChild(SceneNode node) {
		SceneNode lastChild = null;
		if (node != null) {
			if (node.hasChildNodes()) {
				List<SceneNode> children = node.getChildNodes();
				lastChild = children.get(children.size() - 1);
			}
		}
		return lastChild;
	}

}
