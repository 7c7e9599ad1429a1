package com.ibm.vida.rave.core.layout.cluster;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyBase;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyUtil;
import com.ibm.vida.rave.core.layout.tree.Tree;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

/**
 * Cluster layout
 * 
 */
public class Cluster extends HierarchyBase<ClusterNode, Cluster> {

	/** 
	 * A default separation function that will be used when the user does not specify a separation function.
	 * A separation function determines how far apart two nodes should be.
	 */
	private final Tree.GetSeparation<ClusterNode> defaultSeparationFunction = new Tree.GetSeparation<ClusterNode>() {
		public int treeSeparation(ClusterNode a, ClusterNode b) {
			return Tree.treeSeparation(a, b);
		}
	};

	/** The separation function used by this cluster layout */
	private Tree.GetSeparation<ClusterNode> separationFunction = defaultSeparationFunction;

	/**
	 * The default size of the layout. The size is in the order [ width, height ].
	 */
	private double[] _size = {1,1};
	/**
	 * Indicates whether the size parameter represents the size
	 * of each node or the overall size of the tree. Defaults to <code>false</code>
	 */
	private boolean _nodeSize = false;
	
	/**
	 * Create a new cluster layout
	 */
	public Cluster() { super(); sort(null); value(null); }
	
	
    /** 
     * @see com.ibm.vida.rave.core.layout.hierarchy.HierarchyBase#create(com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode)
     */
	public ArrayEx<ClusterNode> create(ClusterNode d) {
		
		// Single-element arrays let the anonymous visitors below update shared state, since
		// captured locals must be effectively final.
		ArrayEx<ClusterNode> nodes = super.create(d);
		final ClusterNode[] root = new ClusterNode[1];
		root[0] = nodes.get(0);
		final ClusterNode[] previousNode = new ClusterNode[1]; 
		final int offset[] = new int[1];
		final Cluster self = this;
	
	// First walk, computing the initial x & y values.
	HierarchyUtil.visitAfter(root[0], new HierarchyUtil.Visitor<ClusterNode>() {
		// Children are visited before their parent, so a parent's mean x and max-plus-one y use
		// finished child values.
		public void visit(ClusterNode n) {
	          List<ClusterNode> children = n.children;
	          if (children != null && children.size() > 0) {
	       	  n.x = clusterX(children);
	       	  n.y = clusterY(children);
	          } else {
	        	  // leaves are placed one after another, spaced by the separation function
	        	  if (previousNode[0] != null) {
	        		  // Leaves get increasing x in visit order; with a separation of 1, three
	        		  // leaves land at 0, 1 and 2.
	        		  offset[0] = offset[0] + separationFunction.treeSeparation(n, previousNode[0]);
	        		  n.x = offset[0];
	        	  } else {
	        		  n.x = 0.0;
	        	  }
	        	  n.y = 0;
	        	  previousNode[0] = n;
	          }
		}
	});
		 
	final ClusterNode left = clusterLeft(root[0]);
	final ClusterNode right = clusterRight(root[0]);
	final double[] leftBound = new double[1], rightBound = new double[1];
	// Pads half a separation on each side. Leaves at 0..4 with separation 1 give bounds -0.5 and
	// 4.5, scaling them to 0.1 and 0.9 of the width.
	leftBound[0] = left.x - separationFunction.treeSeparation(left, right) / 2.0;
	rightBound[0] = right.x + separationFunction.treeSeparation(right, left) / 2.0;
	
	// Second walk, scaling the positions to the layout size
	HierarchyUtil.visitAfter(root[0], new HierarchyUtil.Visitor<ClusterNode>() {
		// The root is visited last, so root[0].x and root[0].y stay unscaled while every other
		// node is scaled.
		public void visit(ClusterNode node) {
			if (self._nodeSize) {
				node.x = (node.x - root[0].x) * self._size[0];
				node.y = (root[0].y - node.y) * self._size[1];;
			} else {
				node.x = (node.x - leftBound[0]) / (rightBound[0] - leftBound[0]) 
						* self._size[0];
				// Flips y so the root sits at 0 and leaves at full height; a lone root has y 0 and
				// maps to 0.
				node.y = (1.0 - (root[0].y > 0.0 ? node.y / root[0].y : 1.0)) * self._size[1];
			}
		}
	});
    
    return nodes;
		
	}
	
	/**
	 * y = 1 + max(v.children, function(c) { return y(c); });
	 * @param children The children of the node
	 * @return The y value of the node
	 */
	private double clusterY(List<ClusterNode> children) {
		// Leaves have y 0, so the root's y ends up as the tree's depth in levels.
		return 1 + ObjectConverter.asDouble(Rave.max(children, getChildY));
	}
    
	ValueFunction<List<?>, ? extends Number> getChildY = new ValueFunction<List<?>, Double>() {
		public Double getValue(List<?> context,  Object child, int index, int arrayIndex) {
			return ((ClusterNode)child).y;
		}
	};
	/**
	 * x = reduce(v.children, function(p, v) { return p + x(v); }, 0) / v.children.length
	 */
	private double clusterX(List<ClusterNode> children) {
		// Only called for non-empty child lists, so the division never sees zero.
		double reduction = 0;
		reduction = reduce(children);
		
		// divide by children length
    	return reduction/children.size();
	}
	private double reduce(List<ClusterNode> children) {
		
		double reduction = 0;
		double previousReduction = 0;
		for (ClusterNode node : children) {
			reduction = previousReduction + node.x;
			previousReduction = reduction;
		}
		return reduction;
	}
	
	private ClusterNode clusterRight(ClusterNode v) {
		List<ClusterNode> children = v.children;
		return (children != null && children.size() > 0) ? clusterRight(children.get(children.size()-1)) : v;
	}
	
	private ClusterNode clusterLeft(ClusterNode v) {
		List<ClusterNode> children = v.children;
		return (children != null && children.size() > 0) ? clusterLeft(children.get(0)) : v;
	}
		
	public Cluster separation(Tree.GetSeparation<ClusterNode> sFunc) {
		separationFunction = sFunc;
		return this;
	}
	public Tree.GetSeparation<ClusterNode> separation() {
		return separationFunction;
	}
	
	public double[] size() {
		return _nodeSize ? null : _size;
	}
	
	public Cluster size(double[] arguments) {
		_size = arguments; 
		_nodeSize = (arguments == null);
		return this;
	}
	
	/**
	 * In node-size mode _size is spacing per leaf step and per level, not the total extent.
	 */
	public Cluster nodeSize(double[] arguments) {
		_size = arguments;
		_nodeSize = (arguments != null);
		return this;
	}
	
	public double[] nodeSize() {
		return _nodeSize ? _size : null;
	}
	
}
