package com.ibm.vida.rave.core.geom;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

/**
 * implementation of Quad Tree.<br/>
 * 
 * QuadTree is a tree algorithm which can be used for retrieving objects using location of objects,
 * such as vector map, game map, searching other objects in neighbourhood, etc.
 * 
 * <h3>If you want to use QuadTree</h3>
 * 
 * 
 * <p>
 * 1. set objects for searching<br/>
 * ex:
 * <code>RootQTNode&lt;<i>generic type</i>&gt; bigMapTree = QuadTree.createQuadTree(dataList, xMin, yMin, xMax, yMax);</code>
 * </p>
 * 
 * <p>
 * 2. get closest object at location (x, y)<br/>
 * ex:<code><i>generic type</i> closestObj = bigMapTree.find(new Point(x, y));</code>
 * </p>
 * 
 * <p>
 * 3. *if needed, use {@link RootQTNode#visit(Visitor)} to visit the nodes in the quad tree.<br/>
 * <code><b>boolean</b> visit(QTNode node, double x1, double y1, double x2, double y2);</code>
 * </p>
 */
@FunctionClass("quadtree")
public class QuadTree<T>
{
	/**
	 * A node with NaN x is empty. leaf stays true until a point is pushed into a child, and nodes
	 * is indexed by quadrant 0..3.
	 */
	public static class QTNode<T>
	{
		public boolean leaf = true;
		public QTNode<T>[] nodes = new QTNode[4];
		public T point;
		public double x = Double.NaN;
		public double y = Double.NaN;
		public Object data = null;
	}

	@FunctionClass("visit")
	@SwiftClosure("visit")
	public static interface Visitor<T>
	{
		/**
		 * @return boolean true if the children of this node should not be visited.
		 */
		public boolean visit(QTNode<T> node, double x1, double y1, double x2, double y2);
	}

	@FunctionClass("getValue")
	@SwiftClosure("getValue")
	public static interface ValueFunction<T>
	{
		/**
		 * @param data
		 * @param index
		 * @return the double value of the data object
		 */
		public double getValue(T data, int index);
	}

	public static class RootQTNode<T> extends QTNode<T>
	{
		private final ValueFunction<T> fx;
		private final ValueFunction<T> fy;
		private final double _x1, _y1, _x2, _y2;
		/**
		 * Index of the last point handed to the accessors. add() pre-increments it, so the first
		 * added point gets 0.
		 */
		private int i = -1;

		private RootQTNode(double x1, double y1, double x2, double y2, ValueFunction<T> fx,
				ValueFunction<T> fy)
		{
			this._x1 = x1;
			this._y1 = y1;
			this._x2 = x2;
			this._y2 = y2;
			this.fx = fx;
			this.fy = fy;
		}

		public void visit(Visitor<T> visitor)
		{
			quadtreeVisit(visitor, this, _x1, _y1, _x2, _y2);
		}

		/**
		 * Returns null when no point lies in the tree.
		 */
		public T find(Point point)
		{
			return new Finder<T>(point.getX(), point.getY(), _x1, _y1, _x2, _y2).find(this, _x1,
					_y1, _x2, _y2).closestPoint;
		}

		/**
		 * add point into the tree.
		 */
		public void add(T d)
		{
			insert(this, d, fx.getValue(d, ++i), fy.getValue(d, i), _x1, _y1, _x2, _y2);
		}
	}

	private static <T extends PointStruct> ValueFunction<T> FX_COMP_FN()
	{
		return new ValueFunction<T>()
		{
			public double getValue(T data, int index)
			{
				return data.x;
			}
		};
	}

	private static <T extends PointStruct> ValueFunction<T> FY_COMP_FN()
	{
		return new ValueFunction<T>()
		{
			public double getValue(T data, int index)
			{
				return data.y;
			}
		};
	}

	private static <T> ValueFunction<T> FX_FN()
	{
		return new ValueFunction<T>()
		{
			public double getValue(T data, int index)
			{
				// Works only when T is Point; any other type fails the cast.
				return ((Point) (Object) data).getX();
			}
		};
	}

	private static <T> ValueFunction<T> FY_FN()
	{
		return new ValueFunction<T>()
		{
			public double getValue(T data, int index)
			{
				return ((Point) (Object) data).getY();
			}
		};
	}

