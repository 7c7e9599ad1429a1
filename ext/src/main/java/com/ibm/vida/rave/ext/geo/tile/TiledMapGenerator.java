/*
 * Draws a zoomable map into a selection from one or more tile providers, with an optional vector
 * overlay. createTiles sets up a Mercator projection, a TileLayout and a Zoom behavior, then runs
 * a redraw function once and again on every zoom event. The redraw copies the zoom's scale and
 * translate into both the layout and the projection, computes the visible tiles, and keeps one
 * container group per provider. Image providers get one image element per tile. Path providers
 * fetch each tile's features as JSON and draw them as paths, aborting the request when the tile
 * leaves the view.
 */
package com.ibm.vida.rave.ext.geo.tile;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geo.GeoPathGenerator;
import com.ibm.vida.rave.core.geo.Projection;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.nativeImpl.arrays.ArraysUtil;
import com.ibm.vida.rave.core.nativeImpl.xhr.Xhr;
import com.ibm.vida.rave.core.nativeImpl.xhr.XhrResult;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.ext.geo.RaveGeo;

import java.util.Collections;

public class TiledMapGenerator implements RunFunction<Object> {	
	/**
	 * Pixel edge of one tile in handleVector; matrix2d and TRANSLATE_FUN use the same 256 as a
	 * literal.
	 */
	private static final int TILE_SIZE = 256;
	private static final String JSON_KIND = "kind";
	private static final String JSON_SORT_KEY = "sort_key";
	private static final String JSON_PROPERTIES_FEATURE = "properties";
	private static final String TILE_CLASS = "tile";
	private static final String TYPE_PATH = "path";
	private static final String TYPE_IMAGE = "image";
	/**
	 * Class of the per-provider container groups that the redraw selects and creates.
	 */
	private static final String CONTAINER_CLASS = "mContainers";
	
	private double widthVal = 960.0;
	private double heightVal = 960.0;
	private double[] centerPointVal = {-100.0, 40.0};
	private Zoom zoomVal;
	private Projection projectionVal;
	/**
	 * Lower and upper zoom scale limits, passed to the Zoom as a Dim; the default leaves the upper
	 * bound open.
	 */
	private double[] zoomExtentVal = {0.0, Double.POSITIVE_INFINITY};
	/**
	 * World width in pixels at the initial view; the default 2^21 makes TileLayout pick zoom level
	 * 13 (21 minus 8).
	 */
	private double projectionScaleVal = 2097152;
	private TileProviderInfo[] providerInfoVal;
    /**
     * Optional data drawn as a single path over the tiles; vectorLayer is only created when this
     * is non-null when createTiles runs.
     */
    private Object vecData;
    private Selector vectorLayer;
    private GeoPathGenerator path;
    private URLGenerator urlBuilderFn = DEFAULT_URL_GEN;
    private TileLayout tileLayout;
    
    @Override
    public Object run(Object object, Object... args) {
    	// The selection to draw into must be the first extra argument; the first parameter is
    	// ignored.
    	createTiles((Selector)args[0]);
    	return null;
    }
		
