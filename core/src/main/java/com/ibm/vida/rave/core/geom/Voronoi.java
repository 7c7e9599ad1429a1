package com.ibm.vida.rave.core.geom;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.collections.ArrayEx.ArrayValueFunction;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiCell;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiContext;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiEdge;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiEdge.VoronoiHalfEdge;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiEdge.VoronoiSite;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiIndex;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiIndex.VoronoiDiagram;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiPolygon;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.SVGLine;

import java.util.List;

/**
 * Voronoi Tessellation
 * 
 * Computes the Voronoi diagram of a set of points, together with the links and triangles of its
 * Delaunay triangulation.
 */
@FunctionClass("voronoi")
public class Voronoi
{
	/**
	 * Compared by reference: clipExtent() and size() return null only while this exact array is in
	 * use. An equal array passed in counts as a set extent.
	 */
	private static double[][] DEFAULT_CLIPEXTENT =
	{
			{ -1000000, -1000000 }, { 1000000, 1000000 } };

	/**
	 * Makes one site per datum from the x and y accessors. site.i keeps the datum index, so that
	 * results can be mapped back to the data.
	 */
	private <T> ArrayEx<VoronoiSite> sites(final ArrayEx<T> data)
	{
		final Voronoi self = this;
		return data.map(new ArrayValueFunction<T, VoronoiSite>()
		{
			// The accessors get this function as context and -1 as group index. Rounding makes
			// close points coincide: 1.23456789 becomes about 1.234568.
			public VoronoiSite getValue(T d, int i, ArrayEx<T> array)
			{
				// coordinates are rounded to a 1e-6 grid
				double x = Math.round(ObjectConverter.toDouble(self.fx.getValue(this, d, i, -1)) / 1e-06)
						* 1e-06;
				double y = Math.round(ObjectConverter.toDouble(self.fy.getValue(this, d, i, -1)) / 1e-06)
						* 1e-06;
				VoronoiSite site = new VoronoiSite(x, y);
				site.i = i;
				return site;
			}
		});
	}

	/**
	 * Never null, because clipExtent(null) restores the default.
	 */
	private double[][] clipExtentVal = DEFAULT_CLIPEXTENT;

	/**
	 * Returns null, not the default array, while no extent has been set.
	 */
	public double[][] clipExtent()
	{
		if (clipExtentVal == DEFAULT_CLIPEXTENT)
		{
			return null;
		}

		return clipExtentVal;
	}

	/**
	 * The clip area is defined as the rectangle [[x0, y0], [x1, y1]]. The diagram is clipped to
	 * this area. When extent is null, the default extent is used. The shortcut
	 * voronoi.size([width, height]) is equivalent to voronoi.clipExtent([[0, 0], [width, height]]).
	 */
	public Voronoi clipExtent(final double[][] extent)
	{
		if (extent == null)
		{
			clipExtentVal = DEFAULT_CLIPEXTENT;
		}
		else
		{
			clipExtentVal = extent;
		}
		return this;
	}

	@Deprecated
	public double[] size()
	{
		// The far corner of the extent; it equals [width, height] only when the near corner is [0,
		// 0].
		if (clipExtentVal == DEFAULT_CLIPEXTENT)
		{
			return null;
		}

		return clipExtentVal[1];
	}

	@Deprecated
	public Voronoi size(final double[] size)
	{
		// When ObjectConverter.toBoolean rejects size, the extent is left as it is. Only
		// clipExtent(null) restores the default.
		if (ObjectConverter.toBoolean(size))
		{
			// The size array is kept rather than copied, so changing it later moves the extent.
			double[][] newClipExtentVal =
			{
					{ 0.0, 0.0 }, size };
			clipExtentVal = newClipExtentVal;
		}

		return this;
	}

	/**
	 * A link represents the edge between two adjacent sites, as an object with source and target
	 * properties.
	 */
	public static class Edge<T>
	{
		public T source = null;
		public T target = null;

		public Edge(T source, T target)
		{
			this.source = source;
			this.target = target;
		}
	}
	
	/**
	 * One context shared by the voronoi, links and triangles calls of this instance.
	 */
	private final VoronoiContext voronoieContext = new VoronoiContext();

