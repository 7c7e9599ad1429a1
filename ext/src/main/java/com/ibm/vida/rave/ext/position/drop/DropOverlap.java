/*
 * Hides or removes nodes in a selection that overlap nodes already kept, working in selection
 * order so earlier nodes win. dropOverlap builds a fresh quad tree over an extent and tests each
 * node in turn. With clipping off, the node is first checked against the extent and either clamped
 * inward or hidden. It is then tested against the tree with the visitor from collide; a clear node
 * is shown and added to the tree, a colliding one goes to hideCallback. The fields collisionFound
 * and maxRadius carry state between the visitor and the loop, so the setters should be called
 * before run or dropOverlap.
 */
package com.ibm.vida.rave.ext.position.drop;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.QuadTree;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.transform.Matrix;
import com.ibm.vida.rave.core.transform.MatrixUtil;

public class DropOverlap implements RunFunction<Object> {

	@InlineStringConstant
	private static final String VISIBILITY = "visibility";
	@InlineStringConstant
	private static final String HIDDEN = "hidden";
	
	/**
	 * The quad tree indexes each node by the center of its bounding box, taken from OverlapNode.x
	 * and y.
	 */
	private static final QuadTree.ValueFunction<OverlapNode> fx = new QuadTree.ValueFunction<OverlapNode>() {
		public double getValue(OverlapNode data, int index) {
			return data.x;
		}
	};

	private static final QuadTree.ValueFunction<OverlapNode> fy = new QuadTree.ValueFunction<OverlapNode>() {
		public double getValue(OverlapNode data, int index) {
			return data.y;
		}
	};


	/** The property name used for hidden nodes. */
	@InlineStringConstant
	public static final String HIDDEN_FLAG = "__raveOverlapHidden__";

	/** The property name used for the hidden count. */
	public static final String HIDDEN_COUNT = "__hiddenCount__";
	
	
	/**
	 * dropOverlap sets a new extent and root on every call; clampCallback reads this extent to
	 * decide how far to move a node.
	 */
	private QuadTree<OverlapNode> quadTree = new QuadTree().x(fx).y(fy);

	/**
	 * When true, a hidden node is detached from its parent. When false, it is hidden through the
	 * visibility attribute and can later be shown again.
	 */
	private boolean removeOverlapping = true;

	/**
	 * Reset before each node's tree walk and set by the collide visitor; the walk stops once it
	 * becomes true.
	 */
	private boolean collisionFound = false;
	/**
	 * Largest radius among kept nodes. It widens the search window in collide, so kept nodes whose
	 * centers lie outside the new box but whose boxes reach into it are still visited. It is never
	 * reset between calls.
	 */
	private double maxRadius = 0;
	private Point[] extentPts;
	private double labelGap = 0;
	private boolean clippingAllowed = true;
	private boolean changeVisibility = false;

	private RunFunction<SceneNode> hideCallback;
	private RunFunction<SceneNode> clampCallback;
	private RunFunction<SceneNode> showCallback;

