/*
 * Chart data and properties for radar base lines, plus two methods that turn x and y scales and a
 * radius into lists of points, one named relative and one absolute.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.vizbundles.common.rendering.decorations.IChartData;
import com.ibm.vida.vizbundles.common.rendering.decorations.IPropertiesData;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.extensions.common.IPoint;

import java.util.List;

public interface IBaseLineRadarData extends IChartData, IPropertiesData {

  List<IPoint> getRelativeCoordinates(Scale xScale, Scale yScale, double radius);

  List<IPoint> getAbsoluteCoordinates(Scale xScale, Scale yScale, double radius);
}
