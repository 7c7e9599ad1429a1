package com.ibm.vida.rave.core.internal.selector.mirror;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * Extends a scene node so that its later changes re-apply the mirroring: a change of its geometry updates it and
 * its mirrored ancestors, an added child is extended and updated, and a transform set by the user becomes the one
 * the mirroring starts from. The children added to a container whose children are mirrored in a group go to
 * that group. Changes made by the mirroring itself (the node is raw) go through unchanged.
 */
public final class MirroredSceneNodeExtension {

    @InlineStringConstant private static final String TRANSFORM = "transform";
    /** The setAttribute extension installed by the last extension of the node. */
    @InlineStringConstant private static final String EXTENDED = "__rave-mirror-ext__";

    private MirroredSceneNodeExtension() {
    }

    public static void extend(final SceneNode node) {
        // The node is already extended only if its current setAttribute hook is the one stored by
        // the last extension. Extending twice would wrap every hook twice and schedule each change
        // twice. If another extension has replaced the hook since, the node is wrapped again.
        if (node.setAttributeExt == node.getProperty(EXTENDED)) {
            return;
        }
        final SceneNode.SetAttributeExtension oriSetAttribute = node.setAttributeExt;
        node.setAttributeExt = new SceneNode.SetAttributeExtension() {
            public void setAttribute(SceneNode context, String key, Object value) {
                // The original setter runs first so that the node holds the new value when the
                // update is scheduled.
                oriSetAttribute.setAttribute(context, key, value);
                if (!MirrorUtil.isRawNode(context)) {
                    if (TRANSFORM.equals(key)) {
                        // A transform set by the user drops the saved original, so the mirroring
                        // starts from the new transform.
                        context.removeProperty(MirrorUtil.ORIGINAL_TRANSFORM);
                    }
                    MirroredSceneNodeHelper.changed(context);
                }
            }
        };

        final SceneNode.SetStyleExtension oriSetStyle = node.setStyleExt;
        node.setStyleExt = new SceneNode.SetStyleExtension() {
            public void setStyle(SceneNode context, String styleName, Object value, String priority) {
                oriSetStyle.setStyle(context, styleName, value, priority);
                if (!MirrorUtil.isRawNode(context)) {
                    if (TRANSFORM.equals(styleName)) {
                        context.removeProperty(MirrorUtil.ORIGINAL_STYLE);
                    }
                    MirroredSceneNodeHelper.changed(context);
                }
            }
        };

        final SceneNode.SetTextExtension oriSetText = node.setTextExt;
        node.setTextExt = new SceneNode.SetTextExtension() {
            public void setText(SceneNode context, String text) {
                oriSetText.setText(context, text);
                if (!MirrorUtil.isRawNode(context)) {
                    MirroredSceneNodeHelper.changed(context);
                }
            }
        };

        final SceneNode.AppendChildExtension oriAppendChild = node.appendChildExt;
        node.appendChildExt = new SceneNode.AppendChildExtension() {
            public void appendChild(SceneNode context, SceneNode child) {
                SceneNode group = MirrorUtil.isRawNode(context) ? null : MirroredSceneNodeHelper.getMirrorGroup(context);
                // The group is itself a child of the container. Sending it to itself would make it
                // its own child.
                if (group != null && group != child) {
                    group.appendChild(child);
                } else {
                    oriAppendChild.appendChild(context, child);
                    if (!MirrorUtil.isRawNode(context)) {
                        MirroredSceneNodeHelper.added(context, child);
                    }
                }
            }
        };

        final SceneNode.InsertBeforeExtension oriInsertBefore = node.insertBeforeExt;
        node.insertBeforeExt = new SceneNode.InsertBeforeExtension() {
            public void insertBefore(SceneNode context, SceneNode child, SceneNode before) {
                SceneNode group = MirrorUtil.isRawNode(context) ? null : MirroredSceneNodeHelper.getMirrorGroup(context);
                if (group != null && group != child) {
                    group.insertBefore(child, before);
                } else {
                    oriInsertBefore.insertBefore(context, child, before);
                    if (!MirrorUtil.isRawNode(context)) {
                        MirroredSceneNodeHelper.added(context, child);
                    }
                }
            }
        };

        final SceneNode.RemoveChildExtension oriRemoveChild = node.removeChildExt;
        node.removeChildExt = new SceneNode.RemoveChildExtension() {
            public boolean removeChild(SceneNode context, SceneNode child) {
                if (MirrorUtil.isRawNode(context)) {
                    return oriRemoveChild.removeChild(context, child);
                }
                SceneNode group = MirroredSceneNodeHelper.getMirrorGroup(context);
                // Only children that sit in the group are removed from it. The group itself, and
                // anything else, is removed from the container directly.
                if (group != null && child.getParentNode() == group) {
                    return group.removeChild(child);
                }
                boolean removed = oriRemoveChild.removeChild(context, child);
                if (removed) {
                    // the box of the parent changed, and the removed texts are no longer under its mirroring
                    MirroredSceneNodeHelper.changed(context);
                    // The removed subtree is updated once more, because nodes that were mirrored
                    // still need an update after leaving the mirroring.
                    MirroredSceneNodeHelper.updateTree(child);
                }
                return removed;
            }
        };
        // This is stored last, after every hook is replaced, so the check at the top sees the
        // setAttribute hook installed here.
        node.setProperty(EXTENDED, node.setAttributeExt);
    }
}
