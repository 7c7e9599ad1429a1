/*
 * Supplies the box plot's property API. Only the item axis tick label layout mode gets a custom
 * parser from the shared parser functions. Every other name gets null, and no property is reported
 * as deprecated.
 */
package com.ibm.vida.vizbundles.rave2bundleboxplot.renderer;

import com.ibm.vida.vizbundles.common.propertyapi.ParserFunctions;
import com.ibm.vipr.renderingservice.property.IDeprecatedProperty;
import com.ibm.vipr.renderingservice.property.IPropertyParser;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;

public class Rave2BundleBoxPlotPropertyApi implements IRSPropertyApi
{
  @Override
  public IPropertyParser<?> parser(final String _name)
  {
    switch (_name)
    {
      case "itemAxis.ticks.labels.layoutMode":
        return ParserFunctions.itemAxisLayoutModeParser();
      default:
        return null;
    }
  }

  @Override
  public IDeprecatedProperty<?> deprecated(final String _name)
  {
    return null;
  }
}
