/*
 * Works out which 256-pixel map tiles cover a viewport of a given size for a given world scale and
 * translate. tile() returns the tiles as [column, row, zoom] entries, together with the scale and
 * origin that place them on screen. Fluent getter/setter pairs configure the layout before tile()
 * is called.
 */
package com.ibm.vida.rave.ext.geo.tile;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.util.MathUtil;
import com.ibm.vida.rave.ext.geo.RaveGeo;

@FunctionClass(RaveGeo.Tile_LAYOUT)
public class TileLayout {	
	
	private double[] sizeVal = {960.0, 500.0};
	private double scaleVal = 256.0;
	/**
	 * Set once from the default size, so later size() calls do not move it.
	 */
	private double[] translateVal = {sizeVal[0]/2, sizeVal[1]/2};
	private double zoomDeltaVal = 0.0;

    public static class TilesData extends ArrayEx<ArrayEx<Double>> {
        public double scale;
        public double[] translate;
    }

	public TilesData tile() {     
        final TilesData tiles = new TilesData();
        // z is log2(scale) minus 8, floored at 0: a scale of 256 gives 0 and 2^21 gives 13.
        // zoomDelta then shifts the rounded tile level z0, and k is the tile size in pixels at
        // that level.
        final double z = Math.max(Math.log(scaleVal) / MathUtil.LN2 - 8, 0);
        final double z0 = Math.round(z + zoomDeltaVal);
        double k = Math.pow(2, z - z0 + 8);
        final double[] origin = {(translateVal[0] - scaleVal / 2) / k, (translateVal[1] - scaleVal / 2) / k};
        // Example with scale 256 and the default translate (480, 250): k is 256, the origin is
        // (1.375, 0.4765625), columns range from 0 up to 3 and rows from 0 up to 2.
        final ArrayEx<Number> cols = Rave.range(Math.max(0, Math.floor(-origin[0])), Math.max(0, Math.ceil(sizeVal[0] / k - origin[0])));
        final ArrayEx<Number> rows = Rave.range(Math.max(0, Math.floor(-origin[1])), Math.max(0, Math.ceil(sizeVal[1] / k - origin[1])));
        // Rows are the outer loop and columns the inner one, so tiles are pushed row by row.
        rows.forEach(new ArrayEx.ArrayValueFunction<Number,Object>() {
        	public Object getValue(final Number y, int i1, final ArrayEx<Number> a1) {
		        cols.forEach(new ArrayEx.ArrayValueFunction<Number,Object>() {
		        	public Object getValue(final Number x, int i2, final ArrayEx<Number> a2) {
		        		tiles.push(new ArrayEx[] { new ArrayEx<Double>(new Double[] {x.doubleValue(), y.doubleValue(), z0}) });
		        		return null;
		        	}
		        });
        		return null;
        	}
        });
        tiles.translate = origin;
        tiles.scale = k;
        return tiles;
    }

	public double[] size(){
		return this.sizeVal;
	}
	public TileLayout size(double[] size){
		sizeVal = size;
		return this;
	}
	public double scale(){
		return this.scaleVal;
	}
	public TileLayout scale(double scale){
		scaleVal = scale;
		return this;
	}
	public double[] translate(){
		return this.translateVal;
	}
	public TileLayout translate(double[] translate){
		translateVal = translate;
		return this;
	}
	public double zoomDelta(){
		return this.zoomDeltaVal;
	}
	public TileLayout zoomDelta(double zoomDelta){
		zoomDeltaVal = zoomDelta;
		return this;
	}
}
