package com.ibm.vida.rave.render.internal.select.jsoup.select;

import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a scene tree in document order (depth first, parents before their children) and collects the nodes
 * that match an evaluator.
 */
public final class Collector {

    private Collector() {
    }

    /**
     * Collects the nodes of the tree under root, root included, that match the evaluator.
     * 
     * @param results
     *            the list to which the matches are appended, or null for a new one
     * @return the list of the matches
     */
    public static List<SceneNode> collect(Evaluator eval, SceneNode root, List<SceneNode> results) {
        if (results == null) {
            results = new ArrayList<SceneNode>();
        }
        // root is a candidate itself, and every match is collected, not just the first.
        find(eval, root, root, results, true, false);
        return results;
    }

    /**
     * @param withRoot
     *            whether root itself is a candidate, or only its descendants
     * @return the first node of the tree under root that matches the evaluator, or null
     */
    public static SceneNode first(Evaluator eval, SceneNode root, boolean withRoot) {
        List<SceneNode> results = new ArrayList<SceneNode>(1);
        find(eval, root, root, results, withRoot, true);
        return results.isEmpty() ? null : results.get(0);
    }

    /** @return whether the search is over (a match was found and only the first one is wanted) */
    private static boolean find(Evaluator eval, SceneNode root, SceneNode node, List<SceneNode> results,
            boolean test, boolean firstOnly) {
        // root is passed down unchanged so evaluators know which node the query started from.
        if (test && eval.matches(root, node)) {
            results.add(node);
            if (firstOnly) {
                return true;
            }
        }
        if (node.hasChildNodes()) {
            for (SceneNode child : node.getChildNodes()) {
                // Children are always candidates. A true result stops the whole walk, so first
                // returns the earliest match in document order.
                if (find(eval, root, child, results, true, firstOnly)) {
                    return true;
                }
            }
        }
        return false;
    }
}
