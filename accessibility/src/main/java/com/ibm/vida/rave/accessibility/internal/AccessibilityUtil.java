/*
 * Helpers that read and write the accessibility properties on scene nodes and register the
 * accessibility selector extension.
 */
package com.ibm.vida.rave.accessibility.internal;

import com.ibm.vida.rave.accessibility.AccessibilityConstants;
import com.ibm.vida.rave.accessibility.ShadowTreeBuilder;
import com.ibm.vida.rave.accessibility.selector.AccessibilitySelector;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorDelegate;

public final class AccessibilityUtil {

    private AccessibilityUtil() {
    }

    /**
     * Returns whatever is stored under the builder key, or null when nothing is set there.
     */
    public static ShadowTreeBuilder getShadowTreeBuilder(SceneNode node) {
        return (ShadowTreeBuilder) node.getProperty(AccessibilityConstants.SHADOW_TREE_BUILDER_KEY);
    }

    /**
     * Checks only that some value is present; its contents are not inspected.
     */
    public static boolean hasAccessibleInfo(SceneNode node) {
        return node.getProperty(AccessibilityConstants.ACCESSIBLE_INFO_KEY) != null;
    }

    /**
     * Writes the builder on the node and then, depth first, on every descendant; passing null
     * clears it from the whole subtree, which is how removeChild detaches a subtree.
     */
    public static void recursiveSetShadowTreeBuilder(SceneNode node, ShadowTreeBuilder stb) {
        node.setProperty(AccessibilityConstants.SHADOW_TREE_BUILDER_KEY, stb);
        if (node.hasChildNodes()) {
            for (SceneNode subNode : node.getChildNodes()) {
                recursiveSetShadowTreeBuilder(subNode, stb);
            }
        }
    }

    public static void registerSelector() {
        // The factory builds a new AccessibilitySelector on every create call instead of sharing
        // one instance.
        Selector.extension(AccessibilityConstants.SELECTOR_ID, new ExtensionFactory<SelectorDelegate>() {

            @Override
            public SelectorDelegate create() {
                return new AccessibilitySelector();
            }
        });
    }
}
