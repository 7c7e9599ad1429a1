package com.ibm.vida.rave.core.selector;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;

/**
 * A group of a selection: its nodes (null where a slot is empty) and their parent node.
 */
public class SelectorGroup extends ArrayList<SceneNode> {

    /**
     * Groups are compared by identity, so two groups holding the same nodes still count as
     * distinct in lists and maps.
     */
    private static final long serialVersionUID = 1L;

    /** The node the nodes of the group were selected under. */
    public @SwiftWeak SceneNode parentNode;

    /** For a group of an enter selection: the group of the update selection that entered nodes join. */
    public SelectorGroup update;

    public SelectorGroup() {
        super();
    }

    /**
     * @param length the number of (empty) slots of the group
     */
    public SelectorGroup(int length) {
        // Filled with null slots so that length() reports the slot count at once and set(i, node)
        // works for any i below it.
        super(length);
        for (int i = 0; i < length; i++) {
            add(null);
        }
    }

    /** @return the number of slots */
    public final int length() {
        return size();
    }

    /** Groups compare by identity, as the arrays of d3 do. */
    @Override
    public final boolean equals(Object o) {
        return this == o;
    }

    /**
     * Kept consistent with the identity equals().
     */
    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }
}
