/*
 * Groups the chart data, properties and plot area views that a base line renderer needs into one
 * type, declaring nothing of its own.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.vizbundles.common.rendering.decorations.IChartData;
import com.ibm.vida.vizbundles.common.rendering.decorations.IPlotArea;
import com.ibm.vida.vizbundles.common.rendering.decorations.IPropertiesData;

public interface IBaseLineData extends IChartData, IPropertiesData, IPlotArea {

}
