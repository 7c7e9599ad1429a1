/*
 * Lays out a tree so nodes on each level do not overlap and each parent sits centered over its
 * children, then writes scaled positions into TreeNode x and y. create first lets HierarchyBase
 * link parents and depths, then mirrors the tree in TreeNodeWrapper scratch nodes. A post-order
 * firstWalk gives each wrapper a preliminary position z and a subtree modifier m, calling
 * apportion to push a subtree right of its left siblings along their facing contours. A pre-order
 * secondWalk adds the accumulated modifiers to get x, and finally positions are multiplied by a
 * node size or fitted to a total size.
 */
package com.ibm.vida.rave.core.layout.tree;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyBase;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyUtil;

public class Tree extends HierarchyBase<TreeNode, Tree> {

    /**
     * Gap, in units before scaling, required between two neighboring nodes; it is added directly
     * to preliminary positions.
     */
    @FunctionClass(value = "treeSeparation", contextInvocation = false)
    @SwiftClosure("treeSeparation")
    public interface GetSeparation<T extends HierarchyNode<T>> {
        public int treeSeparation(T a, T b);
    }

    /**
     * Scratch node mirroring a TreeNode so algorithm state stays off the public nodes; create
     * builds a fresh set on each call.
     */
    private static final class TreeNodeWrapper extends HierarchyNode<TreeNodeWrapper> {
        /**
         * The TreeNode whose x the second walk writes; null only for the synthetic parent of the
         * root.
         */
        @SwiftWeak
        TreeNode wrappedNode;
        
        TreeNodeWrapper rootParent;
    
        /**
         * Default ancestor, kept on the parent while its children are walked; apportion reads it
         * and the first walk stores the replacement.
         */
        TreeNodeWrapper A;
        /**
         * Contour nodes get the subtree root v here during apportion; treeAncestor uses it only
         * when it is a sibling of v.
         */
        @SwiftWeak
        TreeNodeWrapper a;
        /**
         * Thread: the next contour node for a node without children, followed by treeLeft and
         * treeRight.
         */
        TreeNodeWrapper t;
        int i;
    
        /**
         * Preliminary x relative to the parent's subtree, before ancestor modifiers.
         */
        double z;
        /**
         * Offset applied to every descendant; after the second walk it holds the accumulated
         * offset of all ancestors.
         */
        double m;
        /**
         * c and s hold pending change and shift queued by treeMove and spread across siblings by
         * treeShift.
         */
        double c;
        double s;
    }

    private final GetSeparation<TreeNode> defaultSeparationFunction = new GetSeparation<TreeNode>() {
        public int treeSeparation(TreeNode a, TreeNode b) {
            return Tree.treeSeparation(a,b);
        }
    };

	private final HierarchyUtil.Visitor<TreeNode> sizeNode;
	private final HierarchyUtil.Visitor<TreeNodeWrapper> firstWalk;
	private final HierarchyUtil.Visitor<TreeNodeWrapper> secondWalk;

	/**
	 * When true, _size is spacing per separation unit and per level; when false, it is the total
	 * width and height to fit.
	 */
	private boolean _nodeSize = false;

    private ArrayEx<Double> _size = new ArrayEx<Double>(new Double[] {1.0,1.0});
    
    private GetSeparation<TreeNode> separationFunction = this.defaultSeparationFunction;

    public Tree() {
        super();
		final Tree self = this;

		// Node-size mode: x is scaled by the width and y is depth times the height, with no
		// fitting to bounds.
		this.sizeNode = new HierarchyUtil.Visitor<TreeNode>() {
	        public void visit(TreeNode node) {
	            node.x *= self._size.get(0);
	            node.y = node.depth * self._size.get(1);
	        }
        };

		// Runs in post-order, so every child already has z and m; w is the left sibling, if any.
		this.firstWalk = new HierarchyUtil.Visitor<TreeNodeWrapper>() {
	        public void visit(final TreeNodeWrapper v) {
	            ArrayEx<TreeNodeWrapper> children = v.children;
	            ArrayEx<TreeNodeWrapper> siblings = v.parent.children;
	            TreeNodeWrapper w = v.i != 0 ? siblings.get(v.i - 1) : null;
	            // An internal node is centered over its first and last child, unless it has a left
	            // sibling, in which case it goes one separation right of it and m records the
	            // offset from center. For example, with children at 0 and 2, a left sibling at 3
	            // and separation 1, the node gets z 4 and m 3.
	            if (children.length() > 0) {
	                // Applies the shifts that earlier apportion calls queued on the children.
	                self.treeShift(v);
	                double midpoint = (children.get(0).z + children.get(children.length() - 1).z) / 2;
	                if (w != null) {
	                v.z = w.z + self.separationFunction.treeSeparation(v.wrappedNode, w.wrappedNode);
	                v.m = v.z - midpoint;
	                } else {
	                v.z = midpoint;
	                }
	            } else if (w != null) {
	                v.z = w.z + self.separationFunction.treeSeparation(v.wrappedNode, w.wrappedNode);
	            }
	            // For the first child, the fallback is siblings.get(0), which is v itself. For the
	            // root, whose synthetic parent has no children, it is null.
	            v.parent.A = self.apportion(v, w, v.parent.A != null ? v.parent.A : siblings.size() > 0 ? siblings.get(0) : null);
            }
        };

		// Runs in pre-order, so the parent's m already sums all ancestor modifiers; x is z plus
		// that sum, and m becomes the running total for this node's children.
		this.secondWalk = new HierarchyUtil.Visitor<TreeNodeWrapper>() {
	        public void visit(final TreeNodeWrapper v) {
	            v.wrappedNode.x = v.z + v.parent.m;
	            v.m += v.parent.m;
            }
        };

        // Tree layouts neither sort nor sum values unless the caller sets these functions again.
        this.sort(null);
        this.value(null);
    }