	/**
	 * create Quad Tree with the extent computed from the points
	 */
	public static <T extends PointStruct> RootQTNode<T> createQuadTree(List<T> data)
	{
		final QuadTree<T> qTree = new QuadTree<T>();
		qTree.fx = FX_COMP_FN();
		qTree.fy = FY_COMP_FN();
		qTree.xVal = qTree.fx;
		qTree.yVal = qTree.fy;
		return qTree.quadtree(data);
	}

	/**
	 * create Quad Tree
	 */
	public static <T> QuadTree<T> createQuadTree()
	{
		final QuadTree<T> qTree = new QuadTree<T>();
		qTree.fx = FX_FN();
		qTree.fy = FY_FN();
		qTree.xVal = qTree.fx;
		qTree.yVal = qTree.fy;
		return qTree;
	}

	public static <T extends PointStruct> RootQTNode<T> createQuadTree(List<T> data, double x1,
			double y1)
	{
		// x1 and y1 here are the far corner, and the extent always starts at (0, 0).
		return createQuadTree(data, 0, 0, x1, y1);
	}

	/**
	 * create Quad Tree with given points extent
	 */
	public static <T extends PointStruct> RootQTNode<T> createQuadTree(List<T> data, double x1,
			double y1, double x2, double y2)
	{
		final QuadTree<T> qTree = new QuadTree<T>();
		qTree.fx = FX_COMP_FN();
		qTree.fy = FY_COMP_FN();
		qTree.xVal = qTree.fx;
		qTree.yVal = qTree.fy;
		qTree.x1 = x1;
		qTree.y1 = y1;
		qTree.x2 = x2;
		qTree.y2 = y2;
		return qTree.quadtree(data);
	}

	/**
	 * Builds a quad tree from the given objects.
	 */
	public RootQTNode<T> quadtree(List<T> data)
	{
		double x_, y_, x1_, y1_, x2_, y2_;
		final int n = data.size();
		double xs[] = null;
		double ys[] = null;
		if (!Double.isNaN(this.x1))
		{
			x1_ = this.x1;
			y1_ = this.y1;
			x2_ = this.x2;
			y2_ = this.y2;
		}
		else
		{
			x1_ = y1_ = Double.POSITIVE_INFINITY;
			x2_ = y2_ = -Double.POSITIVE_INFINITY;
			// Coordinates are cached here so each accessor runs once per point, both for the
			// bounds and for the insert below.
			xs = new double[n];
			ys = new double[n];
			for (int i = 0; i < n; i++)
			{
				T d = data.get(i);
				x_ = fx.getValue(d, i);
				y_ = fy.getValue(d, i);
				if (x_ < x1_)
				{
					x1_ = x_;
				}
				if (y_ < y1_)
				{
					y1_ = y_;
				}
				if (x_ > x2_)
				{
					x2_ = x_;
				}
				if (y_ > y2_)
				{
					y2_ = y_;
				}
				xs[i] = x_;
				ys[i] = y_;
			}

		}
		double dx = x2_ - x1_;
		double dy = y2_ - y1_;
		// Stretch the shorter side so the root cell is square and every quadrant split halves both
		// axes equally. For example, x 0..10 and y 0..4 give y2 = 10.
		if (dx > dy)
		{
			y2_ = y1_ + dx;
		}
		else
		{
			x2_ = x1_ + dy;
		}

		final RootQTNode<T> root = new RootQTNode<T>(x1_, y1_, x2_, y2_, fx, fy);
		if (Double.isNaN(this.x1))
		{
			int i = -1;
			while (++i < n)
			{
				insert(root, data.get(i), xs[i], ys[i], x1_, y1_, x2_, y2_);
			}

			// The loop leaves i at n, so i becomes n - 1. root.i then points at the last used
			// index, and a later add() continues the accessor indices from n.
			--i;
			root.i = i;
		}
		else
		{
			int i;
			for (i = 0; i < n; i++)
			{
				root.add(data.get(i));
			}
		}
		return root;
	}

	private ValueFunction<T> fx, fy;
	private Object xVal;
	private Object yVal;
	/**
	 * A NaN x1 means no extent has been set and quadtree computes the bounds. Only x1 is tested.
	 */
	private double x1 = Double.NaN, y1, x2, y2;

	/**
	 * The x-coordinate accessor for points. Point coordinates are retrieved by calling the
	 * accessor with each point.
	 * 
	 * <pre>
	 * tree.x(function(d) return algorithm.nx(d);
	 * </pre>
	 * 
	 * @return the x accessor or constant x value.
	 */
	public Object x()
	{
		return this.xVal;
	}

