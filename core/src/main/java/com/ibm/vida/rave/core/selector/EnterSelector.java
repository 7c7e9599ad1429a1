package com.ibm.vida.rave.core.selector;

import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * The enter selection of a data join: its groups hold placeholders carrying the data that have no node
 * yet. Appending or inserting creates the nodes under the parent node of each group; they join the
 * corresponding groups of the update selection.
 */
public class EnterSelector extends Selector {

    /**
     * Null until set by the data join; getSelectorFactory() then falls back to the plain Selector
     * factory.
     */
    private ExtensionFactory<Selector> selectorFactory;

    /**
     * @param factory creates the selections that this one produces (of the kind of the joined selection)
     * @return this selector
     */
    public EnterSelector setSelectorFactory(ExtensionFactory<Selector> factory) {
        selectorFactory = factory;
        return this;
    }

    @Override
    protected ExtensionFactory<Selector> getSelectorFactory() {
        return selectorFactory != null ? selectorFactory : super.getSelectorFactory();
    }

    /**
     * Creates a node for each placeholder by calling the function with the parent node of the group as
     * context; the node gets the placeholder's datum and takes its place in the update selection.
     */
    @Override
    public Selector select(ValueFunction<? super SceneNode, SceneNode> valueFunction) {
        Selector subgroups = getSelectorFactory().create();
        for (int j = 0, m = length(); j < m; j++) {
            SelectorGroup group = get(j);
            SelectorGroup upgroup = group.update;
            SelectorGroup subgroup = new SelectorGroup();
            subgroup.parentNode = group.parentNode;
            subgroups.add(subgroup);
            for (int i = 0, n = group.size(); i < n; i++) {
                SceneNode node = group.get(i);
                if (node != null) {
                    // The context is the group's parent node, not the placeholder; the datum
                    // always comes from the placeholder.
                    SceneNode subnode = valueFunction.getValue(group.parentNode, node.getData(), i, j);
                    subgroup.add(subnode);
                    if (subnode != null) {
                        subnode.setData(node.getData());
                    }
                    if (upgroup != null) {
                        // Fills the update slot at the same index, so the update selection
                        // includes the node and later inserts in this group can place nodes before
                        // it.
                        upgroup.set(i, subnode);
                    }
                } else {
                    // Keeps null slots so indexes stay aligned with the data.
                    subgroup.add(null);
                }
            }
        }
        return subgroups;
    }

    /**
     * Inserts the new nodes before the next node of the update selection, so that the nodes keep the order
     * of the data.
     */
    @Override
    public Selector insert(String name) {
        return insert(name, insertBefore());
    }

    @Override
    public Selector insert(ValueFunction<Object, SceneNode> elementFunction) {
        return insert(elementFunction, insertBefore());
    }

    /**
     * Stateful. It keeps a scan position per group, so each insert call builds its own instance.
     * It relies on indexes rising within a group and resets when the group index changes. Example:
     * update [a, null, null, d] gives d for entries at 1 and 2; it gives null when no later node
     * exists.
     */
    private ValueFunction<SceneNode, SceneNode> insertBefore() {
        final EnterSelector enter = this;
        return new ValueFunction<SceneNode, SceneNode>() {
            private int i0;
            private int j0 = -1;

            public SceneNode getValue(SceneNode context, Object data, int i, int j) {
                SelectorGroup group = enter.get(j).update;
                int n = group.size();
                if (j != j0) {
                    j0 = j;
                    i0 = 0;
                }
                if (i >= i0) {
                    i0 = i + 1;
                }
                SceneNode node = null;
                while (i0 < n && (node = group.get(i0)) == null) {
                    i0++;
                }
                return node;
            }
        };
    }
}
