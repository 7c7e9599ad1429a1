/*
 * Structural selector evaluators that test a node by applying a wrapped evaluator to related nodes
 * instead of the node itself: its descendants, its ancestors or its earlier siblings, or they
 * negate the wrapped result. Every matches call passes the same root on to the wrapped evaluator,
 * so nested evaluators share one search root. Root needs no wrapped evaluator and matches only the
 * search root itself. The parent and sibling variants reject the root outright, so the root never
 * matches them.
 */
package com.ibm.vida.rave.render.internal.select.jsoup.select;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * Base structural evaluator.
 */
abstract class StructuralEvaluator extends Evaluator {
    /**
     * Wrapped evaluator; every subclass here sets it in its constructor and applies it to the
     * related nodes.
     */
    @SwiftWeak(false)
    Evaluator evaluator;

    static class Root extends Evaluator {
        public boolean matches(SceneNode root, SceneNode element) {
            return root == element;
        }
    }

    static class Has extends StructuralEvaluator {
        public Has(Evaluator evaluator) {
            this.evaluator = evaluator;
        }

        public boolean matches(SceneNode root, SceneNode element) {
            // The element itself is skipped so it cannot satisfy its own Has condition; the loop
            // returns at the first match.
            for (SceneNode e : Collector.collect(new AllElements(), element, null)) {
                if (e != element && evaluator.matches(root, e))
                    return true;
            }
            return false;
        }
    }

    static class Not extends StructuralEvaluator {
        public Not(Evaluator evaluator) {
            this.evaluator = evaluator;
        }

        public boolean matches(SceneNode root, SceneNode node) {
            return !evaluator.matches(root, node);
        }
    }

    static class Parent extends StructuralEvaluator {
        public Parent(Evaluator evaluator) {
            this.evaluator = evaluator;
        }

        public boolean matches(SceneNode root, SceneNode element) {
            if (root == element)
                return false;

            SceneNode parent = element.getParentNode();
            // Walks up until getParentNode returns null, so ancestors above root are tested too;
            // the first match ends the walk.
            while (parent != null) {
                if (evaluator.matches(root, parent))
                    return true;
                parent = parent.getParentNode();
            }
            return false;
        }
    }

    static class ImmediateParent extends StructuralEvaluator {
        public ImmediateParent(Evaluator evaluator) {
            this.evaluator = evaluator;
        }

        public boolean matches(SceneNode root, SceneNode element) {
            if (root == element)
                return false;

            SceneNode parent = element.getParentNode();
            return parent != null && evaluator.matches(root, parent);
        }
    }

    static class PreviousSibling extends StructuralEvaluator {
        public PreviousSibling(Evaluator evaluator) {
            this.evaluator = evaluator;
        }

        public boolean matches(SceneNode root, SceneNode element) {
            if (root == element)
                return false;

            SceneNode prev = element.getPreviousSibling();

            // Checks every earlier sibling, nearest first, and stops at the first match.
            while (prev != null) {
                if (evaluator.matches(root, prev))
                    return true;

                prev = prev.getPreviousSibling();
            }
            return false;
        }
    }

    static class ImmediatePreviousSibling extends StructuralEvaluator {
        public ImmediatePreviousSibling(Evaluator evaluator) {
            this.evaluator = evaluator;
        }

        public boolean matches(SceneNode root, SceneNode element) {
            if (root == element)
                return false;

            SceneNode prev = element.getPreviousSibling();
            return prev != null && evaluator.matches(root, prev);
        }
    }

}