	public DropOverlap() {
		final DropOverlap self = this;
		
		this.hideCallback = new RunFunction<SceneNode>() {

			public SceneNode run(SceneNode context, Object... args) {
				// A removed node gets no hidden flag, so reset cannot bring it back.
				if (self.removeOverlapping) {
					context.getParentNode().removeChild(context);
				} else {
					// The flag makes repeated hides a no-op until a show clears it. The count
					// rises once per effective hide, and showCallback restores visibility only
					// when the count is 1 or less.
					if (!context.hasProperty(DropOverlap.HIDDEN_FLAG)) {
						context.setAttribute(VISIBILITY, HIDDEN);
						context.setProperty(DropOverlap.HIDDEN_FLAG, HIDDEN);
						int count = ObjectConverter.toInt(context
								.getProperty(DropOverlap.HIDDEN_COUNT));
						context.setProperty(DropOverlap.HIDDEN_COUNT,
								count + 1);
					}
				}
				return null;
			}
		};
		
		// Moves a node inside the quad tree extent by adding a shift to its x and y attributes.
		// For example, with an extent of x 0..100 and a box at x=95 with width 10, moveX = 100 -
		// 105 = -5. Because each axis uses if/else-if, a box larger than the extent is aligned
		// only to the left or top edge.
		this.clampCallback = new RunFunction<SceneNode>() {
			public SceneNode run(SceneNode context, Object... data) {
				double moveX = 0.0d;
				double moveY = 0.0d;

				RaveRect rect = Rave.util.getBBox(context);
				Point[] extent = self.quadTree.extent();
				if (rect == null) {
					return null;
				}
				/*
				 * if this if and else-if construction is changed, put an else
				 * at the end of the first if and make all following else-if to
				 * if The change of the variable coordinates will then be done
				 * twice.
				 */
				if (rect.x < extent[0].getX()) {
					moveX = extent[0].getX() - rect.x;
				} else if ((rect.x + rect.width) > extent[1].getX()) {
					moveX = extent[1].getX() - (rect.x + rect.width);
				}

				if (rect.y < extent[0].getY()) {
					moveY = extent[0].getY() - rect.y;
				} else if ((rect.y + rect.height) > extent[1].getY()) {
					moveY = extent[1].getY() - (rect.y + rect.height);
				}

				Selector node = Rave.select((SceneNode)context);
				Object nodeXcoordinate = node.attr("x");
				Object nodeYcoordinate = node.attr("y");
				// When the node has no x or y attribute, the bounding box origin is used as the
				// base for the shift.
				double x = (nodeXcoordinate == null) ? rect.x
						: ObjectConverter.toDouble(nodeXcoordinate);
				double y = (nodeYcoordinate == null) ? rect.y
						: ObjectConverter.toDouble(nodeYcoordinate);

				node.attr("x", Double.valueOf(x + moveX));
				node.attr("y", Double.valueOf(y + moveY));

				return null;
			}
		};
		
		this.showCallback = new RunFunction<SceneNode>() {

			public SceneNode run(SceneNode context, Object... args) {
				if (context.hasProperty(DropOverlap.HIDDEN_FLAG)) {
					context.removeProperty(DropOverlap.HIDDEN_FLAG);
					int count = ObjectConverter.toInt(context
							.getProperty(DropOverlap.HIDDEN_COUNT));
					// A count of 1 or less means this was the last outstanding hide, so both the
					// count and the visibility attribute are cleared.
					if (count <= 1) {
						context.removeProperty(DropOverlap.HIDDEN_COUNT);
						context.removeAttribute(VISIBILITY);
					} else {
						context.setProperty(DropOverlap.HIDDEN_COUNT, count - 1);
					}

				}
				// With changeVisibility on, visibility is cleared even while other hides remain
				// counted.
				if (self.changeVisibility) {
					context.removeAttribute(VISIBILITY);
				}

				return null;
			}
		};

	}

	/**
	 * The selection is expected as the first extra argument; obj is not used.
	 */
	public Object run(Object obj, Object... args) {
		final Selection<?> s = (Selection<?>) args[0];
		dropOverlap(s);
		return null;

	}

	/**
	 * The gap is added to each box's width, half on each side, so nodes closer together
	 * horizontally than the gap count as overlapping.
	 */
	public void setOverlapGap(double labelGap) {
		this.labelGap = labelGap;
	}
	
	public void noClipping() {
		this.clippingAllowed = false;
	}
	
	/**
	 * Returns without change when the selection is null or its first node is null. Without an
	 * explicit extent, the bounding box of the first node's owner is used.
	 */
	public void dropOverlap(final Selection<?> s) {
		
		SceneNode node;
		
		if (s == null || (node = s.node()) == null) {
			return;
		}
		
		Point[] extent = extentPts;
		if (extent == null) { // If not set use the root nodes extent
			RaveRect bbox = Rave.util.getBBox(node.getOwner());
			extent = new Point[] {
					new Point(bbox.x, bbox.y),
					new Point(bbox.x + bbox.width, bbox.y + bbox.height)
			};
		}
		
		final Point[] extentPoints = extent;
		
		// A new root per call means nodes kept in earlier calls take no part in collisions.
		final QuadTree.RootQTNode<OverlapNode> root = quadTree.extent(extent)
				.quadtree(new ArrayEx());
		
		final DropOverlap self = this;
		
		s.each(new CallbackFunction<SceneNode>() {

			public void run(SceneNode sceneNode, Object data, int index,
					int groupIndex) {
				if (sceneNode == null) {
					return;
				}
				
				// Each node starts its own search from no collision.
				self.collisionFound = false;
				OverlapNode overlapNode = self.new OverlapNode(
						sceneNode, self.labelGap);

				if (self.isCollisionCandidate(sceneNode, overlapNode, 
						extentPoints)) {
					root.visit(self.collide(overlapNode, self.maxRadius));
					if (!self.collisionFound) {
						self.showCallback
								.run(sceneNode);
						// Only nodes that were kept enter the tree, so later nodes are tested only
						// against survivors.
						root.add(overlapNode);
						self.maxRadius = Math.max(self.maxRadius,
								overlapNode.radius);
					} else {
						self.hideCallback
								.run(sceneNode);
					}
				}
			}
		});

	}
	
