package com.ibm.vida.rave.render.internal.select.jsoup.select;

import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Combines evaluators: all of them must match ({@link And}) or any of them ({@link Or}).
 */
abstract class CombiningEvaluator extends Evaluator {
    final List<Evaluator> evaluators;

    CombiningEvaluator(Collection<Evaluator> evaluators) {
        // The collection is copied, so later changes to the caller's collection do not change this
        // evaluator.
        this.evaluators = new ArrayList<Evaluator>(evaluators);
    }

    /** A compound selector such as <code>rect.bar[x]</code> */
    static final class And extends CombiningEvaluator {
        And(Collection<Evaluator> evaluators) {
            super(evaluators);
        }

        /**
         * Evaluation stops at the first part that fails. An empty list matches every node.
         */
        public boolean matches(SceneNode root, SceneNode element) {
            for (Evaluator e : evaluators) {
                if (!e.matches(root, element)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** A selector group such as <code>a, b</code> */
    static final class Or extends CombiningEvaluator {
        Or(Collection<Evaluator> evaluators) {
            super(evaluators);
        }

        /**
         * The first part that matches decides. An empty list matches no node.
         */
        public boolean matches(SceneNode root, SceneNode element) {
            for (Evaluator e : evaluators) {
                if (e.matches(root, element)) {
                    return true;
                }
            }
            return false;
        }
    }
}
