package com.ibm.vida.rave.core.internal.geom.voronoi;

/**
 * Red-black tree that also keeps a doubly linked in-order list. P is the previous node, N the
 * next, U the tree parent and L/R the children; C true means red.
 */
public class VoronoiRedBlackTree {
	public VoronoiCircle root;	

	//-----------------------------------------------------------------------
    // Circles and Beaches are the node types for our RedBlackTree
    //-----------------------------------------------------------------------
    // reset all tree links and the colour of a node
    public static void voronoiRedBlackNode(VoronoiCircle node) {
        node.U = null;
        node.C = false;
        node.L = null;
        node.R = null;
        node.P = null;
        node.N = null;
    }

	//-----------------------------------------------------------------------
    // RedBlackTree handles other operations on the rbTree - insert, remove
    //-----------------------------------------------------------------------
    // insert succ as the in-order successor of node
    public void insert(VoronoiCircle node, VoronoiCircle succ) {
        // After the branches, parent is the node that received succ as a child. That is where
        // rebalancing starts.
        VoronoiCircle parent = null;
        if (node != null) {
            // if node does not have a right child, make succ right child of node
        	// else make succ the left child of the leftmost child of node
            succ.P = node;
            succ.N = node.N;
            if (node.N != null){
            	node.N.P = succ;
            }
            node.N = succ;
            // The in-order successor slot is the leftmost spot of node's right subtree, or node's
            // right child if it has none.
            if (node.R != null) {
                node = node.R;
                while (node.L != null) {
                	node = node.L;
                }
                node.L = succ;
            }
            else {
            	node.R = succ;
            }
            parent = node;
        }
        // no predecessor given: insert as the first node
        else if (this.root != null) {
            // With no predecessor, succ becomes the left child of the current first node and goes
            // before it in the list.
            node = voronoiRedBlackFirst(this.root);
            succ.P = null;
            succ.N = node ;
            node.L = succ;
            node.P = succ;
            parent = node;
        }
        else {
            succ.N = null;
            succ.P = null;
            this.root = succ;
            parent = null; 
        }
        succ.R = null;
        succ.L = null;
        succ.U = parent;
        // New nodes are red, so black heights stay equal; only a red-red pair can need fixing.
        succ.C = true;

        // fixups to keep the tree balanced: no red parent has a red child
		node=succ;
		while (parent != null && parent.C) {
		    VoronoiCircle grandpa = parent.U;
		    if (parent==grandpa.L) {
		        VoronoiCircle uncle = grandpa.R;
		        if (uncle != null && uncle.C) {
			        // parent and uncle are both red: set them black and grandpa red, continue at grandpa
		            uncle.C = false;
		            parent.C = false;
		            grandpa.C = true;
		            node=grandpa;
		        }
		        else {
		        	if (node==parent.R) {
		        		// node is an inner grandson: rotate it to the outside
		        		voronoiRedBlackRotateLeft(this,parent);
		        		// After the rotation the old parent is the lower red node of the pair.
		        		node = parent;
		        		parent = node.U;
		        	}
			        // node and its parent are red but uncle is black (or missing):
		        	// set parent black, grandpa red and rotate grandpa
	            	parent.C = false;
	            	grandpa.C = true;
		        	voronoiRedBlackRotateRight(this,grandpa);
		        }
		    }
		    else {//if parent==grandpa.right
		        VoronoiCircle uncle = grandpa.L;
		        if (uncle != null && uncle.C) {
		            uncle.C = false;
		            parent.C = false;
		            grandpa.C = true;
		            node = grandpa;
		        }
		        else {
		        	if (node==parent.L) {
		        		voronoiRedBlackRotateRight(this,parent);
		        		node = parent;
		        		parent = node.U;
		        	}
	            	parent.C = false;
	            	grandpa.C = true;
		        	voronoiRedBlackRotateLeft(this,grandpa);
		        }           
		    }
			parent = node.U;			
		}
		// Recolouring can leave the root red; making it black is always valid.
		this.root.C = false;
	}


