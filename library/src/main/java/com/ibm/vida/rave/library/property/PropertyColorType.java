package com.ibm.vida.rave.library.property;

import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

/**
 * A CSS colour, as a string ("#rrggbb", "rgb(...)", a colour name...): validated as the font's CSS string.
 */
public class PropertyColorType extends PropertyFontType {

  /**
   * Differs from the font type only in its type name and id; validation and initialisation are
   * inherited.
   */
  protected PropertyColorType(
      final String propertyId, final String qualifiedId, final PropertyType<Object> parent,
      final MessagesRegistry messages) {
    super(propertyId, qualifiedId, parent, messages);
  }

  @Override
  public String type() {
    return "color";
  }

  @Override
  public int typeId() {
    return 15;
  }

  @Override
  public PropertyMeta<Object> copy(final PropertyMeta<Object> parent) {
    // Built as a PropertyColorType, so the copy keeps type "color" and id 15.
    final PropertyColorType pct = new PropertyColorType(simpleId(), id(),
        (PropertyType<Object>) parent, _messages);
    pTypeCopy(pct);
    return pct;
  }
}
