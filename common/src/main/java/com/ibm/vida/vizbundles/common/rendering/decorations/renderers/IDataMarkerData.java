/*
 * Chart properties and data, plus the mapping DataMarkerRenderer uses from a marker's index array
 * to a point.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IChartData;
import com.ibm.vida.vizbundles.common.rendering.decorations.IChartProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.InvalidInputError;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.extensions.common.IPoint;

public interface IDataMarkerData extends IChartProperties, IChartData {

  /**
   * Called only with a non-empty array and both scales non-null; the result becomes the translate.
   */
  IPoint getDataPosition(Scale xScale, Scale yScale, int[] position)
      throws InvalidInputError, DecorationError;
}
