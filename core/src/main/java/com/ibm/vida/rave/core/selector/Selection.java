package com.ibm.vida.rave.core.selector;

import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.transition.TransitionInterpolatorFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The d3 selection model: an array of groups ({@link SelectorGroup}) of scene nodes, each group with its
 * parent node. Operators apply to every non-null node, with the node as context and its datum, its index in
 * its group and the index of the group as arguments.
 * <p>
 * {@link Selector} is the selection proper (with data joins, append, insert, events...), {@link Transition}
 * the selection whose attribute, style and text changes are interpolated over time.
 *
 * @param <T> the type of the selection itself, returned by its operators
 */
public abstract class Selection<T extends Selection<T>> extends ArrayList<SelectorGroup> {

    private static final long serialVersionUID = 1L;

    /** @return the number of groups */
    public final int length() {
        // size() is overridden to count nodes, so the group count must come from the list itself.
        // Loops over groups use length(), never size().
        return super.size();
    }

    /** @return the number of non-null nodes (d3's selection.size()); {@link #length()} counts the groups */
    @Override
    public int size() {
        // Null slots are skipped. Example: groups [a, null] and [b] give length() 2 and size() 2.
        int count = 0;
        for (int j = 0, m = length(); j < m; j++) {
            SelectorGroup group = get(j);
            for (int i = 0, n = group.size(); i < n; i++) {
                if (group.get(i) != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Selections compare by identity, as the arrays of d3 do. */
    @Override
    public final boolean equals(Object o) {
        // hashCode() matches this identity equality, so a selection keeps working as a map key
        // while its groups change.
        return this == o;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }

    /** @return the first non-null node of the selection, or null */
    public SceneNode node() {
        for (int j = 0, m = length(); j < m; j++) {
            SelectorGroup group = get(j);
            for (int i = 0, n = group.size(); i < n; i++) {
                SceneNode node = group.get(i);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }

    /** @return whether the selection holds no node (d3's selection.empty()) */
    public boolean empty() {
        // Same as isEmpty(), which checks for a first non-null node.
        return isEmpty();
    }

    /**
     * @return whether the selection holds no (non-null) node
     */
    @Override
    public boolean isEmpty() {
        // A selection whose groups hold only null slots, or that has no groups, counts as empty.
        return node() == null;
    }

    /** @return whether this is a transition */
    public abstract boolean isTransition();

    /* Sub-selections */

    /** Selects, for each node, its first descendant matching the CSS selector (a String) or the function. */
    public abstract T select(Object query);

    /** Selects, for each node, the node the function returns, which inherits the node's datum. */
    public abstract T select(ValueFunction<? super SceneNode, SceneNode> valueFunction);

    /** Selects, for each node, the group of its descendants matching the CSS selector. */
    public abstract T selectAll(String query);

    /** Selects, for each node, the group of nodes the function returns, with the node as parent. */
    public abstract T selectAll(ValueFunction<? super SceneNode, List<SceneNode>> selector);

    /** Keeps the nodes that match the CSS selector. */
    public abstract T filter(String filter);

    /** Keeps the nodes for which the function returns true. */
    public abstract T filter(ValueFunction<? super SceneNode, Boolean> filterFunction);

    /* Operators */

    /** Sets the attribute to the value (a ValueFunction is evaluated per node; null removes it). */
    public abstract T attr(String attribute, Object value);

    public abstract T attr(String attribute, ValueFunction<? super SceneNode, ?> valueFunction);

    /** Sets the inline style to the value (a ValueFunction is evaluated per node; null removes it). */
    public abstract T style(String styleName, Object value);

    public abstract T style(String styleName, Object value, String priority);

    public abstract T style(String styleName, ValueFunction<? super SceneNode, ?> valueFunction);

    public abstract T style(String styleName, ValueFunction<? super SceneNode, ?> valueFunction,
            String priority);

    /** Sets each inline style of the map to its value (d3's selection.style(object)). */
    @SuppressWarnings("unchecked")
    public T style(OMap<String, ?> styles) {
        for (String styleName : styles.keySet()) {
            // The cast picks the Object overload, which still sends a ValueFunction value to the
            // per-node form.
            style(styleName, (Object) styles.get(styleName));
        }
        return (T) this;
    }

    /** Sets the text content to the value (a ValueFunction is evaluated per node). */
    public abstract T text(Object value);

    public abstract T text(ValueFunction<? super SceneNode, ?> valueFunction);

    /** Removes the nodes from their parents. */
    public abstract T remove();

    /** Calls the function for each node. */
    public abstract T each(CallbackFunction<? super SceneNode> callback);

    /** Calls the listener for each node; a transition registers it for the event type (such as "end"). */
    public abstract T each(String type, RunFunction<? super SceneNode> listener);

    /** Calls the function once, with this selection and the arguments. */
    public abstract T call(RunFunction<? super T> callback, Object... args);

    /** @return a transition of the nodes */
    public abstract Transition transition();

    /** @return a transition of the nodes, in the named namespace */
    public abstract Transition transition(String name);

    /**
     * Interpolates the attribute of each node with the interpolator the factory makes from its current
     * value, in a new transition of the nodes.
     */
    public Transition attrTween(String attribute, TransitionInterpolatorFactory<SceneNode> factory) {
        return transition().attrTween(attribute, factory);
    }

    /**
     * Interpolates the style of each node with the interpolator the factory makes from its computed value,
     * in a new transition of the nodes.
     */
    public Transition styleTween(String styleName, TransitionInterpolatorFactory<SceneNode> factory) {
        return transition().styleTween(styleName, factory);
    }
}
