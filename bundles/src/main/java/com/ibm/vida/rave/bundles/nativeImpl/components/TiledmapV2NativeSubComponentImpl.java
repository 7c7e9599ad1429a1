/*
 * Implements TiledmapV2NativeSubComponent with no fields and no behaviour: void methods do
 * nothing, and on, off and every query return null. No method returns this for chaining. Data
 * layers, bounds, zoom and locale passed in leave nothing to read back.
 */
package com.ibm.vida.rave.bundles.nativeImpl.components;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.TiledmapV2DataLayer;
import com.ibm.vida.rave.library.framework.TiledmapV2NativeSubComponent;

public class TiledmapV2NativeSubComponentImpl implements TiledmapV2NativeSubComponent {
    @Override
    public void draw(Selector g) {

    }

    @Override
    public void setup(Selector _containerSelector) {
    }

    @Override
    public void accessToken(String accessToken) {

    }

    @Override
    public void mapStyle(String styleLocation) {

    }
    /**
     * Ignores the layer list and both flags; a null list is accepted, since it is never read.
     */
    @Override
    public void setDataLayers(ArrayEx<TiledmapV2DataLayer> _dataLayers, boolean _updateData, boolean _combinedLayers) {

    }

    @Override
    public void loadLayers() {
    }

    @Override
    public void fire(String string) {

    }

    /**
     * Returns null, so a call chained after on or off throws NullPointerException.
     */
    @Override
    public TiledmapV2NativeSubComponent on(String string, TiledMapEventCallback callback) {
        return null;
    }

    @Override
    public TiledmapV2NativeSubComponent off(String string, TiledMapEventCallback callback) {
        return null;
    }

    @Override
    public void setMaxBounds(double[][] lnglatBounds) {
    }

    @Override
    public void setContainerRect(RectStruct _containerRect) {

    }

    @Override
    public void setMaxZoom(Integer maxZoom) {
    }

    @Override
    public void setMapLocale(String locale) {
    }

    @Override
    public void setMaxPointSize(double _padding) {
    }

    @Override
    public void setAutoZoom(boolean _autoZoom) {

    }

    @Override
    public void bindHandlers(Selector _context) {

    }

    @Override
    public void highlightAction(ArrayEx filterArray) {

    }

    @Override
    public void deselectAllAction() {

    }

    @Override
    public void selectAction(ArrayEx filterArray) {

    }

    @Override
    public void deselectAction(ArrayEx filterArray) {

    }

    @Override
    public void clearMapsCache() {

    }

    @Override
    public void updateMapLayout() {

    }

    /**
     * Both hit tests return null rather than an empty ArrayEx, whatever point or polygon is given.
     */
    @Override
    public ArrayEx getItemsAtPoint(Point coordinate) {
    	return null;
    }

    @Override
    public ArrayEx getItemsInRect(Point[] polygon) {
    	return null;
    }

    /**
     * Returns null even after setBoundingBox, since that setter keeps nothing.
     */
    @Override
    public Point[] getBoundingBox() {
        return null;
    }

    @Override
    public void setBoundingBox(Point[] _bbox) {
    }
}
