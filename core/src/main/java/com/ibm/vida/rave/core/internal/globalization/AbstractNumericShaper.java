package com.ibm.vida.rave.core.internal.globalization;

/**
 * Base of the numeric shapers: objects that replace the European digits 0-9 of a string by the
 * digits of another script.
 */
public abstract class AbstractNumericShaper {

  /**
   * For each digit set code (EUROPEAN 0, ARABIC 1, EASTERN_ARABIC 2, DEVANAGARI 3, BENGALI 4,
   * GURMUKHI 5, GUJARATI 6, ORIYA 7, TAMIL 8, TELUGU 9, KANNADA 10, MALAYALAM 11, THAI 12, LAO 13,
   * TIBETAN 14, MYANMAR 15, ETHIOPIC 16, KHMER 17, MONGOLIAN 18), the offset to add to a European
   * digit character to get the digit of that set. Ethiopic has no zero: its digits start at one.
   */
  static final int[] offsets = new int[] {
      0, 0x0660 - '0', 0x06F0 - '0', 0x0966 - '0', 0x09E6 - '0', 0x0A66 - '0', 0x0AE6 - '0',
      0x0B66 - '0', 0x0BE6 - '0', 0x0C66 - '0', 0x0CE6 - '0', 0x0D66 - '0', 0x0E50 - '0',
      0x0ED0 - '0', 0x0F20 - '0', 0x1040 - '0', 0x1368 - '0', 0x17E0 - '0', 0x1810 - '0' };

  /**
   * Replaces the European digits of the string as this shaper's digit set requires.
   *
   * @param string the string to shape
   * @return the shaped string, or null for null
   */
  public abstract String shape(String string);
}
