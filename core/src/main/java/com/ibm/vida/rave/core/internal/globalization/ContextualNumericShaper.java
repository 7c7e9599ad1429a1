package com.ibm.vida.rave.core.internal.globalization;

/**
 * An object that shapes an input string of digits so that it can rendered as needed for the language/locale.
 * European digits are replaced by the digit set chosen from the context of the preceding characters.
 */
public class ContextualNumericShaper extends AbstractNumericShaper {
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
  private static final int EUROPEAN = 0;
  /**
   * These codes index offsets and ranges. EXTENDED_ARABIC indexes only ranges; offsets has no
   * entry 19, so getRange maps it to ARABIC.
   */
  private static final int ARABIC = 1;
  private static final int EASTERN_ARABIC = 2;
  private static final int EXTENDED_ARABIC = 19;

  /**
   * Contextual number sets
   */
  private final int[] contextualDigitCodes;

  /**
   * Number set used for digits that appear before any contextual character
   */
  private final int startingContextCode;

  /**
   * Constants for searching what ranges support contextually changing
   */
  private static final CodePointRange[] contextualCharRanges = new CodePointRange[] {
      new CodePointRange(65, 91), new CodePointRange(97, 123), new CodePointRange(170, 171),
      new CodePointRange(181, 182), new CodePointRange(186, 187),
      new CodePointRange(192, 215), new CodePointRange(216, 247),
      new CodePointRange(248, 697), new CodePointRange(699, 706),
      new CodePointRange(720, 722), new CodePointRange(736, 741),
      new CodePointRange(750, 751), new CodePointRange(1544, 1545),
      new CodePointRange(1547, 1548), new CodePointRange(1549, 1550),
      new CodePointRange(1563, 1611), new CodePointRange(1645, 1648),
      new CodePointRange(1649, 1750), new CodePointRange(1765, 1767),
      new CodePointRange(1774, 1776), new CodePointRange(1786, 1793),
      new CodePointRange(1872, 1921), new CodePointRange(2307, 2362),
      new CodePointRange(2363, 2364), new CodePointRange(2365, 2369),
      new CodePointRange(2377, 2381), new CodePointRange(2382, 2385),
      new CodePointRange(2392, 2402), new CodePointRange(2404, 2433),
      new CodePointRange(2434, 2492), new CodePointRange(2493, 2497),
      new CodePointRange(2503, 2509), new CodePointRange(2510, 2530),
      new CodePointRange(2534, 2546), new CodePointRange(2548, 2555),
      new CodePointRange(2563, 2620), new CodePointRange(2622, 2625),
      new CodePointRange(2649, 2672), new CodePointRange(2674, 2677),
      new CodePointRange(2691, 2748), new CodePointRange(2749, 2753),
      new CodePointRange(2761, 2765), new CodePointRange(2768, 2786),
      new CodePointRange(2790, 2801), new CodePointRange(2818, 2876),
      new CodePointRange(2877, 2879), new CodePointRange(2880, 2881),
      new CodePointRange(2887, 2893), new CodePointRange(2903, 2914),
      new CodePointRange(2918, 2946), new CodePointRange(2947, 3008),
      new CodePointRange(3009, 3021), new CodePointRange(3024, 3059),
      new CodePointRange(3073, 3134), new CodePointRange(3137, 3142),
      new CodePointRange(3160, 3170), new CodePointRange(3174, 3192),
      new CodePointRange(3199, 3260), new CodePointRange(3261, 3276),
      new CodePointRange(3285, 3298), new CodePointRange(3302, 3393),
      new CodePointRange(3398, 3405), new CodePointRange(3406, 3426),
      new CodePointRange(3430, 3457), new CodePointRange(3584, 3633),
      new CodePointRange(3634, 3636), new CodePointRange(3648, 3655),
      new CodePointRange(3663, 3761), new CodePointRange(3762, 3764),
      new CodePointRange(3773, 3784), new CodePointRange(3792, 3864),
      new CodePointRange(3866, 3893), new CodePointRange(3894, 3895),
      new CodePointRange(3896, 3897), new CodePointRange(3902, 3953),
      new CodePointRange(3967, 3968), new CodePointRange(3973, 3974),
      new CodePointRange(3976, 3981), new CodePointRange(4030, 4038),
      new CodePointRange(4039, 4141), new CodePointRange(4145, 4146),
      new CodePointRange(4152, 4153), new CodePointRange(4155, 4157),
      new CodePointRange(4159, 4184), new CodePointRange(4186, 4190),
      new CodePointRange(4193, 4209), new CodePointRange(4213, 4225),
      new CodePointRange(4608, 4957), new CodePointRange(4960, 4993),
      new CodePointRange(6016, 6071), new CodePointRange(6078, 6086),
      new CodePointRange(6087, 6089), new CodePointRange(6100, 6107),
      new CodePointRange(6108, 6109), new CodePointRange(6112, 6128),
      new CodePointRange(6160, 6313), new CodePointRange(6314, 6401), };

