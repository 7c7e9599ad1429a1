package com.ibm.vida.rave.core.internal.globalization;

/**
 * A default numeric shaper that passes any string it receives back.
 *
 * This is used when no other numeric shaper applies.
 */
public class DefaultNumericShaper extends AbstractNumericShaper {

  /**
   * Passes a string back.
   *
   * @param string the string for which the locale numbers needs to be retrieved.
   * @return the passed in string.
   */
  @Override
  public String shape(String string) {
    // Returns the same reference unchanged, so a null input yields null.
    return string;
  }
};