	public void createTiles(final Selector s) {
        // A new layout on every call with only its size set; the redraw fills in scale and
        // translate.
        tileLayout = RaveGeo.tile().size(new double[]{widthVal, heightVal}); 	
		
		// This replaces any projection set through projection(Projection). Dividing by 2π makes
		// the Mercator world projectionScale pixels wide, and the translate shifts by half the
		// viewport.
		projectionVal = Rave.geo.mercator.create().scale(projectionScaleVal/2/Math.PI).translate(new ArrayEx<Double>(new Double[]{-widthVal/2, -heightVal/2}));
        
        // Pixel position of the configured [longitude, latitude] center under this initial
        // projection.
        final ArrayEx<Double> projectedCenetr = projectionVal.project(new ArrayEx<Double>(new Double[]{centerPointVal[0], centerPointVal[1]}));
        path = Rave.geo.path().projection(projectionVal);
        // A Zoom supplied through zoom(Zoom) is reused, but its scale, extent and translate are
        // overwritten below.
        if (zoomVal == null) {
            zoomVal = Rave.behavior.zoom();
        } 
        // Start the zoom behaviour centered on the projected center point.
        final ArrayEx<Double> invertedCenter = projectedCenetr.map(new ArrayEx.ArrayValueFunction<Double, Double>() {
            @Override
            public Double getValue(Double currentValue, int index, ArrayEx<Double> array) {
                return -1.0 * currentValue;
            }
        });
        // Multiplying by 2π undoes the division above, so the zoom scale equals projectionScale
        // again (2097152 by default), the unit TileLayout.scale expects.
        zoomVal.scale(projectionVal.scale().doubleValue() * 2 * Math.PI)
                .scaleExtent(new Dim(zoomExtentVal[0], zoomExtentVal[1]))
                .translate(new Point(invertedCenter.get(0), invertedCenter.get(1)));
        final TiledMapGenerator outer = this;
        // Redraw for the initial view and every zoom event. It reads the zoom's current state, so
        // it only works once the zoom is configured above.
        final RunFunction<SceneNode> zoomedFn = new RunFunction<SceneNode>() {       
	        public Object run(SceneNode o, Object... args) {
	        	Point translatePoint = outer.zoomVal.translate();
	        	ArrayEx<Double> arrayExVal = new ArrayEx<Double>(new Double[]{translatePoint.getX(), translatePoint.getY()});
	        	double zoomScale = outer.zoomVal.scale(); 
	        	// Layout and projection receive the same scale and translate so that tiles and
	        	// vector paths line up; the projection again divides by 2π.
	        	outer.tileLayout.scale(zoomScale).translate(new double[]{translatePoint.getX(), translatePoint.getY()});
	        	outer.projectionVal.scale(zoomScale/2/Math.PI).translate(arrayExVal);
	        	final TileLayout.TilesData tiles = outer.tileLayout.tile();
	        	// vectorLayer is assigned only after the first redraw of this call, so on the
	        	// initial run it is either null or the layer from an earlier createTiles call.
	        	if(outer.vectorLayer != null){
	        		outer.vectorLayer.attr("d", (ValueFunction) outer.path);
	        	}
	        	// Container groups are bound to providers by position; surplus groups are removed
	        	// and missing ones appended.
	        	Selector groups = s.selectAll("g."+CONTAINER_CLASS).data(outer.providerInfoVal);
	        	groups.exit().remove();
		        groups.enter().append("g").classed(CONTAINER_CLASS, true);
		        groups.each(new CallbackFunction<SceneNode>() {
	                @Override
	                public void run(SceneNode node, Object datum, int index, int groupIndex) {
	                    Selector g = Rave.select(node);
		        		TileProviderInfo tileProviderInfo = (TileProviderInfo)datum;
		        		// Only the types "image" and "path" draw anything; any other type leaves
		        		// its group empty.
		        		if(TYPE_IMAGE.equals(tileProviderInfo.type)){
		        			outer.handleImages(g, tiles, tileProviderInfo);
		        		}else if(TYPE_PATH.equals(tileProviderInfo.type)){
		        			outer.handleVector(g, tiles, tileProviderInfo);
		        		}
	                }
	            });
	            return null;
	        }
	    };
	    
        // The zoom is attached to the selection before the first draw and before the listener is
        // registered, so both read the same configured zoom.
        s.call((RunFunction) zoomVal);
        zoomedFn.run(null);
        zoomVal.on("zoom", zoomedFn);
	    
		// The overlay path is appended after the provider groups that the first redraw created.
		if(vecData != null){
			this.vectorLayer = s.append("path");
        	this.vectorLayer.datum(vecData);
        	this.vectorLayer.attr("d", (ValueFunction) path);
        }
        
	}

	public double width(){
		return this.widthVal;
	}
	public TiledMapGenerator width(double width){
		this.widthVal = width;
		return this;
	}
	public double height(){
		return this.heightVal;
	}
	public TiledMapGenerator height(double height){
		this.heightVal = height;
		return this;
	}
	public double projectionScale(){
		return this.projectionScaleVal;
	}
	public TiledMapGenerator projectionScale(double projectionScale){
		this.projectionScaleVal = projectionScale;
		return this;
	}
	public TileProviderInfo[] providerInfo(){
		return this.providerInfoVal;
	}
	public TiledMapGenerator providerInfo(TileProviderInfo[] providerInfo){
		this.providerInfoVal = providerInfo;
		return this;
	}
	public double[] center(){
		return this.centerPointVal;
	}
	public TiledMapGenerator center(double[] center){
		this.centerPointVal = center;
		return this;
	}
	public Zoom zoom(){
		return this.zoomVal;
	}
	public TiledMapGenerator zoom(Zoom zoom){
		this.zoomVal = zoom;
		return this;
	}
	public Projection projection(){
		return this.projectionVal;
	}
	public TiledMapGenerator projection(Projection projection){
		this.projectionVal = projection;
		return this;
	}
	public double[] zoomExtent(){
		return this.zoomExtentVal;
	}
	public TiledMapGenerator zoomExtent(double[] zoomExtent){
		this.zoomExtentVal = zoomExtent;
		return this;
	}
	public Object vectorOverlayData(){
		return this.vecData;
	}
	@SwiftMethodOverload(skipParameters=1)
	public TiledMapGenerator vectorOverlayData(Object data){
		this.vecData = data;
		return this;
	}
    public URLGenerator urlBuilder() {
        return urlBuilderFn;
    }
    public TiledMapGenerator urlBuilder(URLGenerator fn) {
        urlBuilderFn = fn;
        return this;
    }
	
