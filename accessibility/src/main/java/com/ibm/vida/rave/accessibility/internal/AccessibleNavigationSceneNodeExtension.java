/*
 * Hooks accessibility into scene graph changes. register adds a factory for SVG-namespace nodes,
 * and extend replaces a node's append, insert, remove and set-property extensions with wrappers.
 * Each wrapper first calls the extension it replaced. It then keeps the shadow tree builder
 * property in step with the tree and reports the change to that builder.
 */
package com.ibm.vida.rave.accessibility.internal;

import com.ibm.vida.rave.accessibility.AccessibilityConstants;
import com.ibm.vida.rave.accessibility.ShadowTreeBuilder;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.scene.SceneNodeExtensionFactory;

public final class AccessibleNavigationSceneNodeExtension {

    private AccessibleNavigationSceneNodeExtension() {
    }

    /**
     * Captures each current extension before replacing it, so the wrapper can delegate to the
     * behaviour that was installed before it.
     */
    public static final void extend(final SceneNode baseNode) {
        final SceneNode.AppendChildExtension oriAppendChild = baseNode.appendChildExt;
        baseNode.appendChildExt = new SceneNode.AppendChildExtension() {
            @Override
            public void appendChild(SceneNode base, SceneNode node) {
                // The original runs first, so the child is already attached when the builder hears
                // of it; only then is the parent's builder copied onto the whole new subtree.
                oriAppendChild.appendChild(base, node);
                Rave.configuration.extendRecursive(node);
                ShadowTreeBuilder stb = AccessibilityUtil.getShadowTreeBuilder(base);
                if (stb != null) {
                    AccessibilityUtil.recursiveSetShadowTreeBuilder(node, stb);
                    stb.onAppend(base, node);
                }
            }
        };

        final SceneNode.InsertBeforeExtension oriInsertBefore = baseNode.insertBeforeExt;
        baseNode.insertBeforeExt = new SceneNode.InsertBeforeExtension() {
            @Override
            public void insertBefore(SceneNode base, SceneNode node, SceneNode before) {
                // Same order as appendChild; the builder also receives the reference node, so it
                // can place the new node before it.
                oriInsertBefore.insertBefore(base, node, before);
                Rave.configuration.extendRecursive(node);
                ShadowTreeBuilder stb = AccessibilityUtil.getShadowTreeBuilder(base);
                if (stb != null) {
                    AccessibilityUtil.recursiveSetShadowTreeBuilder(node, stb);
                    stb.onInsert(base, node, before);
                }
            }
        };

        final SceneNode.RemoveChildExtension oriRemoveChild = baseNode.removeChildExt;
        baseNode.removeChildExt = new SceneNode.RemoveChildExtension() {
            @Override
            public boolean removeChild(SceneNode base, SceneNode node) {
                // The index is read before removal, because afterwards the child is no longer in
                // the list; -1 means the node is not a child, so nothing is removed and false is
                // returned.
                int i = base.getChildNodes().indexOf(node);
                if (i != -1) {
                    oriRemoveChild.removeChild(base, node);
                    Rave.configuration.extendRecursive(node);
                    // The builder is read from the removed node, not the parent. onRemove receives
                    // the old index, and only then is the builder cleared from the whole subtree.
                    ShadowTreeBuilder stb = AccessibilityUtil.getShadowTreeBuilder(node);
                    if (stb != null) {
                        stb.onRemove(base, node, i);
                        AccessibilityUtil.recursiveSetShadowTreeBuilder(node, null);
                    }
                    return true;
                }
                return false;
            }
        };

        final SceneNode.SetPropertyExtension oriSetProperty = baseNode.setPropertyExt;
        baseNode.setPropertyExt = new SceneNode.SetPropertyExtension() {
            @Override
            public void setProperty(SceneNode base, String name, Object value) {
                oriSetProperty.setProperty(base, name, value);
                // Only writes to the accessible info key notify the builder, and only after the
                // new value has been stored.
                if (AccessibilityConstants.ACCESSIBLE_INFO_KEY.equals(name)) {
                    ShadowTreeBuilder stb = AccessibilityUtil.getShadowTreeBuilder(base);
                    if (stb != null) {
                        stb.onChange(base);
                    }
                }
            }

        };
    }

    public static void register() {
        Rave.configuration.addSceneNodeExtensionFactory("http://www.w3.org/2000/svg", new SceneNodeExtensionFactory() {

            @Override
            public void extend(SceneNode baseNode, SceneNode parentNode) {
                // A node is extended only if it, or its parent when there is one, already holds
                // the shadow tree builder property; other SVG nodes keep their plain behaviour.
                if ((parentNode != null && parentNode.hasProperty(AccessibilityConstants.SHADOW_TREE_BUILDER_KEY))
                        || baseNode.hasProperty(AccessibilityConstants.SHADOW_TREE_BUILDER_KEY)) {
                    AccessibleNavigationSceneNodeExtension.extend(baseNode);
                }
            }
        }, 0);
    }
}
