/*
 * Combines chart data, properties data and chart properties into one type, adding no members.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.vizbundles.common.rendering.decorations.IChartData;
import com.ibm.vida.vizbundles.common.rendering.decorations.IChartProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.IPropertiesData;

public interface ITrendLineData extends IChartData, IPropertiesData, IChartProperties {

}