    private void handleImages(Selector g, final TileLayout.TilesData tiles, final TileProviderInfo providerInfo){
    	final TiledMapGenerator outer = this;
    	// Through the group transform scale(k)translate(origin), each tile is a 1×1 square at its
    	// column and row. Example: with k 256 and origin x 1.375, column 0 lands at pixel 352.
    	// DATA_FUN keys tiles by their datum, so only entering tiles get new images.
    	Selector imageSelector = g.attr("transform", "scale("+tiles.scale+")translate("+ArraysUtil.toString(tiles.translate)+")").selectAll("image").data(tiles.toArray(), DATA_FUN);
        imageSelector.exit().remove();
        imageSelector.enter().append("image")
	        .attr("xlink:href", new ValueFunction<Object, String>() {
	    		public String getValue(Object node, Object data, int idx, int idxi) {
	    		    return outer.urlBuilderFn.generate(providerInfo, (ArrayEx<Double>)data);
	    		}
	    	}).attr("width", 1).attr("height", 1)
	        .attr("x", X_VALUEFUNCTION).attr("y", Y_VALUEFUNCTION);
    }
    
    private void handleVector(final Selector g, final TileLayout.TilesData tiles, final TileProviderInfo providerInfo) {
    	// A fresh path generator for each redraw and provider; each response callback re-places
    	// its projection for its own tile.
    	final GeoPathGenerator tilePath = Rave.geo.path().projection(projectionVal);
    	final TiledMapGenerator outer = this;
    	
    	Selector vectorTiles = g.attr("transform", matrix2d(tiles.scale, tiles.translate)).selectAll("g.tile").data(tiles.toArray(), DATA_FUN);
        // Tiles leaving the view cancel the pending request stored under "_xhr" on enter, before
        // their group is removed.
        vectorTiles.exit().each(new CallbackFunction<SceneNode>() {
            @Override
            public void run(SceneNode node, Object data, int i, int ii) {
                Xhr xhr = (Xhr) node.getProperty("_xhr");
                xhr.abort();
            }
        }).remove();
        // Each entering tile's group is offset by its column and row times 256, and its JSON
        // request starts immediately.
        vectorTiles.enter().append("g").attr("class", TILE_CLASS).attr("transform", TRANSLATE_FUN).each(new CallbackFunction<SceneNode>() {
            @Override
            public void run(SceneNode node, Object data, int j, int jj) {
                final Selector current = Rave.select(node);
                final ArrayEx<Double> tileInfo = (ArrayEx<Double>)data;
                String url = outer.urlBuilderFn.generate(providerInfo, tileInfo);
                node.setProperty("_xhr", Rave.json.create(url, new Xhr.Callback<JSONArtifact>() {
                    public void callback(XhrResult error, JSONArtifact response) {
                    	// A failed request or an empty response draws nothing for that tile.
                    	if (error != null || response == null) {
                    		return;
                    	}
                    	// k is the world width at the tile's zoom; the translate puts the tile's
                    	// top-left corner at the local origin. Example: zoom 1, column 1, row 0
                    	// gives k 512, translate (0, 256) and scale 512/2π. tilePath is shared by
                    	// every tile of this call, so it is reset before each tile's paths are
                    	// drawn.
                    	double k = Math.pow(2, tileInfo.get(2)) * TILE_SIZE;
                    	((Projection) tilePath.projection())
                    		.translate(new ArrayEx<Double>(new Double[]{k / 2 - tileInfo.get(0) * TILE_SIZE, k / 2 - tileInfo.get(1) * TILE_SIZE}))
                    		.scale(k / 2 / Math.PI);                        
	                    JSONObject jsonResponse = (JSONObject)response;
	                    JSONArray features = (JSONArray)jsonResponse.get("features");
	                    // Features are sorted by ascending sort_key, so lower keys are appended
	                    // first.
	                    Collections.sort(features, SORTKEY_COMPARATOR);
	                    Selector featurePaths = current.selectAll("path")
	                    		.data(features.toArray());
	                        // Only entering paths are drawn; each takes its class from the
	                        // feature's kind.
	                        featurePaths.enter().append("path").attr("class", CLASS_NAME_EXTRACTOR).attr("d", (ValueFunction) tilePath);
                    }
                }));
            }
        });
    }
    
