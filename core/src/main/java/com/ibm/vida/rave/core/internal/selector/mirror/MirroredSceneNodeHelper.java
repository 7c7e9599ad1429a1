package com.ibm.vida.rave.core.internal.selector.mirror;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.scene.SceneNodeFactory;

import java.util.ArrayList;

/**
 * Mirrors scene nodes and schedules the updates of their transforms (see {@link WrappedMirroredSceneNodeHelper}).
 */
public class MirroredSceneNodeHelper extends WrappedMirroredSceneNodeHelper {

    /** Marks a node whose update is queued on the timer. */
    @InlineStringConstant private static final String PENDING = "__rave-mirror-pending__";
    /** The mirror group created for a container, kept on the container. */
    @InlineStringConstant private static final String GROUP = "__rave-mirror-group-node__";

    /**
     * Mirrors the node, or stops mirroring it. A container that cannot carry the transform (the root) has its
     * children moved into a group that is mirrored, or, if no group can be created, has its children mirrored.
     */
    public static void mirrorNode(SceneNode node, boolean mirror) {
        // The flag is set first so that needsUpdate sees the new state during the updates below.
        node.setProperty(MirrorUtil.MIRRORED, mirror);
        // A wrappable node carries the transform itself. updateTree also schedules its mirrored
        // descendants.
        if (MirrorUtil.isWrappableNode(node)) {
            updateTree(node);
            return;
        }
        SceneNode group = getMirrorGroup(node);
        // A group is created only to mirror. Unmirroring a container without a group falls through
        // to its children.
        if (group == null && mirror) {
            group = createMirrorGroup(node);
        }
        if (group != null) {
            mirrorNode(group, mirror);
        } else if (node.hasChildNodes()) {
            for (SceneNode child : new ArrayList<SceneNode>(node.getChildNodes())) {
                mirrorNode(child, mirror);
            }
        }
    }

    /**
     * @return the mirror group holding the children of the container, or null (looked up in a property of the
     *         container, as it is asked on every change of the children of an extended node)
     */
    static SceneNode getMirrorGroup(SceneNode container) {
        Object group = container.getProperty(GROUP);
        // A group that was moved out of its container no longer counts, so the next mirroring
        // creates a new one.
        return group != null && ((SceneNode) group).getParentNode() == container ? (SceneNode) group : null;
    }

    private static SceneNode createMirrorGroup(SceneNode container) {
        String name = container.getName().toLowerCase();
        // The name is lowercased, so the CONTAINERS lookup ignores case. A canvas takes the
        // "canvas" namespace and other containers keep their own.
        String ns = "canvas".equals(name) ? "canvas" : container.getNamespaceURI();
        SceneNodeFactory factory = MirrorUtil.CONTAINERS.contains(name) ? Rave.configuration.getSceneNodeFactory(ns)
                : null;
        if (factory == null) {
            return null;
        }
        SceneNode group = factory.create(ns, "g", container);
        group.setProperty(MirrorUtil.MIRROR_GROUP, true);
        container.setProperty(GROUP, group);
        // The container is extended before it is raw, so its hooks are in place but pass the moves
        // below through without redirecting them or scheduling updates.
        MirroredSceneNodeExtension.extend(container);
        MirrorUtil.setRawNode(container, true);
        // appendChild moves each first child out of the container, so the loop ends once the
        // container is empty.
        while (container.hasChildNodes()) {
            group.appendChild(container.getFirstChild());
        }
        container.appendChild(group);
        MirrorUtil.setRawNode(container, false);
        // The group is extended only after it is placed, so its own insertion is not treated as a
        // mirrored change.
        Rave.configuration.extend(group, container);
        MirroredSceneNodeExtension.extend(group);
        return group;
    }

    /** Called once the node was added under the parent: extends and updates it, updates the parent. */
    static void added(SceneNode parent, SceneNode node) {
        Rave.configuration.extendRecursive(node);
        updateTree(node);
        changed(parent);
    }

    /** Called when the node changed: updates it and its mirrored ancestors, whose boxes may have changed. */
    static void changed(SceneNode node) {
        // The walk goes up to the root, because the box of every mirrored ancestor includes this
        // node.
        for (SceneNode p = node; p != null; p = p.getParentNode()) {
            if (needsUpdate(p)) {
                scheduleUpdate(p);
            }
        }
    }

    /** Updates the nodes of the tree whose mirroring may have changed. */
    static void updateTree(SceneNode node) {
        if (needsUpdate(node)) {
            scheduleUpdate(node);
        }
        if (node.hasChildNodes()) {
            for (SceneNode child : node.getChildNodes()) {
                updateTree(child);
            }
        }
    }

    private static boolean needsUpdate(SceneNode node) {
        // A node that was mirrored but no longer is still needs one update to drop its mirroring.
        return (MirrorUtil.wasMirrored(node) || MirrorUtil.isMirrored(node)) && MirrorUtil.isWrappableNode(node);
    }

    /**
     * Queues the update of the node unless one is queued already. The mark is cleared by an event queued just
     * before the update, so that a change made after it queues the update again.
     */
    private static void scheduleUpdate(final SceneNode node) {
        // This allows at most one update per node until the timer event clears the mark.
        if (node.hasProperty(PENDING)) {
            return;
        }
        node.setProperty(PENDING, true);
        MirroredSceneNodeUtils.wrapTimer(new TimerEvent() {

            public boolean run(double elapsed) {
                node.removeProperty(PENDING);
                return true;
            }
        });
        // update runs right away, but the mark stays set until the timer event runs. Later changes
        // in the same frame therefore do not call update again.
        update(node);
    }
}