  /**
   * This is indexed by digit code. Entry 19 breaks the ascending order that search needs, and
   * entries 1 and 2 coincide.
   */
  private static CodePointRange[] ranges = new CodePointRange[] {
      new CodePointRange(0, 768), new CodePointRange(1536, 1792),
      new CodePointRange(1536, 1792), new CodePointRange(2304, 2432),
      new CodePointRange(2432, 2560), new CodePointRange(2560, 2688),
      new CodePointRange(2688, 2816), new CodePointRange(2816, 2944),
      new CodePointRange(2944, 3072), new CodePointRange(3072, 3200),
      new CodePointRange(3200, 3328), new CodePointRange(3328, 3456),
      new CodePointRange(3584, 3712), new CodePointRange(3712, 3840),
      new CodePointRange(3840, 4096), new CodePointRange(4096, 4256),
      new CodePointRange(4608, 5024), new CodePointRange(6016, 6144),
      new CodePointRange(6144, 6320), new CodePointRange(1872, 1920), };

  /**
   * Construct a shaper from the given digit codes and starting context.
   *
   * @param contextualDigitCodes
   *            map of digit codes to digits in a string
   * @param startingContextCode
   *            the default context code for digits that stand on their own
   */
  protected ContextualNumericShaper(int[] contextualDigitCodes,
      int startingContextCode) {

    // The array is kept, not copied, so later changes by the caller alter shaping.
    this.contextualDigitCodes = contextualDigitCodes;
    this.startingContextCode = startingContextCode;
  }

  /**
   * Checks to see if the character is contextual
   *
   * @param charValue
   *            the character to check
   * @return true if the character is contextual
   */
  private static boolean hasContext(int charValue) {
    // search needs contextualCharRanges sorted and non-overlapping.
    int searchIndex = search(ContextualNumericShaper.contextualCharRanges,
        charValue);
    return searchIndex != -1;
  }

  /**
   * Gets the range contains charValue
   *
   * @param charValue
   *            The character to search for
   * @return Returns the index of the range where the character is found, or 0
   *         if not found
   */
  private static int getRange(int charValue) {
    // Entry 19 is tested before the search because the search cannot reach it. For 1872, the
    // search ends at −1.
    if ((charValue >= ContextualNumericShaper.ranges[ContextualNumericShaper.EXTENDED_ARABIC].start)
        && (charValue < ContextualNumericShaper.ranges[ContextualNumericShaper.EXTENDED_ARABIC].end)) {
      return ContextualNumericShaper.ARABIC;
    }

    int index = search(ContextualNumericShaper.ranges, charValue);

    // Any character outside all ranges counts as the European range.
    if (index == -1) {
      return ContextualNumericShaper.EUROPEAN;
    }

    if (index == ContextualNumericShaper.EXTENDED_ARABIC) {
      return ContextualNumericShaper.ARABIC;
    }

    return index;
  }

