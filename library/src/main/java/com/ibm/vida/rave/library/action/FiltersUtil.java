/*
 * Filters a selector down to its selected or its unselected nodes, reading the SELECTED_FLAG
 * property that SelectionManager stores on each node.
 */
package com.ibm.vida.rave.library.action;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;

public class FiltersUtil {

    public static final FiltersUtil INSTANCE = new FiltersUtil();

    public Selector selectionFilter(Selector context, boolean unselected) {
        Selector selection;
        // In the unselected branch only nodes whose property is null pass, so a node whose flag
        // has been set to false passes neither branch.
        if (unselected == true) {
            selection = context.filter(new ValueFunction<SceneNode, Boolean>() {
                @Override
                public Boolean getValue(SceneNode node, Object data, int i, int index2) {
                    Object selected = Rave.select(node).property(SelectionManager.SELECTED_FLAG);
                    // Keeps only nodes whose selected property has never been set.
                    return selected == null;
                }
            });
        } else {
            selection = context.filter(new ValueFunction<SceneNode, Boolean>() {
                @Override
                public Boolean getValue(SceneNode node, Object data, int i, int index2) {
                    Object selected = Rave.select(node).property(SelectionManager.SELECTED_FLAG);
                    // ObjectConverter turns the stored value into a boolean; a node passes when it
                    // converts to true.
                    return ObjectConverter.toBoolean(selected);
                }
            });
        }
        return selection;
    }
}