    private TreeNodeWrapper createTreeNodeWrapper(TreeNode treeNode, TreeNodeWrapper parent, int i) {
        TreeNodeWrapper node = new TreeNodeWrapper();
        node.wrappedNode = treeNode;
        node.parent = parent;
        node.children = new ArrayEx<TreeNodeWrapper>();
        node.A = null;
        // A node starts as its own ancestor pointer, so treeAncestor always has a node to inspect.
        node.a = node;
        node.z = 0.0f;
        node.m = 0.0f;
        node.c = 0.0f;
        node.s = 0.0f;
        node.t = null;
        node.i = i;
        
        return node;
    }

    private void buildChildren(TreeNodeWrapper node) {
        if (node.wrappedNode.children != null) {
            int n = node.wrappedNode.children.length();
            for(int j=0; j<n; j++) {
                TreeNode childTreeNode = node.wrappedNode.children.get(j);
                TreeNodeWrapper child = this.createTreeNodeWrapper(childTreeNode, node, j);
                node.children.add(child);

                //DFS style recurse
                this.buildChildren(child);
            }
        }
    }

    private TreeNodeWrapper wrapTree(TreeNode root0) {
        // The synthetic parent gives the root a parent carrying m and A fields; it has no
        // children, so the root sees no siblings.
        TreeNodeWrapper rootParent = this.createTreeNodeWrapper(null, null, -1);

        TreeNodeWrapper wrappedRoot0 = this.createTreeNodeWrapper(root0, rootParent, 0);
        wrappedRoot0.rootParent = rootParent;
        
        this.buildChildren(wrappedRoot0);

        return wrappedRoot0;
    }

    /**
     * Walks, level by level, the inner contours of v's subtree (vip, left edge) and of the
     * subtrees left of it (vim, right edge), plus the outer contours vop and vom. The s values are
     * running modifier sums, so z plus s places a contour node relative to the parent. Wherever
     * the gap falls short of the separation, v's subtree moves right by the shortfall.
     */
    private TreeNodeWrapper apportion(TreeNodeWrapper v, TreeNodeWrapper w, TreeNodeWrapper ancestor) {
        TreeNodeWrapper _ancestor = ancestor;
        if (w != null) {
            TreeNodeWrapper vip = v,
                vop = v,
                vim = w,
                vom = vip.parent.children.get(0);
            double sip = vip.m,
                sop = vop.m,
                sim = vim.m,
                som = vom.m,
                shift;

            // both contours always advance together, even when one ends
            vim = treeRight(vim);
            vip = treeLeft(vip);
            while (vim != null && vip != null) {
                vom = treeLeft(vom);
                vop = treeRight(vop);
                vop.a = v;
                // If the left contour is at 3, the right contour at 2.5 and the separation 1, the
                // shift is 1.5.
                shift = (vim.z + sim) - (vip.z + sip) + this.separationFunction.treeSeparation(vim.wrappedNode, vip.wrappedNode);
                if (shift > 0) {
                    treeMove(treeAncestor(vim, v, _ancestor), v, shift);
                    sip += shift;
                    sop += shift;
                }
                sim += vim.m;
                sip += vip.m;
                som += vom.m;
                sop += vop.m;
                vim = treeRight(vim);
                vip = treeLeft(vip);
            }
            // v's subtree is shallower, so its right contour is threaded onto the deeper left
            // inner contour, with m adjusted to keep positions relative.
            if (vim != null && treeRight(vop) == null) {
                vop.t = vim;
                vop.m += sim - sop;
            }
            // The left part is shallower, so its outer contour is threaded into v's subtree and v
            // becomes the default ancestor.
            if (vip != null && treeLeft(vom) == null) {
                vom.t = vip;
                vom.m += sip - som;
                _ancestor = v;
            }
        }
        return _ancestor;
    }

    private TreeNodeWrapper treeLeft(TreeNodeWrapper v) {
        ArrayEx<TreeNodeWrapper> children = v.children;
        return children.length() > 0 ? children.get(0) : v.t;
    }