  /**
   * Transforms numeric string of a basic set into a contextual numeric string
   * based on the digitCodes passed in when creating this ContextualNumericShaper.
   *
   * @param string the string for which the locale numbers needs to be retrieved.
   * @return string the locale digits.
   */
  @Override
  public String shape(String string) {
    if (string == null) {
      return null;
    }

    int[] digitCodes = ContextualNumericShaper.this.contextualDigitCodes;

    int contexts = 0x0000;
    // Bit n is set for each allowed code n; codes {1, 3} give 0b1010. Shift counts wrap at 32, so
    // codes must stay within 0–31.
    for (int i = 0; i < digitCodes.length; i++) {
      contexts |= 0x1 << digitCodes[i];
    }

    StringBuilder s = new StringBuilder();

    // beginning context
    int offset = 0;
    int range = 0x0;

    // An unallowed starting code leaves the leading digits European.
    if ((0x1 << ContextualNumericShaper.this.startingContextCode & contexts) != 0x0) {
      offset = ContextualNumericShaper.offsets[ContextualNumericShaper.this.startingContextCode];
      range = ContextualNumericShaper.this.startingContextCode;
    }

    for (int i = 0; i < string.length(); i++) {
      // get the next character from the string.
      int c = Character.codePointAt(string, i);

      if (c >= '0' && c <= '9') {
        // An offset plus '0'–'9' stays below 0x10000, so the char cast does not truncate. Example:
        // ARABIC turns '5' into U+0665.
        s.append(Character.toString((char) (c + offset)));
      }
      else {
        s.appendCodePoint(c);
        // This skips the low surrogate of a supplementary character.
        i += Character.charCount(c) - 1;

        // Get the current range value
        int newRange = getRange(c);

        // Characters of the current range, and non-contextual ones such as spaces and punctuation,
        // keep the context.
        if ((newRange == range) || (!hasContext(c))) {
          continue;
        }
        else if ((0x1 << newRange & contexts) != 0) {
          range = newRange;

          // special case
          if ((range == ContextualNumericShaper.ARABIC)
              && ((contexts & 0x1 << ContextualNumericShaper.EASTERN_ARABIC) != 0)) {
            range = ContextualNumericShaper.EASTERN_ARABIC;
          }

          offset = ContextualNumericShaper.offsets[range];
        }
        else if ((0x1 << newRange & contexts) == 0) {
          // special case where digit code's range is not available
          if (newRange == ContextualNumericShaper.EASTERN_ARABIC) {
            // only time where this occurs
            if ((contexts & 0x1 << ContextualNumericShaper.ARABIC) != 0) {
              range = ContextualNumericShaper.ARABIC;
              offset = ContextualNumericShaper.offsets[range];
            }
          }
          else if (newRange == ContextualNumericShaper.ARABIC) {
            // only time where this occurs
            if ((contexts & 0x1 << ContextualNumericShaper.EASTERN_ARABIC) != 0) {
              range = ContextualNumericShaper.EASTERN_ARABIC;
              offset = ContextualNumericShaper.offsets[range];
            }
          }
          else {
            range = 0;
            offset = 0;
          }
        }
      }
    }
    return s.toString();
  }

  /**
   * Does a binary search for the desired pRanges element
   *
   * @param pRanges
   *            the set to search through
   * @param charValue
   *            the character to search for
   * @return Returns the index of the range where the character is found, or
   *         -1 if not found
   */
  private static int search(CodePointRange[] pRanges, int charValue) {
    int start = 0;
    int end = pRanges.length - 1;

    while (start <= end) {
      // For non-negative indices this equals (start + end) / 2.
      int mid = (int) Math.floor((float) (start + end) / 2.0f);
      if ((pRanges[mid].start <= charValue) && (pRanges[mid].end > charValue)) {
        return mid;
      }
      else if (pRanges[mid].start > charValue) {
        end = mid - 1;
      }
      else if (pRanges[mid].end <= charValue) {
        start = mid + 1;
      }
    }
    return -1;
  }

  /**
   * Structure to store a range of code point values.
   */
  private static class CodePointRange {
    /**
     * the inclusive start of the code point range.
     */
    public final int start;
    /**
     * the exclusive end of the code point range.
     */
    public final int end;

    /**
     * Constructs the CodePointRange based upon given start/end bounds.
     *
     * @param s
     *          is the inclusive start of the range.
     * @param e
     *          is the exclusive end of the range.
     */
    public CodePointRange(int s, int e) {
      this.start = s;
      this.end = e;
    }
  }
}
