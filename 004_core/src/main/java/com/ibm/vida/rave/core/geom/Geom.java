package com.ibm.vida.rave.core.geom;

/**
 * Rave geometry (d3.geom): Voronoi tessellation and quadtrees.
 */
public final class Geom
{
	public static final Geom INSTANCE = new Geom();

	private Geom()
	{
	}

	/**
	 * @return a new Voronoi layout with the default accessors and clip extent
	 */
	public Voronoi voronoi()
	{
		return new Voronoi();
	}

	/**
	 * @return a new quadtree factory with the default accessors, reading x and y of each point
	 */
	public <T> QuadTree<T> quadtree()
	{
		return QuadTree.createQuadTree();
	}
}
