/*
 * Ties one marker decoration to its owner: either a whole data set or a single data point. Each
 * constructor stores the owner it is given and forces the other field to null. Consumers can
 * therefore tell the two kinds apart by checking which getter returns a non-null value.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.vizbundles.extensions.decorations.markers.AbstractMarker;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;

public class MarkerData {

    final private AbstractMarker decoration;
    final private IRSDataSet dataSet; // If marker is a free marker
    final private IRSDataPoint point; // If marker is a data point marker

    public IRSDataPoint getDataPoint() {
        return point;
    }

    public AbstractMarker getDecoration() {
        return decoration;
    }

    public IRSDataSet getDataSet() {
        return dataSet;
    }

    public MarkerData(AbstractMarker _decoration, IRSDataSet _dataSet) {
        decoration = _decoration;
        dataSet = _dataSet;
        point = null;
    }

    public MarkerData(AbstractMarker _decoration, IRSDataPoint _dataPoint) {
        decoration = _decoration;
        point = _dataPoint;
        dataSet = null;
    }

}
