/*
 * Implements TiledmapNativeSubComponent with no fields, and every method ignores its arguments.
 * Configuration methods that return a component give back this, so chains such as
 * valueAccessor(a).featureIdAccessor(b) keep working. The event and query methods return null.
 * Nothing set through this class can be read back.
 */
package com.ibm.vida.rave.bundles.nativeImpl.components;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geo.BasicProjection;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.TiledmapNativeSubComponent;
import com.ibm.vida.rave.library.palette.Palette;

public class TiledmapNativeSubComponentImpl implements TiledmapNativeSubComponent {
    /**
     * Neither draw nor setup touches the selector it receives.
     */
    @Override
    public void draw(Selector g) {

    }

    @Override
    public void setup(Selector g) {

    }

    @Override
    public void accessToken(String accessToken) {

    }

    @Override
    public void mapStyle(String styleLocation) {

    }

    @Override
    public void setMapData(Object data) {

    }

    /**
     * Returns this without storing the accessor, so the accessor has no effect on any later draw.
     */
    @Override
    public TiledmapNativeSubComponentImpl valueAccessor(Object accessor) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponentImpl featureIdAccessor(Object accessor) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponentImpl featureIdRefinementAccessor(Object _featureIdRefinementAccessor) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponentImpl pointIdAccessor(Object _pointIdAccessor) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponentImpl pointIdRefinementAccessor(Object _pointIdRefinementAccessor) {
        return this;
    }

    @Override
    public void loadLayers() {

    }

    @Override
    public void fire(String string) {

    }

    @Override
    public void setGeoJson(JSONObject json) {

    }

    @Override
    public void setFeatureMeta(JSONObject json) {

    }

    /**
     * Both minimumValue and maximumValue drop their value and return this for chaining.
     */
    @Override
    public TiledmapNativeSubComponentImpl minimumValue(double minimumValue) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponentImpl maximumValue(double minimumValue) {
        return this;
    }

    /**
     * Returns null rather than this, so a chained call after on or off throws
     * NullPointerException. No callback is registered, and fire does nothing.
     */
    @Override
    public TiledmapNativeSubComponent on(String eventName, TiledMapEventCallback callback) {
        return null;
    }

    @Override
    public TiledmapNativeSubComponent off(String eventName, TiledMapEventCallback callback) {
        return null;
    }

    /**
     * getProjection, getCenter and getBounds all return null, so callers must handle null rather
     * than an empty list or projection.
     */
    @Override
    public BasicProjection getProjection() {
        return null;
    }

    @Override
    public ArrayEx<Double> getCenter() {
        return null;
    }

    @Override
    public ArrayEx<Double> getBounds() {
        return null;
    }

    /**
     * Drops the bounds, so getBounds still returns null after this call.
     */
    @Override
    public void setMaxBounds(double[][] lnglatBounds) {

    }

    /**
     * The palette and transparency setters return this, typed as the interface, without storing
     * anything.
     */
    @Override
    public TiledmapNativeSubComponent setPaletteDef(JSONObject _palette) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponent setPalette(Palette _palette) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponent setNullColor(String _color) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponent setPointTransparency(Number _transparency) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponent setRegionTransparency(Number _transparency) {
        return this;
    }

    @Override
    public void setContainerRect(RectStruct _containerRect) {

    }

    @Override
    public void bindHandlers(Selector _context) {

    }

    /**
     * The selection and highlight actions never read the filter array, so any array, null
     * included, leaves everything unchanged.
     */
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

    /**
     * Point colour and size accessors, palettes and scales are accepted and dropped, and each call
     * returns this.
     */
    @Override
    public TiledmapNativeSubComponentImpl pointColorAccessor(Object _pointColorAccessor) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponentImpl pointSizeAccessor(Object _pointSizeAccessor) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponent setPointPalette(Palette _pointPalette) {
        return this;
    }

    @Override
    public TiledmapNativeSubComponent setPointSizeScale(LinearScale _pointSizeScale) {
        return this;
    }

    /**
     * updateMapLayout and setDefaultPointSize do nothing.
     */
    @Override
    public void updateMapLayout() {

    }

    @Override
    public void setDefaultPointSize(double value) {

    }
}