    /**
     * Builds the request URL for one tile from its provider and its [column, row, zoom] datum.
     */
    @FunctionClass("generate")
    public static interface URLGenerator {
        public String generate(TileProviderInfo providerInfo, ArrayEx<Double> tileInfo);
    }
    
    private static URLGenerator DEFAULT_URL_GEN = new URLGenerator() {
		@Override
		public String generate(final TileProviderInfo providerInfo,
				final ArrayEx<Double> tileInfo) {
			// Appends zoom, column and row separated by "/" directly after url, so url must end
			// with its own separator. The access_token query is added only when a token is set.
			return "http://"+providerInfo.url+tileInfo.get(2)+"/"+tileInfo.get(0)+"/"+tileInfo.get(1)+"."+providerInfo.extension+(providerInfo.access_token == null?"":"?access_token="+providerInfo.access_token);
		}
    };
 
    private String matrix2d(double scale, double[] translate) {
    	// Tile groups are laid out 256 units per tile, so k rescales them and the offset is origin
    	// times scale, rounded to whole pixels. Example: scale 256 and origin (1.375, 0.4765625)
    	// give matrix(1,0,0,1,352,122).
    	double k = scale / 256;
        double[] my2dArray = {k, 0, 0, k, Math.round(translate[0] * scale), Math.round(translate[1] * scale)};
        return "matrix("+ArraysUtil.toString(my2dArray)+")";
    }
    
    private static final ValueFunction<Object, String> TRANSLATE_FUN =  new ValueFunction<Object, String>() {
        public String getValue(Object dataObject, Object node, int index, int value) {
        	ArrayEx<Double> data = (ArrayEx<Double>) node;
        	// The second argument carries the tile datum; tile (2, 1) becomes
        	// translate(512.0,256.0).
        	return "translate(" + (data.get(0) * 256) + "," + (data.get(1) * 256) + ")";
        }
    };
    
    private static ValueFunction<Object, Object> DATA_FUN = new ValueFunction<Object, Object>() {
		@Override
		public Object getValue(Object object, Object data, int index, int arrayIndex) {
			// The datum itself serves as the join key.
			return data;
		}   	
    };
    
    private static final ValueFunction<Object, Object> X_VALUEFUNCTION =  new ValueFunction<Object, Object>() {
        public Object getValue(Object dataObject, Object node, int index, int value) {
        	ArrayEx<Double> data = (ArrayEx<Double>) node;
        	// Column index, in the tile units set up by the group's scale transform.
        	return data.get(0);
        }
    };
    
    private static final ValueFunction<Object, Object> Y_VALUEFUNCTION =  new ValueFunction<Object, Object>() {
        public Object getValue(Object dataObject, Object node, int index, int value) {
        	ArrayEx<Double> data = (ArrayEx<Double>) node;
        	// Row index, in the same tile units.
        	return data.get(1);
        }
    };
    
    private static final Comparator<JSONObject> SORTKEY_COMPARATOR =  new Comparator<JSONObject>() {
        @Override
		public int compare(JSONObject o1, JSONObject o2) {
			// Every feature needs an integer properties.sort_key; otherwise the cast throws while
			// sorting.
			int sort_key1 = (Integer)((JSONObject)o1.get(JSON_PROPERTIES_FEATURE)).get(JSON_SORT_KEY);
			int sort_key2 = (Integer)((JSONObject)o2.get(JSON_PROPERTIES_FEATURE)).get(JSON_SORT_KEY);
			return sort_key1 - sort_key2;
		}
    };
    
    private static final ValueFunction<Object, String> CLASS_NAME_EXTRACTOR =  new ValueFunction<Object, String>() {
        public String getValue(Object dataObject, Object node, int index, int value) { 
			JSONObject currentData = (JSONObject)node;
			// properties.kind becomes the path's class attribute.
			return (String)(((JSONObject)currentData.get(JSON_PROPERTIES_FEATURE)).get(JSON_KIND));
        }
    };

}