	/**
	 * With clipping allowed, any box that touches the extent is a candidate. Otherwise a box fully
	 * inside is accepted as is; a half-inside box is clamped and its bounds updated; anything else
	 * is hidden here and not tested further.
	 */
	private final boolean isCollisionCandidate(SceneNode sceneNode,
		OverlapNode overlapNode, final Point[] extentPoints) {
		
		boolean isCandidate = false;
		double extentLeft = extentPoints[0].getX();
		double extentTop = extentPoints[0].getY();
		double extentRight = extentPoints[1].getX();
		double extentBottom = extentPoints[1].getY();

		if (this.clippingAllowed) {
			isCandidate = (overlapNode.boundingRect.left <= extentRight
					&& overlapNode.boundingRect.top <= extentBottom
					&& overlapNode.boundingRect.right >= extentLeft
					&& overlapNode.boundingRect.bottom >= extentTop);

		} else {
			boolean isHalfInside = false;
			boolean isFullyInside = (overlapNode.boundingRect.left
					+ labelGap/2 >= extentLeft
					&& overlapNode.boundingRect.top >= extentTop
					&& overlapNode.boundingRect.right
							- labelGap/2 <= extentRight
					&& overlapNode.boundingRect.bottom <= extentBottom);
			
			if (!isFullyInside) {
				/*
				 * check whether label is half inside with one centre point
				 * outside; first check orthogonal to edges
				 */
				isHalfInside = (((overlapNode.boundingRect.left
						+ overlapNode.boundingRect.width / 2) < extentRight && overlapNode.boundingRect.right > extentRight) 
						|| (overlapNode.boundingRect.left < extentLeft && overlapNode.boundingRect.right
							- overlapNode.boundingRect.width / 2 > extentLeft))
					&& overlapNode.boundingRect.top > extentTop
					&& overlapNode.boundingRect.bottom < extentBottom
					|| (
						// check top and bottom
						// edges
						(overlapNode.boundingRect.top < extentTop && overlapNode.boundingRect.top
								+ overlapNode.boundingRect.height / 2 > extentTop) 
						|| (overlapNode.boundingRect.top + overlapNode.boundingRect.height / 2 < extentBottom && overlapNode.boundingRect.bottom > extentBottom)) 
					&& overlapNode.boundingRect.left > extentLeft
					&& overlapNode.boundingRect.right < extentRight;

				// Half inside means the box crosses exactly one edge with its center on the inner
				// side, and lies strictly within the extent on the other axis. For example, with a
				// right edge at 100, a box with left 80 and width 30 has its center at 95 < 100
				// and its right side at 110 > 100, so it is clamped 10 units left.
				if (isHalfInside) {
					clampCallback.run(sceneNode,
							new Object[0]);
					overlapNode.update(); // Update bounds
											// to the new
											// position
				} else {
					hideCallback.run(sceneNode, new Object[0]);
				}
			}
			
			isCandidate = isFullyInside || isHalfInside;
		}
		return isCandidate;
	}

