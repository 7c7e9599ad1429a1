package com.ibm.vida.rave.core.internal.geom.voronoi;

import com.ibm.vida.rave.core.geom.Line;
import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * An edge between the cells of sites l and r. A and B are its two vertices, and either stays null
 * until it is set. r is null for border edges.
 */
public class VoronoiEdge extends Line {
	public VoronoiSite l = null;
	public VoronoiSite r = null;

	// Constructor
	public VoronoiEdge(VoronoiSite lSite, VoronoiSite rSite) {
		super(null, null);
		this.l = lSite;
		this.r = rSite;
		this.setA(null);
		this.setB(null);
    }
	
    public static class VoronoiSite extends PointStruct {

    	public int i;

    	// Constructor
        public VoronoiSite(double x, double y) {
            super(x,y);
        }
    }
	
    public static class VoronoiHalfEdge {
    	public VoronoiEdge edge = null;
        public VoronoiSite site = null;
        public double angle;
       
        // Constructor
        public VoronoiHalfEdge(VoronoiEdge edge, VoronoiSite lSite, VoronoiSite rSite){
        	PointStruct va = edge.getA();
        	PointStruct vb = edge.getB();
        	this.edge = edge;
        	this.site = lSite;
        	if (rSite != null){
        		// Direction in radians from this site toward the neighbouring site, in (-π, π].
        		this.angle = Math.atan2(rSite.y - lSite.y, rSite.x - lSite.x);
        	} else{
        		// With no neighbour site, the angle comes from the A→B direction turned a quarter
        		// turn. The operands swap when this site is not edge.l. Example: A=(0,0), B=(0,1)
        		// and edge.l == lSite gives atan2(0, -1) = π.
        		this.angle = edge.l == lSite? Math.atan2(vb.x - va.x, va.y - vb.y) :
                               Math.atan2(va.x - vb.x, vb.y - va.y);
        	}
        }
        
        public VoronoiSite start(){
        	// Seen from edge.l the half edge runs A→B; seen from the other site it runs B→A.
        	return this.edge.l == this.site?(VoronoiSite)(this.edge.getA()):(VoronoiSite)(this.edge.getB());
        }
        
	    public VoronoiSite end(){
	   	   return this.edge.l == this.site?(VoronoiSite)(this.edge.getB()):(VoronoiSite)(this.edge.getA());
	    }
    }
    
    
    // Create an edge between two sites
    public static VoronoiEdge voronoiCreateEdge(VoronoiContext voronoi,VoronoiSite lSite, VoronoiSite rSite, VoronoiSite va, VoronoiSite vb){
    	// Create a new edge
    	VoronoiEdge edge = new VoronoiEdge(lSite,rSite);
    	//push edge to array
    	voronoi.voronoiEdges.push(edge);
    	// Check if the vertices exist, if so set the edge ends
    	if (ObjectConverter.toBoolean(va)){
    		// va is set with lSite as the left site and vb with the sites swapped, so the two
    		// vertices land on opposite ends.
    		voronoiSetEdgeEnd(edge,lSite,rSite,va);
    	}
    	if (ObjectConverter.toBoolean(vb)){
    		voronoiSetEdgeEnd(edge,rSite,lSite,vb);
    	}
    	
    	// create new HalfEdge to left site cell and add to cell
    	voronoi.voronoiCells.get(lSite.i).edges.push(new VoronoiHalfEdge(edge,lSite,rSite));

    	// create new HalfEdge to right site cell and add to cell
    	voronoi.voronoiCells.get(rSite.i).edges.push(new VoronoiHalfEdge(edge,rSite,lSite));
    	
    	// return the new Edge
    	return edge;
    }
    

    // Set an edges single vertex.
    public static void voronoiSetEdgeEnd(VoronoiEdge edge, VoronoiSite lSite, VoronoiSite rSite,VoronoiSite vertex){
    	// The first vertex fixes the orientation: l and r are reassigned so that A is the start as
    	// seen from lSite.
    	if (edge.getA() == null && edge.getB() == null){
    	    // if nothing is set we set the start and not the end
    	    edge.setA(vertex);
    	    edge.l = lSite;
    	    edge.r = rSite;
    	} else if (edge.l == rSite){
    	    // if the site to the left of this new vertex is the right site of this edge
    	    // then this new vertex is set as the new end else as start
    	    edge.setB(vertex);
    	} else{
    	    // Otherwise the vertex is the start as seen from edge.l and replaces A.
    	    edge.setA(vertex);
    	}
   }
    
    // Create an edge between vertexes that touch the cell borders
    public static VoronoiEdge voronoiCreateBorderEdge(VoronoiContext voronoi,VoronoiSite lSite, VoronoiSite va, VoronoiSite vb){
    	// create an edge with no right site
    	VoronoiEdge edge = new VoronoiEdge(lSite, null);
    	// set both ends of the edge
    	edge.setA(va);
    	// Both ends are known up front, so voronoiSetEdgeEnd is bypassed, and no half edges are
    	// added here.
    	edge.setB(vb);
    	//push edge
    	voronoi.voronoiEdges.push(edge);
    	return edge;
    } 
	
}