	/**
	 * @private
	 */
	public QuadTree<T> x(final double x)
	{
		this.fx = new ValueFunction<T>()
		{
			public double getValue(T data, int index)
			{
				return x;
			}
		};
		// xVal holds either the constant or the accessor, whichever x() should report.
		this.xVal = x;
		return this;
	}

	 /**
	 * sets the value to be applied to each of the instances.
	 */
	public QuadTree<T> x(ValueFunction<T> x)
	{
		this.fx = x;
		this.xVal = x;
		return this;
	}

	/**
	 * The y-coordinate accessor for points. Point coordinates are retrieved by calling the
	 * accessor with each point.
	 * 
	 * <pre>
	 * tree.y(function(d) return algorithm.ny(d);
	 * </pre>
	 * 
	 * @return the y accessor or constant y value.
	 */
	public Object y()
	{
		return this.yVal;
	}

	/**
	 * @private
	 */
	public QuadTree<T> y(final double y)
	{
		this.fy = new ValueFunction<T>()
		{
			public double getValue(T data, int index)
			{
				return y;
			}
		};
		this.yVal = y;
		return this;
	}

	 /**
	 * sets the value to be applied to each of the instances.
	 */
	public QuadTree<T> y(ValueFunction<T> y)
	{
		this.fy = y;
		this.yVal = y;
		return this;
	}

	/**
	 * The extent for points. If extent is not null, the bounds of the extent are used. If extent
	 * is null, the extent is automatically computed based on the x- and y-accessors at the start
	 * of the quadtree builder ({@link #quadtree(List)}).
	 * 
	 * <pre>
	 * tree.extent(null);
	 * </pre>
	 * 
	 * @return an array of two points representing the extent.
	 */
	public Point[] extent()
	{
		return Double.isNaN(this.x1) ? null : new Point[] { new Point(this.x1, this.y1),
				new Point(this.x2, this.y2) };
	}

	/**
	 * @private
	 */
	public QuadTree<T> extent(final Point[] extent)
	{
		// null restores automatic bounds. Otherwise extent needs at least two points: the minimum
		// corner, then the maximum corner.
		if (extent == null)
		{
			this.x1 = this.y1 = this.x2 = this.y2 = Double.NaN;
		}
		else
		{
			this.x1 = extent[0].getX();
			this.y1 = extent[0].getY();
			this.x2 = extent[1].getX();
			this.y2 = extent[1].getY();
		}
		return this;
	}

	/**
	 * The size point. If size is not null, the extent is set to [0, 0] - size. If size is null,
	 * the extent is automatically computed based on the x- and y-accessors at the start of the
	 * quadtree builder ({@link #quadtree(List)}).
	 * 
	 * <pre>
	 * tree.size(null);
	 * </pre>
	 * 
	 * @return the size of the extent.
	 */
	public Point size()
	{
		return Double.isNaN(this.x1) ? null : new Point(this.x2 - this.x1,
				this.y2 - this.y1);
	}

	/**
	 * @private
	 */
	public QuadTree<T> size(final Point size)
	{
		if (size == null)
		{
			this.x1 = this.y1 = this.x2 = this.y2 = Double.NaN;
		}
		else
		{
			this.x1 = 0.0;
			this.y1 = 0.0;
			this.x2 = size.getX();
			this.y2 = size.getY();
		}
		return this;
	}
	
	/**
	 * Pre-order walk. A visitor returning true prunes that node's children. Child cells are
	 * derived by halving the parent cell in the same index order that insertChild uses.
	 */
	protected static <T> void quadtreeVisit(Visitor<T> f, QTNode<T> node, double x1, double y1,
			double x2, double y2)
	{
		QTNode<T>[] child = node.nodes;
		double sx, sy;
		if (!f.visit(node, x1, y1, x2, y2) && child != null)
		{
			sx = (x1 + x2) * 0.5;
			sy = (y1 + y2) * 0.5;
			if (child[0] != null)
			{
				quadtreeVisit(f, child[0], x1, y1, sx, sy);
			}
			if (child[1] != null)
			{
				quadtreeVisit(f, child[1], sx, y1, x2, sy);
			}
			if (child[2] != null)
			{
				quadtreeVisit(f, child[2], x1, sy, sx, y2);
			}
			if (child[3] != null)
			{
				quadtreeVisit(f, child[3], sx, sy, x2, y2);
			}
		}
	}