	/**
	 * voronoi.voronoi([data]) returns one polygon per data point; the point of each polygon is the
	 * corresponding data object.
	 */
	public <T> ArrayEx<VoronoiPolygon<T>> voronoi(final ArrayEx<T> data)
	{
		// Polygons are stored at the cell's index, and that index is also used to look up the
		// datum, so cell order must match data order.
		final ArrayEx<VoronoiPolygon<T>> polygons = new ArrayEx<VoronoiPolygon<T>>(data.size());
		final double x0 = clipExtentVal[0][0];
		final double y0 = clipExtentVal[0][1];
		final double x1 = clipExtentVal[1][0];
		final double y1 = clipExtentVal[1][1];

		// Unlike links and triangles, this diagram is clipped, to either the default or the set
		// extent.
		VoronoiDiagram voronoiDiagram = VoronoiIndex.voronoi(voronoieContext, sites(data), clipExtentVal);
		ArrayEx<VoronoiCell> cells = voronoiDiagram.voronoiCells;

		cells.forEach(new ArrayValueFunction<VoronoiCell, Object>()
		{
			public Object getValue(VoronoiCell cell, int index, ArrayEx<VoronoiCell> array)
			{
				ArrayEx<VoronoiHalfEdge> edges = cell.edges;
				VoronoiSite site = cell.site;

				// A cell with edges becomes a ring with one vertex per half-edge start.
				if (edges.length() != 0)
				{
					final int len = edges.length();
					final VoronoiPolygon<T> mappedArray = new VoronoiPolygon<T>();
					for (int i = 0; i < len; i++)
					{
						VoronoiHalfEdge currentValue = edges.get(i);
						// Null half-edges are skipped, so a polygon can have fewer vertices than
						// the cell has edges.
						if (currentValue != null)
						{
							VoronoiSite s = currentValue.start();
							mappedArray.add(new ArrayEx<Double>(s.x, s.y));
						}
					}
					polygons.set(index, mappedArray);
				}
				else if (site.x >= x0 && site.x <= x1 && site.y >= y0 && site.y <= y1)
				{
					// A site with no edges that lies inside the extent gets the whole extent: (x0,
					// y1), (x1, y1), (x1, y0), (x0, y0).
					VoronoiPolygon<T> newPolygon = new VoronoiPolygon<T>();
					newPolygon.push(new List[]
					{ new ArrayEx<Double>(x0, y1), new ArrayEx<Double>(x1, y1),
							new ArrayEx<Double>(x1, y0), new ArrayEx<Double>(x0, y0) });
					polygons.set(index, newPolygon);
				}
				else
				{
					// A site with no edges outside the extent gets an empty polygon, which still
					// needs an entry so that point can be set.
					polygons.set(index, new VoronoiPolygon<T>());
				}

				// Every polygon gets its datum, including empty ones.
				VoronoiPolygon<T> polygon = polygons.get(index);
				polygon.point = data.get(index);
				return null;
			}
		});
		return polygons;
	}

	/**
	 * voronoi.links([data]) returns per-neighboring-point edges. That is, each link represents the
	 * edge between two adjacent sites. A link is represented as an object with source and target
	 * properties.
	 */
	public <T> ArrayEx<Edge<T>> links(final ArrayEx<T> data)
	{
		// Passed a null extent, so the links do not depend on the clip extent.
		VoronoiDiagram voronoiDiagram = VoronoiIndex.voronoi(voronoieContext, sites(data), null);
		ArrayEx<VoronoiEdge> filtered = voronoiDiagram.voronoiEdges
				.filter(new ArrayValueFunction<VoronoiEdge, Boolean>()
				{
					public Boolean getValue(VoronoiEdge edge, int index,
							ArrayEx<VoronoiEdge> array)
					{
						// An edge with a site on only one side borders the outside and makes no
						// link.
						return edge.l != null && edge.r != null;
					}
				});

		ArrayEx<Edge<T>> mapped = filtered.map(new ArrayValueFunction<VoronoiEdge, Edge<T>>()
		{
			public Edge<T> getValue(VoronoiEdge currentValue, int index,
					ArrayEx<VoronoiEdge> array)
			{
				// l.i and r.i are the data indices stored by sites.
				return new Edge<T>(data.get(currentValue.l.i), data.get(currentValue.r.i));
			}
		});
		return mapped;
	}

	/**
	 * Twice the signed area of triangle abc. Example: a = (0, 0), b = (1, 0), c = (0, 1) gives 0 *
	 * 0 - (-1) * 1 = 1.
	 */
	private static double voronoiTriangleArea(VoronoiSite a, VoronoiSite b, VoronoiSite c)
	{
		return (a.x - c.x) * (b.y - a.y) - (a.x - b.x) * (c.y - a.y);
	}

