/*
 * Chooses a digit shaper from a formatter's digit-mapping list and numeric-shaping setting. A
 * setting starting with "nation" gives a national shaper for the first mapped digit set. A setting
 * starting with "context" gives a contextual shaper over every mapped set, starting from the
 * default context's set. An empty mapping, a null setting or any other value gives the
 * pass-through shaper.
 */
package com.ibm.vida.rave.core.internal.globalization;

import com.ibm.vida.rave.core.globalization.BidiStringFormatter;
import com.ibm.vida.rave.core.internal.collections.OMap;

import java.util.List;

public final class NumericShaperFactory {
  static final String EUROPEAN = "EUROPEAN";
  private static final String NATIONAL = "nation";
  private static final String CONTEXTUAL = "context";
  
  private static OMap<String, Integer> digitMap = initialize_digitMap();

  /**
   * Codes follow the order of the range table in ContextualNumericShaper, so DEVANAGARI 3 selects
   * its fourth range, 2304 to 2432.
   */
  private static OMap<String, Integer> initialize_digitMap() {
  
    OMap<String, Integer> digitMap = new OMap<String, Integer>();
    digitMap.put("ARABIC", 1);
    digitMap.put("BENGALI", 4);
    digitMap.put("DEVANAGARI", 3);
    digitMap.put("EASTERN_ARABIC", 2);
    digitMap.put("ETHIOPIC", 16);
    digitMap.put(EUROPEAN, 0);
    digitMap.put("GUJARATI", 6);
    digitMap.put("GURMUKHI", 5);
    digitMap.put("KANNADA", 10);
    digitMap.put("KHMER", 17);
    digitMap.put("LAO", 13);
    digitMap.put("MALAYALAM", 11);
    digitMap.put("MONGOLIAN", 18);
    digitMap.put("MYANMAR", 15);
    digitMap.put("ORIYA", 7);
    digitMap.put("TAMIL", 8);
    digitMap.put("TELUGU", 9);
    digitMap.put("THAI", 12);
    digitMap.put("TIBETAN", 14);
    return digitMap;
  }
  
  public static AbstractNumericShaper create(BidiStringFormatter formatter) {
    List<String> digits = formatter.digitMapping();
    String shaping = formatter.numericShaping();
    
    if (digits.size() > 0 && shaping != null) {
      shaping = shaping.toLowerCase();
      // indexOf equal to 0 is a prefix test on the lower-cased setting, so "National" and
      // "nationalDigits" both match.
      if (shaping.indexOf(NATIONAL) == 0) {
        return new NationalNumericShaper(getDigitCode(digits.get(0)));
      }
      if (shaping.indexOf(CONTEXTUAL) == 0) {
        return new ContextualNumericShaper(getDigitCodes(formatter.digitMapping()), getDigitCode(formatter.defaultContext()));
      }
    }
    
    return new DefaultNumericShaper();
  }
  
  private static int getDigitCode(String nationalDigits) {
    // Names are upper-cased before lookup, so "thai" yields 12, and an unknown name falls back to
    // the EUROPEAN code 0.
    Integer digit = digitMap.get(nationalDigits.toUpperCase());
    if (digit == null) {
      return digitMap.get(EUROPEAN);
    }
  
    return digit;
  }

  private static int[] getDigitCodes(List<String> list) {
    int[] digits = new int[list.size()];
    int i = 0;
    for (String digitStr : list) {
      digits[i++] = getDigitCode(digitStr);
    }
    return digits;
  }
}
