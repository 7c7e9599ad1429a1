package com.ibm.vida.rave.core.internal.globalization;

/**
 * An object that shapes an input string of digits so that it can rendered as needed for the language/locale.
 * European digits are replaced by the digits of a single national digit set.
 */
public class NationalNumericShaper extends AbstractNumericShaper {
  /**
   * The code for the unicode numeric shaping for a certain numeric set
   * "US" (unicode code range 0 to 768) / EUROPEAN
   * "ARABIC" (unicode code range 1536 to 1792)
   * "EASTERN_ARABIC" (unicode code range 1536 to 1792)
   * "DEVANAGARI" (unicode code range 2304 to 2432)
   * "BENGALI" (unicode code range 2432 to 2560)
   * "GURMUKHI" (unicode code range 2560 to 2688)
   * "GUJARATI" (unicode code range 2688 to 2816)
   * "ORIYA" (unicode code range 2816 to 2944)
   * "TAMIL" (unicode code range 2944 to 3072)
   * "TELUGU" (unicode code range 3072 to 3200)
   * "KANNADA" (unicode code range 3200 to 3328)
   * "MALAYALAM" (unicode code range 3328 to 3456)
   * "THAI" (unicode code range 3584 to 3712)
   * "LAO" (unicode code range 3712 to 3840)
   * "TIBETAN" (unicode code range 3840 to 4096)
   * "MYANMAR" (unicode code range 4096 to 4256)
   * "ETHIOPIC" (unicode code range 4608 to 5024)
   * "KHMER" (unicode code range 6016 to 6144)
   * "MONGOLIAN" (unicode code range 6144 to 6320)
   * "EXTENDED_ARABIC" (unicode code range  1872 to 1920)
   */

  /**
   * National number set
   */
  private final int nationalDigitCode;

  /**
   * Construct a shaper for the given national digit set.
   *
   * @param nationDigitCode number to shape for
   */
  NationalNumericShaper(int nationDigitCode) {
    // The code is not checked against the offsets table here; shape() returns the input unchanged
    // when the code falls past the end of that table.
    this.nationalDigitCode = nationDigitCode;
  }

  /**
   * Transforms numeric string of a basic set into a national numeric string
   * based on the digitCode passed in when creating this NationalNumericShaper.
   *
   * @param string the string for which the locale numbers needs to be retrieved.
   * @return the updated String with locale numbers replacing EU ones
   */
  @Override
  public String shape(String string) {
    int digitCode = this.nationalDigitCode;

    // A null input gives null rather than an exception.
    if (string == null) {
      return null;
    }

    // A code past the end of ContextualNumericShaper.offsets has no offset, so the string is
    // returned unchanged.
    if (digitCode > ContextualNumericShaper.offsets.length - 1) {
      return string;
    }

    // This offset is added to each ASCII digit. With an offset of 10, '3' (code 51) would become
    // code 61.
    int offset = ContextualNumericShaper.offsets[digitCode];

    StringBuilder s = new StringBuilder();

    for (int i = 0; i < string.length(); i++) {
      // get the next character from the string.
      int c = string.charAt(i);

      // Only the ASCII digits '0' to '9' are shifted. Every other character, including digits
      // already in another set, is copied as it is.
      if (c >= '0' && c <= '9') {
        // The sum is cast to char, so each digit stays a single UTF-16 unit.
        s.append(Character.toString((char) (c + offset)));
      }
      else {
        s.append(Character.toString((char) c));
      }
    }
    return s.toString();
  }

}