    private TreeNodeWrapper treeRight(TreeNodeWrapper v) {
        ArrayEx<TreeNodeWrapper> children = v.children;
        int n = children.length();
        return n > 0 ? children.get(n - 1) : v.t;
    }

    private void treeMove(TreeNodeWrapper wm, TreeNodeWrapper wp, double shift) {
        // Moves wp by the full shift and queues an even spread for the siblings between. With wm.i
        // 0, wp.i 3 and shift 6, change is 2, and treeShift later moves siblings 1 and 2 by 2 and
        // 4.
        double change = shift / (wp.i - wm.i);
        wp.c -= change;
        wp.s += shift;
        wm.c += change;
        wp.z += shift;
        wp.m += shift;
    }

    private void treeShift(TreeNodeWrapper v) {
        double shift = 0.0f;
        double change = 0.0f;
        ArrayEx<TreeNodeWrapper> children = v.children;
        int i = children.length();
        // Right to left, each child takes the accumulated shift, then s and the running c sum are
        // added; continuing the treeMove example, children 3, 2, 1, 0 receive 0, 4, 2, 0.
        while (--i >= 0) {
            TreeNodeWrapper w = children.get(i);
            w.z += shift;
            w.m += shift;
            shift += (w.s + (change += w.c));
        }
    }

    private TreeNodeWrapper treeAncestor(TreeNodeWrapper vim, TreeNodeWrapper v, TreeNodeWrapper ancestor) {
        return (vim.a.parent == v.parent ? vim.a : ancestor);
    }

    @Override
	public ArrayEx<TreeNode> create(TreeNode stackNode) {
		// The super call links parents and depths; because the constructor cleared the sort and
		// value functions, it neither sorts nor sums unless they are set again. Index 0 is the
		// node passed in.
		ArrayEx<TreeNode> nodes = super.create(stackNode);
		TreeNode root0 = nodes.get(0);
		TreeNodeWrapper root1 = wrapTree(root0);
		
		HierarchyUtil.visitAfter(root1, firstWalk);
        // The synthetic parent's m cancels the root's z, so the root ends at x 0 before scaling.
        root1.parent.m = -root1.z;
		HierarchyUtil.visitBefore(root1, secondWalk);

		if (_nodeSize) {
			HierarchyUtil.visitBefore(root0, sizeNode);
		} else {
			// Single-element arrays let the anonymous visitor update these extremes.
			final TreeNode[] left = { root0 },
				right = { root0 },
				bottom = { root0 };

			HierarchyUtil.visitBefore(root0, new HierarchyUtil.Visitor<TreeNode>() {
				public void visit(TreeNode node) {
					if (node.x < left[0].x) {
						left[0] = node;
                    }
					if (node.x > right[0].x) { 
						right[0] = node;
                    }
                    
					if (node.depth > bottom[0].depth) { 
						bottom[0] = node;
                    }
                }
            });
            
			// Half a separation of margin is added on each side. For left x -1, right x 1 and
			// separation 2, tx is 2 and kx is width/4, so the two nodes land at width/4 and
			// 3·width/4; a lone root with the default separation lands at width/2.
			final double tx = this.separationFunction.treeSeparation(left[0], right[0]) / 2.0 - left[0].x;
			final double kx = _size.get(0) / (right[0].x + this.separationFunction.treeSeparation(right[0], left[0]) / 2.0 + tx);
			// With maximum depth 4 and height 100, levels are 25 apart; a lone root divides by 1
			// instead of 0.
			final double ky = _size.get(1) / (bottom[0].depth > 0 ? bottom[0].depth : 1);
			HierarchyUtil.visitBefore(root0, new HierarchyUtil.Visitor<TreeNode>() {
				public void visit(TreeNode node) {
					node.x = (node.x + tx) * kx;
					node.y = node.depth * ky;
				}
            });
            
		}

		return nodes;
	}

    /**
     * Siblings are 1 unit apart and other pairs 2, judged only by comparing parent references.
     */
    public static int treeSeparation(HierarchyNode<?> a, HierarchyNode<?> b) {
        return (a.parent == b.parent ? 1 : 2);
    }

    public Tree separation(GetSeparation<TreeNode> func) {
        this.separationFunction = func;
        return this;
    }
    
    public GetSeparation<TreeNode> separation() {
        return this.separationFunction;
    }

    /**
     * Non-null sizes select fit mode, giving the whole layout's width and height.
     */
    public Tree size(ArrayEx<Double> sizes) {
		this._size = sizes;
		this._nodeSize = sizes == null;
		return this;
	}

	/**
	 * Returns null while in node-size mode.
	 */
	public ArrayEx<Double> size() {
		return this._nodeSize ? null : this._size;
	}

	/**
	 * Non-null sizes select node-size mode, giving spacing per separation unit and per level.
	 */
	public Tree nodeSize(ArrayEx<Double> sizes) {
        this._size = sizes;
        this._nodeSize = sizes != null;
		return this;
	}

	public ArrayEx<Double> nodeSize() {
		return this._nodeSize ? this._size : null;
	}
}
