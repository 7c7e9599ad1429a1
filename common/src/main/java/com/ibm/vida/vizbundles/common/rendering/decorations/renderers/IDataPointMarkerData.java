/*
 * Chart properties and data, plus the mapping DataPointMarkerRenderer uses from a data point to a
 * screen point.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IChartData;
import com.ibm.vida.vizbundles.common.rendering.decorations.IChartProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;

public interface IDataPointMarkerData extends IChartProperties, IChartData {

  /**
   * Called only once both scales are non-null.
   */
  IPoint getPointPosition(Scale xScale, Scale yScale, IRSDataPoint dataPoint)
      throws DecorationError;
}