	/**
	 * voronoi.triangles([data]) returns an array of triangles of the Delaunay triangulation of the
	 * points; each triangle is represented as an array of three input points.
	 */
	public <T> ArrayEx<ArrayEx<T>> triangles(final ArrayEx<T> data)
	{
		final ArrayEx<ArrayEx<T>> triangles = new ArrayEx<ArrayEx<T>>();
		VoronoiDiagram voronoiDiagram = VoronoiIndex.voronoi(voronoieContext,sites(data), null);
		ArrayEx<VoronoiCell> cells = voronoiDiagram.voronoiCells;
		cells.forEach(new ArrayValueFunction<VoronoiCell, Object>()
		{
			public Object getValue(VoronoiCell cell, int i, ArrayEx<VoronoiCell> array)
			{
				VoronoiSite site = cell.site;
				// Consecutive sorted half-edges give the neighbour pairs tried as triangles,
				// starting with the pair (last, first).
				ArrayEx<VoronoiHalfEdge> edges = cell.edges.sort(VoronoiCell.voronoiHalfEdgeOrder);
				VoronoiSite s0, s1;
				VoronoiEdge e1;
				int j = -1, m = edges.length();
				// A cell with no edges forms no triangle.
				if (m == 0)
				{
					return null;
				}
				e1 = edges.get(m - 1).edge;
				s1 = (e1.l == site) ? e1.r : e1.l;

				while (++j < m)
				{
					s0 = s1;
					e1 = edges.get(j).edge;
					s1 = (e1.l == site) ? e1.r : e1.l;
					// Requiring i below both neighbour indices reports each triangle only from its
					// lowest-index site. The area test keeps a single orientation.
					if (i < s0.i && i < s1.i && voronoiTriangleArea(site, s0, s1) < 0.0)
					{
						triangles.push(new ArrayEx[]
						{ new ArrayEx<T>(data.get(i), data.get(s0.i), data.get(s1.i)) });
					}
				}
				return null;
			}
		});
		return triangles;
	}

	private ValueFunction<Object, ?> fx = SVGLine.DEFAULT_X_FN;
	private ValueFunction<Object, ?> fy = SVGLine.DEFAULT_Y_FN;
	/**
	 * What x() returns: the accessor function, or the number after x(double). yVal works the same
	 * way.
	 */
	private Object xVal = fx;
	private Object yVal = fy;

	/**
	 * The x-coordinate accessor for points. Point coordinates are retrieved by calling the
	 * accessor with each point.
	 * 
	 * <pre>
	 * voronoi.x(function(d) return algorithm.nx(d);
	 * </pre>
	 * 
	 * @return the x accessor or constant x value.
	 */
	public Object x()
	{
		return this.xVal;
	}

	/**
	 * Sets a constant x-coordinate for all points.
	 * 
	 * <pre>
	 * voronoi.x(0);
	 * </pre>
	 * 
	 * @private
	 */
	public Voronoi x(final double _xVal)
	{
		// The constant is wrapped in a function, so that sites can always call fx.
		this.fx = new ValueFunction<Object, Object>()
		{
			public Object getValue(Object context, Object data, int index, int groupIndex)
			{
				return _xVal;
			}
		};
		this.xVal = _xVal;
		return this;
	}

	/**
     * sets the value to be applied to each of the instances.
     */
	public Voronoi x(ValueFunction<Object, ?> xFn)
	{
		this.fx = xFn;
		this.xVal = fx;
		return this;
	}

	/**
	 * The y-coordinate accessor for points. Point coordinates are retrieved by calling the
	 * accessor with each point.
	 * 
	 * <pre>
	 * voronoi.y(function(d) return algorithm.ny(d);
	 * </pre>
	 * 
	 * @return the y accessor or constant y value.
	 */
	public Object y()
	{
		return this.yVal;
	}

	/**
	 * Sets a constant y-coordinate for all points.
	 * 
	 * <pre>
	 * voronoi.y(0);
	 * </pre>
	 */
	public Voronoi y(final double _yVal)
	{
		this.fy = new ValueFunction<Object, Object>()
		{
			public Object getValue(Object context, Object data, int index, int groupIndex)
			{
				return _yVal;
			}
		};
		this.yVal = _yVal;
		return this;
	}

    /**
     * sets the value to be applied to each of the instances.
     */
	public Voronoi y(ValueFunction<Object, ?> yFn)
	{
		this.fy = yFn;
		this.yVal = fy;
		return this;
	}
}
