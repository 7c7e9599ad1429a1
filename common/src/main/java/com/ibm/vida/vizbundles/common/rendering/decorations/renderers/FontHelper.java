/*
 * Resolves CSS font family, size, weight and style strings with a fixed precedence: the item's own
 * Font first, then a bundle-level Font, then a caller default. Each two-argument overload passes
 * null as the bundle Font, so only the item font and the default count.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.util.NumberUtil;

public class FontHelper {

  private FontHelper() {
    // nop
  }

  public static String getFamily(Font _font, String _defaultValue) {
    return getFamily(_font, null, _defaultValue);
  }

  /**
   * An empty familyCss counts as unset, so the lookup falls back to the next source; e.g. a null
   * _font with bundle family "serif" returns "serif".
   */
  public static String getFamily(Font _font, Font _bundleFont, String _defaultValue) {
    String defaultValue =
        (_bundleFont == null || _bundleFont.familyCss().isEmpty()) ? _defaultValue
            : _bundleFont.familyCss();
    return (_font == null || _font.familyCss().isEmpty()) ? defaultValue : _font.familyCss();
  }

  public static String getSize(Font _font, String _defaultValue) {
    return getSize(_font, null, _defaultValue);
  }

  public static String getSize(Font _font, Font _bundleFont, String _defaultValue) {
    // A size is used only when it is non-null and its value is above zero; a zero or negative size
    // falls through to the next source.
    if (_font != null && _font.size != null && _font.size.value > 0) {
      return NumberUtil.toString(_font.sizePx(10)) + "px";
    } else if (_bundleFont != null && _bundleFont.size != null && _bundleFont.size.value > 0) {
      return NumberUtil.toString(_bundleFont.sizePx(10)) + "px";
    } else {
      return _defaultValue;
    }
  }

  public static String getWeight(Font _font, String _defaultValue) {
    return getWeight(_font, null, _defaultValue);
  }

  public static String getWeight(Font _font, Font _bundleFont, String _defaultValue) {
    String defaultValue =
        (_bundleFont == null || _bundleFont.weightCss().isEmpty()) ? _defaultValue
            : _bundleFont.weightCss();
    return (_font == null || _font.weightCss().isEmpty()) ? defaultValue : _font.weightCss();
  }

  public static String getStyle(Font _font, String _defaultValue) {
    return getStyle(_font, null, _defaultValue);
  }

  public static String getStyle(Font _font, Font _bundleFont, String _defaultValue) {
    String defaultValue =
        (_bundleFont == null || _bundleFont.styleCss().isEmpty()) ? _defaultValue
            : _bundleFont.styleCss();
    return (_font == null || _font.styleCss().isEmpty()) ? defaultValue : _font.styleCss();
  }
}