    // remove a node and rebalance the tree
	public void remove(VoronoiCircle node) {
		// unlink node from the in-order neighbour list
		if (node.N != null) {
			// Unlinks the node from the list first, independent of the tree's shape.
			node.N.P = node.P;
		}
		if (node.P != null) {
			node.P.N = node.N;
		}
		node.P = null;
		node.N = null;

		VoronoiCircle parent = node.U, left = node.L, right = node.R;
		VoronoiCircle next;
		VoronoiCircle x;
		Boolean colour;
		
		// find the node replacing the removed one
		if (left == null) next = right;
		else if (right == null) next = left;
		else next = voronoiRedBlackFirst(right);
		
		if (parent != null) {
			if (parent.L==node) parent.L = next;
			else parent.R = next;
		}
		else {
			this.root = next;
		}
		
		if (left != null && right != null) {
			colour = next.C;
			next.C = node.C;
			next.L = left;
			left.U = next;
			// The successor lies deeper: its right child x takes its old spot before it moves up.
			if (next != right) {
				parent = next.U;
				next.U = node.U;
				x = next.R;
				parent.L = x;
				next.R = right;
				right.U = next;
			}
			else {
				next.U = parent;
				parent = next;
				x = next.R;
			}
		}
		else {
			colour = node.C;
			x = next;
		}
		
		if (x != null) x.U = parent;

		// removing a red node keeps the tree valid
		if (colour) {
			// colour is the colour actually removed from the tree. Losing a red node leaves black
			// heights unchanged.
			return;
		}
		// a red replacement just turns black
		if (x != null && x.C) {
			x.C = false;
			return;
		}
		
		// fix the black violation, moving up to the root
		while (x != this.root) {
			VoronoiCircle sibling;
			if (x==parent.L) {
				sibling = parent.R;
				// A red sibling is rotated above the parent so the new sibling is black without
				// changing black heights.
				if (sibling.C) {
					sibling.C = false;
					parent.C = true;
					voronoiRedBlackRotateLeft(this,parent);
					sibling = parent.R;
				}
				if ((sibling.L != null && sibling.L.C) || (sibling.R != null && sibling.R.C)) {
					// If only the near child is red, rotating the sibling moves a red child to the
					// far side for the final rotation.
					if (sibling.R == null || !sibling.R.C) {
						sibling.L.C = false;
						sibling.C = true;
						voronoiRedBlackRotateRight(this,sibling);
						sibling = parent.R;
					}
					sibling.C = parent.C;
					sibling.R.C = false;
					parent.C = false;
					voronoiRedBlackRotateLeft(this,parent);
					// Setting x to the root ends the loop and blackens the root below.
					x = this.root;
					break;
				}
			}
			else {
				sibling = parent.L;
				if (sibling.C) {
					sibling.C = false;
					parent.C = true;
					voronoiRedBlackRotateRight(this,parent);
					sibling = parent.L;
				}
				if ((sibling.L != null && sibling.L.C) || (sibling.R != null && sibling.R.C)) {
					if (sibling.L == null || !sibling.L.C) {
						sibling.R.C = false;
						sibling.C = true;
						voronoiRedBlackRotateLeft(this,sibling);
						sibling = parent.L;
					}
					sibling.C = parent.C;
					sibling.L.C = false;
					parent.C = false;
					voronoiRedBlackRotateRight(this,parent);
					x = this.root;
					break;
				}
			}
			sibling.C = true;
			x = parent;
			parent = parent.U;
			// A red parent absorbs the missing black and is turned black after the loop.
			if (x.C) break;
		}
		if (x != null) {
			x.C = false;
		}
	}
	
    // RedBlackTree rotation helpers
	public static void voronoiRedBlackRotateLeft(VoronoiRedBlackTree voronoiTree, VoronoiCircle node) {
        // Rotations keep the in-order sequence, so the P/N list needs no change.
        VoronoiCircle p = node;
        VoronoiCircle q = node.R; // can't be null
        VoronoiCircle parent = p.U;

        if (parent != null) {
            if (parent.L == p) {
            	parent.L = q;
            }
            else {
            	parent.R = q;
            }
        }
        else {
        	voronoiTree.root = q;
        }
        q.U = parent;
        p.U = q;
        p.R = q.L;
        if (p.R != null) {
        	p.R.U = p;
        }
        q.L = p;
    }

    public static void voronoiRedBlackRotateRight(VoronoiRedBlackTree voronoiTree, VoronoiCircle node) {
        VoronoiCircle p = node;
        VoronoiCircle q = node.L; // can't be null
        VoronoiCircle parent = p.U;

        if (parent != null) {
            if (parent.L == p) {
            	parent.L = q;
            }
            else {
            	parent.R = q;
            }
        }
        else {
        	voronoiTree.root = q;
        }
        q.U = parent;
        p.U = q;
        p.L = q.R;
        if (p.L != null) {
        	p.L.U = p;
        }
        q.R = p;
    }

    /**
     * Returns the leftmost node, the in-order first of the subtree; node must not be null.
     */
    static VoronoiCircle voronoiRedBlackFirst(VoronoiCircle node) {
    	VoronoiCircle retVal = node;
        while (retVal.L != null) {
            retVal = retVal.L;
        }
        return retVal;
    }
}