	/**
	 * Adds d under n, whose cell is (x1, y1)-(x2, y2). A point with a NaN coordinate is dropped
	 * without notice.
	 */
	protected static <T> void insert(QTNode<T> n, T d, double x, double y, double x1, double y1,
			double x2, double y2)
	{
		if (Double.isNaN(x) || Double.isNaN(y))
		{
			return;
		}

		double nx, ny;
		if (n.leaf)
		{
			nx = n.x;
			ny = n.y;

			if (!Double.isNaN(nx))
			{ // If occupied...

				// Check for overlapping points
				if (Math.abs(nx - x) + Math.abs(ny - y) < 0.01)
				{
					insertChild(n, d, x, y, x1, y1, x2, y2);
				}
				else
				{
					// Splitting an occupied leaf: clear it first, then push both the old and new
					// points into child quadrants.
					T nPoint = n.point;
					n.point = null;
					n.y = n.x = Double.NaN;
					insertChild(n, nPoint, nx, ny, x1, y1, x2, y2);
					insertChild(n, d, x, y, x1, y1, x2, y2);
				}
			}
			else
			{
				n.x = x;
				n.y = y;
				n.point = d;
			}
		}
		else
		{
			insertChild(n, d, x, y, x1, y1, x2, y2);
		}
	}

	private static <T> void insertChild(QTNode<T> n, T d, double x, double y, double x1, double y1,
			double x2, double y2)
	{
		QTNode<T> _n = n;
		double _x1 = x1, _y1 = y1, _x2 = x2, _y2 = y2;
		// Child index: 0 upper-left, 1 right, 2 below, 3 below-right. A coordinate exactly on the
		// midpoint goes right or below.
		double xm = (x1 + _x2) * 0.5, ym = (y1 + _y2) * 0.5;
		boolean right = (x >= xm), below = (y >= ym);
		int i = below ? (right ? 3 : 2) : (right ? 1 : 0);
		_n.leaf = false;
		if (_n.nodes[i] == null)
		{
			_n.nodes[i] = new QTNode<T>();
		}
		_n = _n.nodes[i];
		if (right)
		{
			_x1 = xm;
		}
		else
		{
			_x2 = xm;
		}
		if (below)
		{
			_y1 = ym;
		}
		else
		{
			_y2 = ym;
		}
		insert(_n, d, x, y, _x1, _y1, _x2, _y2);
	}

	private static class Finder<T>
	{
		private final double x;
		private final double y;
		private double x0;
		private double y0;
		private double x3;
		private double y3;
		private double minDistance2 = Double.POSITIVE_INFINITY;

		T closestPoint;

		Finder(double x, double y, double x0, double y0, double x3, double y3)
		{
			this.x = x;
			this.y = y;
			this.x0 = x0;
			this.y0 = y0;
			this.x3 = x3;
			this.y3 = y3;
		}

		Finder<T> find(QTNode<T> node, double x1, double y1, double x2, double y2)
		{
			QTNode<T> _node = node;
			double xm, ym;

			// Skip any cell that lies fully outside the current search box. The box starts as the
			// root extent and shrinks as closer points are found.
			if ((x1 > x3) || (y1 > y3) || (x2 < x0) || (y2 < y0))
			{
				return this;
			}

			// Visit the point in this quadrant, if any.
			final T point = _node.point;
			if (point != null)
			{

				double dx = x - _node.x;
				double dy = y - _node.y;
				double distance2 = dx * dx + dy * dy;
				if (distance2 < minDistance2)
				{
					minDistance2 = distance2;
				    double distance = Math.sqrt(distance2);
					// The search box becomes the square of half-side distance around the query, so
					// only cells that could hold a closer point are still visited.
					x0 = x - distance;
					y0 = y - distance;
					x3 = x + distance;
					y3 = y + distance;
					closestPoint = point;
				}
			}

			final QTNode<T>[] children = _node.nodes;
			xm = (x1 + x2) * 0.5;
			ym = (y1 + y2) * 0.5;
			int right = ObjectConverter.toNumber(x >= xm);
			int below = ObjectConverter.toNumber(y >= ym);

			// Visit the closest quadrant first.
			int i = (below << 1) | right;
			int j = i + 4;
			for (; i < j; ++i)
			{
				if (((_node = children[i & 3]) != null))
				{
					switch (i & 3)
					{
					case 0:
						find(_node, x1, y1, xm, ym);
						break;
					case 1:
						find(_node, xm, y1, x2, ym);
						break;
					case 2:
						find(_node, x1, ym, xm, y2);
						break;
					case 3:
						find(_node, xm, ym, x2, y2);
						break;
					}
				}
			}

			return this;
		}
	}
}
