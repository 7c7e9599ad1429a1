package com.ibm.vida.rave.core.internal.geom.voronoi;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.geom.voronoi.VoronoiEdge.VoronoiSite;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.util.Comparator;

public class VoronoiIndex {

	public static final class VoronoiDiagram {
	    public ArrayEx<VoronoiEdge> voronoiEdges;
	    public ArrayEx<VoronoiCell> voronoiCells;
	
	    public VoronoiDiagram(ArrayEx<VoronoiCell> cells, ArrayEx<VoronoiEdge> edges){
	        this.voronoiEdges = edges;
	        this.voronoiCells = cells;
	    }
	}
	
	/**
	 * Orders by descending y, then descending x, so the sorted array ends with the lowest site and
	 * pop() returns sites in sweep order.
	 */
	private static Comparator<VoronoiSite> voronoiVertexOrder = new Comparator<VoronoiSite>(){
		@Override
		public int compare(VoronoiSite first, VoronoiSite second){
		    double d = second.y - first.y;
		    if (d == 0){
		    	d = second.x - first.x;
		    }
		    if (d > 0) return 1;
		    if (d < 0) return -1;
		    return 0;	
		}	    	
    };
	
	
	/** 
	 * get all voronoi edges with their cells
	 * 
	 * @param sites [{x: n,y: n} , {..}]
	 * @param bbox [[minX,minY], [maxX,maxY]]
	 * @return Voronoi Diagram, VoronoiDiagram
	 */
    public static VoronoiDiagram voronoi(VoronoiContext voronoi, ArrayEx<VoronoiSite> sites,  double[][] bbox){
        VoronoiSite site = (VoronoiSite) sites.sort(voronoiVertexOrder).pop();
        
        // Negative infinity means the first site is never taken for a duplicate.
        Double lastX = Double.NEGATIVE_INFINITY;
        Double lastY = Double.NEGATIVE_INFINITY;
        VoronoiCircle circle;

        // initial, empty state
        voronoi.voronoiEdges = new ArrayEx<VoronoiEdge>();
        voronoi.voronoiCells = new ArrayEx<VoronoiCell>(sites.length());
        voronoi.voronoiBeaches = new VoronoiRedBlackTree();
        voronoi.voronoiCircles = new VoronoiRedBlackTree();

        // Sweep loop: site events and circle events run in increasing y, ties broken by smaller x.
        // It ends when both are exhausted.
        while (true){
        	circle = voronoi.voronoiFirstCircle;
        	// add beach or create new cell
            if (site != null && (circle == null || site.y < circle.y || (site.y == circle.y.doubleValue() && site.x < circle.x))){
                // only if site is not a duplicate
                if(site.x != lastX.doubleValue() || site.y != lastY.doubleValue()) {
                    // first create cell for new site
                	voronoi.voronoiCells.set(site.i, new VoronoiCell(site));
                    // then create a beachsection for that site
                    VoronoiBeach.voronoiAddBeach(voronoi,site);
                    // remember last site coords to detect duplicate
                    lastX = site.x;
                    lastY = site.y;
                }
                // Duplicates are popped but skipped. Only consecutive equal coordinates are
                // caught, which the sort makes sufficient.
                site = sites.pop();
            }
            // remove beach
        	else if (circle != null){
                // Circle event: the arc that vanishes is removed from the beach line.
                VoronoiBeach.voronoiRemoveBeach(voronoi, circle.arc);
            }
            else{
            	break;
            }
        }
        // wrapping-up:
        //   connect dangling edges to bounding box
        //   cut edges as per bounding box
        //   discard edges completely outside bounding box
        //   discard edges which are point-like
        if (ObjectConverter.toBoolean(bbox)){
        	// Runs only when a bounding box is given; without one, edges may keep null vertices.
        	VoronoiClip.voronoiClipEdges(voronoi, bbox);
        	VoronoiCell.voronoiCloseCells(voronoi, bbox);
        }
        // VoronoiDiagram object
        VoronoiDiagram diagram = new VoronoiDiagram(voronoi.voronoiCells,voronoi.voronoiEdges);
        // Clears the context so the returned diagram is the only holder of the cells and edges.
        voronoi.voronoiBeaches=null;
        voronoi.voronoiCircles=null;
        voronoi.voronoiEdges=null;
        voronoi.voronoiCells=null;
        return diagram;
    }	
	
}
