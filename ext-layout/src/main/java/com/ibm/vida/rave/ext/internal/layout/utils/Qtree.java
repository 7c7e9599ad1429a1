package com.ibm.vida.rave.ext.internal.layout.utils;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.functions.SingleValueFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Quadtree of rectangular nodes.
 */
public final class Qtree<T>  {
	/**
	 * Indices into quadrants; getQuadrant returns one of these, or -1 when a rectangle cannot sit
	 * wholly inside one child.
	 */
	private static final int TOP_RIGHT = 0;
	private static final int TOP_LEFT = 1;
	private static final int BOTTOM_LEFT = 2;
	private static final int BOTTOM_RIGHT = 3;
	
	/*
	 * properties
	 */
	public int max_objects = 30; // number of objects (QTreeNode) that can be held in this quad tree
	public int MAX_LEVELS = 15;  // maximum amount of levels the tree keeps in memory
	
	private int size = 0;
	private int level;
	private List<QTreeNode<T>> objects;
	private QTreeNode<T> bounds;
	
	@SwiftWeak(false)
	private Qtree<T>[] quadrants;
	
	/**
	 * Fixed at construction, e.g. bounds x=0, width=100 give subWidth 50 and xMidpoint 50.
	 */
	private final double subWidth;
	private final double subHeight;
	private final double xMidpoint;
	private final double yMidpoint;
	
	/*
	 * constructor
	 */
	public Qtree(int pLevel, QTreeNode<T> pBounds) {
		level = pLevel;
		objects = new ArrayList<QTreeNode<T>>();
		bounds = pBounds;
		
		subWidth = bounds.width / 2;
		subHeight = bounds.height / 2;
		xMidpoint = bounds.x + subWidth;
		yMidpoint = bounds.y + subHeight;
	}
	
	/*
	 * clear the quadtree
	 */
	public void clear() {
		objects =  new ArrayList<QTreeNode<T>>();
		quadrants = null;
		size = 0;
	}
	
	public static <T> QTreeNode<T> newQTreeNode(double x, double y, double width, double height, T item) {
		QTreeNode<T> node = new QTreeNode<T>();
		node.x = x;
		node.y = y;
		node.width = width;
		node.height = height;
		node.item = item;
		return node;
	}
	/*
	 * Split the node into 4 subnodes
	 */
	private void split(){
		quadrants = new Qtree[4];
		quadrants[Qtree.TOP_LEFT] = new Qtree(level+1, newQTreeNode(bounds.x, bounds.y + subHeight, subWidth, subHeight, null));
		quadrants[Qtree.TOP_RIGHT] = new Qtree(level+1, newQTreeNode(bounds.x + subWidth, bounds.y + subHeight, subWidth, subHeight, null));
		quadrants[Qtree.BOTTOM_LEFT] = new Qtree(level+1, newQTreeNode(bounds.x, bounds.y, subWidth, subHeight, null));
		quadrants[Qtree.BOTTOM_RIGHT] = new Qtree(level+1, newQTreeNode(bounds.x + subWidth, bounds.y, subWidth, subHeight, null));

		// Reassign nodes to subnodes (if possible)
		ArrayList<QTreeNode<T>> new_objects = new ArrayList<QTreeNode<T>>();
		
		// Children start empty, so each moved node goes into a child's own list, and a child
		// splits in turn if more than max_objects land there.
		for(QTreeNode<T> node: objects){
			// Find the right quadrant for each node
			int index = getQuadrant(node);

			if(index != -1){
				quadrants[index].insert(node);
			}else{
				// Keep objects that don't fit into a single subnode
				new_objects.add(node);
			}
		}
		
		objects = new_objects;
		
	}
	
	/*
	 * Determine which quadrant the object belongs to 
	 */
private int getQuadrant(final QTreeNode<T> pRect){
		
	// If a rectangle is larger than a child in either dimension, it stays at this level.
	if ((pRect.width > subWidth) || (pRect.height > subHeight))
		return -1;		
		// Top means larger y. An edge lying exactly on a midpoint still counts as fitting.
		boolean topQuadrant = (pRect.y >= yMidpoint);
		boolean bottomQuadrant = (pRect.y + pRect.height <= yMidpoint);
		
		// Object can completely fit within the right quadrants
		if ((pRect.x >= xMidpoint)) {
			if (topQuadrant)
				return Qtree.TOP_RIGHT;
			if (bottomQuadrant)
				return Qtree.BOTTOM_RIGHT;
		}
		
		// Object can completely fit within the left quadrants	
		if ((pRect.x + pRect.width <= xMidpoint)) {
			if (topQuadrant) 
				return Qtree.TOP_LEFT;
			else if (bottomQuadrant) 
				return Qtree.BOTTOM_LEFT;
		}
		
		return -1;
	}
	
	/*
	 * Insert the object into the quadtree. 
	 */
	public void insert(QTreeNode<T> pRect){
		// Counts every insert that reaches this node, including those passed down; nodes moved by
		// split also count in the children.
		size++;
		// we have subnodes, so we can put objects into the right subnode
		if(quadrants != null){
			int index = getQuadrant(pRect);
			
			if(index != -1){
				quadrants[index].insert(pRect);
				return;
			}
		}
		
		// Reached when there are no children or the rectangle straddles a midpoint.
		objects.add(pRect);

		// Prevent infinite splitting
		if (quadrants == null && objects.size() > max_objects && level < MAX_LEVELS)
			split();
		
	}	
		
	
	
	protected boolean intersectsRectangle(QTreeNode<T> rect){
		return intersects(rect.x, rect.y, rect.width, rect.height);
	}
	
	/**
	 * Strict comparisons, so rectangles that only share an edge do not intersect.
	 */
	public boolean intersects(double x, double y, double width, double height) {
		return x < bounds.x + bounds.width &&
				y < bounds.y + bounds.height &&
				x + width > bounds.x &&
				y + height > bounds.y;
	}
	
	/**
	 * Returns true at the first object tester accepts. Children are visited only when test
	 * overlaps their bounds; objects at this level are always tested.
	 */
	public boolean collide(SingleValueFunction<Boolean, QTreeNode<T>> tester, QTreeNode<T> test){
		if (quadrants != null) {
			for(int i = 0; i < 4; i++){
				if (quadrants[i].intersectsRectangle(test)){
					if (quadrants[i].collide(tester, test))
						return true;
				}
			}
		}
		for(QTreeNode<T> obj : objects) {
			boolean b = tester.getValue(obj);
			if (b)
				return true;
		}

		return false;
	}
}
