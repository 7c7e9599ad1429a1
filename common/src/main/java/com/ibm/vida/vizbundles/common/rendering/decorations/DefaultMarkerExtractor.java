/*
 * Gathers every marker decoration of a data set into one array of MarkerData. Markers attached to
 * the data set itself come first, then the markers of each data point in point order. Each marker
 * is wrapped with its owner, so the two kinds stay distinguishable downstream.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.vizbundles.extensions.decorations.markers.AbstractMarker;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;

import java.util.ArrayList;
import java.util.List;

public class DefaultMarkerExtractor implements IExtractor<IRSDataSet, MarkerData[]> {

    @Override
    public MarkerData[] extract(IRSDataSet _dataSet, INotifyHandler _warningHandler) {
        List<MarkerData> toRender = new ArrayList<>();
        // A null data set yields an empty array instead of an exception.
        if (_dataSet == null) {
            return new MarkerData[0];
        }
        toRender.addAll(_extractMarkers(_dataSet));
        toRender.addAll(_extractDataPointMarkers(_dataSet));
        return toRender.toArray(new MarkerData[0]);
    }

    private List<MarkerData> _extractMarkers(IRSDataSet _dataSet) {
        List<MarkerData> toRender = new ArrayList<>();
        // The unchecked cast assumes the "markers" decoration holds AbstractMarker objects; an
        // empty list is passed as the lookup default.
        List<AbstractMarker> arrMarkers = (List<AbstractMarker>) _dataSet.getDecoration("markers", new ArrayList<AbstractMarker>());

        for (AbstractMarker marker : arrMarkers) {
            toRender.add(new MarkerData(marker, _dataSet));
        }
        return toRender;
    }

    private List<MarkerData> _extractDataPointMarkers(IRSDataSet _dataSet) {
        List<MarkerData> toRender = new ArrayList<>();
        List<IRSDataPoint> dataPoints = _dataSet.getDataPoints();
        // getDataPoints is dereferenced without a null check, so it must return a list, possibly
        // empty.
        if (dataPoints.isEmpty()) {
            return toRender;
        }
        for (IRSDataPoint point : dataPoints) {
            List<AbstractMarker> arrMarkers = (List<AbstractMarker>) point.getDecoration("markers", new ArrayList<AbstractMarker>());
            for (AbstractMarker marker : arrMarkers) {
                // The point-owned constructor leaves the MarkerData's data set null.
                toRender.add(new MarkerData(marker, point));
            }
        }

        return toRender;

    }
}
