/*
 * Turns a flat list of leaf nodes into a tree under a synthetic root, one level for each item of a
 * leaf's tuple.
 */
package com.ibm.vida.vizbundles.common.rave2bundle;

import com.ibm.vida.vizbundles.common.rave2bundle.HierarchyNodeDatum.NodeType;
import com.ibm.vipr.renderingservice.data.IRSItem;
import com.ibm.vipr.renderingservice.data.RSFormatKind;

import java.util.Iterator;
import java.util.List;

public class HierarchyUtility {
    private static final String ROOT_KEY = "__root_node__";


    /**
     * For each leaf, walks the tuple's items from the root down: intermediate levels use keys made
     * by joining the items' unique names, and the last level uses the leaf's own key. For a tuple
     * with unique names "a", "b" and a leaf keyed "k", the path is "a", "ab", then "k". A missing
     * intermediate node is created as a Parent that shares the leaf's data and tuple and is
     * labelled with the item's caption.
     */
    public static HierarchyNodeDatum buildHierarchy(List<HierarchyNodeDatum> _leafLevelNodeDatumList) {
        HierarchyNodeDatum root = new HierarchyNodeDatum(ROOT_KEY);
        root.type = NodeType.Root;
        Iterator<HierarchyNodeDatum> itLeafLevelNodes = _leafLevelNodeDatumList.iterator();
        while (itLeafLevelNodes.hasNext()) {
            HierarchyNodeDatum node = itLeafLevelNodes.next();
            int maxDepth = node.tuple.getItemCount();
            HierarchyNodeDatum parent = root;
            String key = "";
            for (int itemIndex = 0; itemIndex < maxDepth; ++itemIndex) {
                IRSItem item = node.tuple.getItem(itemIndex);
                key = (itemIndex == maxDepth - 1) ? node.key : key + item.getUniqueName();
                HierarchyNodeDatum childNode = parent.findChild(key);
                if (childNode == null) {
                    if (itemIndex == maxDepth - 1) {
                        childNode = node;
                        childNode.type = NodeType.Leaf;
                    }
                    else {
                        childNode = new HierarchyNodeDatum(key, node.getData(), node.tuple);
                        childNode.caption = item.getCaption(RSFormatKind.Label);
                        childNode.type = NodeType.Parent;
                    }
                    parent.addChild(childNode);
                }
                else {
                    // A node with the leaf's key already exists, so the leaf takes over its
                    // children and replaces it in the same position.
                    if (itemIndex == maxDepth - 1) {
                        node.addChild(childNode.getChildren());
                        parent.replaceChild(childNode.key, node);
                    }
                    else {
                        childNode.type = NodeType.Parent;
                        // An existing node whose tuple depth equals this leaf's takes the leaf's
                        // data.
                        if (maxDepth == childNode.tuple.getItemCount()) {
                            childNode.updateData(node.getData());
                        }
                    }
                }

                parent = childNode;
            }
        }

        return root;
    }
}
