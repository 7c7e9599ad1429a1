package com.ibm.vida.rave.core.internal.selector.mirror;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.Arrays;
import java.util.List;

/**
 * The state of right-to-left mirroring kept on scene nodes.
 * <p>
 * A node mirrored with {@link MirroredSceneNodeHelper#mirrorNode(SceneNode, boolean)} is flipped horizontally
 * around its bounding box by its transform. Text nodes are never mirrored themselves: inside an odd number of
 * mirrored ancestors they are flipped back around their own box, so that they keep their mirrored place and stay
 * readable.
 */
public final class MirrorUtil {

    /** Whether mirroring was asked for the node (a change of it invalidates the layout of render nodes). */
    @InlineStringConstant static final String MIRRORED = "__rave-mirrored__";
    /** Marks the group that holds the children of a mirrored container, such as the root. */
    @InlineStringConstant static final String MIRROR_GROUP = "__rave-mirror-group__";
    /** Marks a node being changed by the mirroring itself, whose changes the extensions let through. */
    @InlineStringConstant private static final String RAW = "__rave-mirror-raw__";
    /* The transforms set by the user, as WrappedMirroredSceneNodeHelper keeps them */
    @InlineStringConstant static final String ORIGINAL_TRANSFORM = "__rave-original-transform__";
    @InlineStringConstant static final String ORIGINAL_STYLE = "__rave-original-style__";

    /** Containers that cannot carry the transform themselves: their children are mirrored in a group. */
    static final List<String> CONTAINERS = Arrays.asList("svg", "canvas", "root");

    /** Nodes that cannot carry a transform (lower case names). */
    private static final List<String> UNWRAPPABLE = Arrays.asList("svg", "canvas", "root", "defs", "clippath",
            "lineargradient", "radialgradient", "stop", "tspan", "textpath", "title", "desc");

    private MirrorUtil() {
    }

    /** @return whether the node is the group created to mirror the children of a container */
    public static boolean isGroupNode(SceneNode node) {
        // An absent or non-Boolean property counts as false.
        return Boolean.TRUE.equals(node.getProperty(MIRROR_GROUP));
    }

    /** @return whether the node can be mirrored by a transform of its own */
    public static boolean isWrappableNode(SceneNode node) {
        // The comparison uses the lower-cased name, so "clipPath" matches "clippath".
        return !UNWRAPPABLE.contains(node.getName().toLowerCase());
    }

    /**
     * @return whether the node is to be flipped around its box: a text node when it has an odd number of mirrored
     *         ancestors, any other node when mirroring was asked for it
     */
    public static boolean isMirrored(SceneNode node) {
        // The name check is exact and case-sensitive.
        if (!"text".equals(node.getName())) {
            return Boolean.TRUE.equals(node.getProperty(MIRRORED));
        }
        boolean flipped = false;
        // Each mirrored, wrappable ancestor toggles the flip, so two such ancestors cancel out.
        // Containers like svg are skipped because their children are mirrored through a group. A
        // text ancestor is tested by the same parity rule.
        for (SceneNode p = node.getParentNode(); p != null; p = p.getParentNode()) {
            if (isMirrored(p) && isWrappableNode(p)) {
                flipped = !flipped;
            }
        }
        return flipped;
    }

    /** @return whether the transform of the node was set by the mirroring (the original is kept) */
    static boolean wasMirrored(SceneNode node) {
        // Only the presence of the property matters; its value can be anything, null included.
        return node.hasProperty(ORIGINAL_TRANSFORM);
    }

    /** Marks the node as being changed by the mirroring, or no longer. */
    public static void setRawNode(SceneNode node, boolean raw) {
        // The property is removed rather than set to false, so isRawNode sees it as absent.
        if (raw) {
            node.setProperty(RAW, true);
        } else {
            node.removeProperty(RAW);
        }
    }

    static boolean isRawNode(SceneNode node) {
        return Boolean.TRUE.equals(node.getProperty(RAW));
    }
}
