/*
 * Reuses the JSON object property type's validation and default handling as they are, and changes
 * only the type name and numeric id it reports.
 */
package com.ibm.vida.rave.library.property;

import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class PropertyGeoJsonType extends PropertyJSONObjectType {
  protected PropertyGeoJsonType(String propertyId, String qualifiedId, PropertyType parent,
      final MessagesRegistry messages) {
    super(propertyId, qualifiedId, parent, messages);
  }

  @Override
  public String type() {
    return "geojson";
  }

  @Override
  public int typeId() {
    return 23;
  }
}