	/**
	 * The search window is the node's box grown by radius on every side. The visitor returns true
	 * to tell the tree not to descend into that quad.
	 */
	private QuadTree.Visitor<OverlapNode> collide(final OverlapNode node,
			double radius) {
		final double nx1 = node.boundingRect.left - radius;
		final double nx2 = node.boundingRect.right + radius;
		final double ny1 = node.boundingRect.top - radius;
		final double ny2 = node.boundingRect.bottom + radius;
		final DropOverlap self = this;

		return new QuadTree.Visitor<OverlapNode>() {
			public boolean visit(QuadTree.QTNode<OverlapNode> quad, double x1,
					double y1, double x2, double y2) {

				if (self.collisionFound) {
					// once collision detected no further checking needed
					return true;
				}
				// An entry for the same scene node is skipped, so a node never collides with
				// itself.
				if (quad.point != null
						&& ((OverlapNode) quad.point).node != node.node) {

					// Run collision detection algorithm here
					self.collisionFound = DropOverlap.intersect(
							node.boundingRect, ((OverlapNode) quad.point).boundingRect);
				}

				/* stop search once without collision & outside quad tree */
				boolean isOutsideQuad = x1 > nx2 || x2 < nx1 || y1 > ny2
						|| y2 < ny1;

				// The descent stops once a collision is known, or when the quad lies wholly
				// outside the search window.
				return (self.collisionFound || isOutsideQuad);
			}
		};
	}

	/**
	 * Boxes that share only an edge count as intersecting, because every comparison is strict.
	 */
	private static boolean intersect(NodeRect r1, NodeRect r2) {
		return !(r2.left > r1.right || r2.right < r1.left || r2.top > r1.bottom
				|| r2.bottom < r1.top);
	}

	/**
	 * Holds the geometry of one scene node for the quad tree. The radius is fixed at construction;
	 * update recomputes only the bounds and center.
	 */
	private final class OverlapNode {
		/** The sceneNode for which the overlap node stores additional data. */
		private final SceneNode node;

		private final double gap;

		private final double radius;

		/** Center of bounding box. */
		private double x, y;

		private NodeRect boundingRect;

		public OverlapNode(SceneNode node, double gap) {
			this.node = node;
			this.gap = gap;
			calculateBounds();
			// radius is defined to be half of the node extent
			this.radius = 0.5 * Math.max(boundingRect.width,
					boundingRect.height);
		}

		public void update() {
			calculateBounds();
		}

		/**
		 * Takes the node's bounding box, transforms it by the node's CTM only when a transform
		 * attribute is present, and pads the width by the gap. For example, a gap of 4 and a box
		 * with x 10 and width 20 give left 8, right 32, width 24 and center x 20. The height is
		 * not padded, and the center comes from the unpadded bounds.
		 */
		private void calculateBounds() {
				
			RaveRect bbox = Rave.util.getBBox(node);
			RectStruct bounding = new RectStruct(bbox.x, bbox.y,
					bbox.width, bbox.height);
		
			if (node.getAttribute("transform") != null) {
				Matrix transform = node.getCTM();
				if (transform != null) {
					bounding = MatrixUtil.transformBounds(bounding, transform);
				}
			}
			
			boundingRect = new NodeRect(
					// increase boundingRect
					bounding.x - this.gap/2, 
					bounding.x + bounding.width + this.gap/2, 
					bounding.y + bounding.height, 
					bounding.y,
					bounding.width + this.gap, 
					bounding.height);
			
			this.x = bounding.x + 0.5 * bounding.width;
			this.y = bounding.y + 0.5 * bounding.height;
		}
	}
	
	/**
	 * Setter that returns this so calls can be chained; it must be set before the nodes are
	 * processed.
	 */
	public DropOverlap remove(boolean remove) {
		this.removeOverlapping = remove;
		return this;
	}
	
	public DropOverlap changeVisibilityAllowed(boolean changeVisibility) {
		this.changeVisibility = changeVisibility;
		return this;
	}

	public boolean remove() {
		return removeOverlapping;
	}

	public Point[] extent() {
		return extentPts;
	}

	public DropOverlap extent(Point[] pt) {
		this.extentPts = pt;
		return this;
	}

	/**
	 * Runs showCallback on each node in the selection, undoing one hide per node. Nodes that were
	 * removed rather than hidden stay removed.
	 */
	public DropOverlap reset(Selection<?> s) {
		final DropOverlap self = this;
		s.each(new CallbackFunction<SceneNode>() {

			public void run(SceneNode context, Object data, int index,
					int groupIndex) {
				self.showCallback.run(context, new Object[0]);
			}

		});
		return this;
	}

}
