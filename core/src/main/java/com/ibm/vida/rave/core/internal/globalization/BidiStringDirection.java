package com.ibm.vida.rave.core.internal.globalization;

/**
 * Defines enumerated string direction values and conversion
 * This class is final because all methods are defined statically, hence:
 * <p>
 * <pre><code>
 * int orientation = BidiStringDirection .parse( direction );
 * </code></pre>
 */
public final class BidiStringDirection {
  public static final int LTR        = 0;
  public static final int RTL        = 1;
  public static final int AUTO       = 3;
  public static final int NONE       = 4;
  /**
   * parse never returns UNKNOWN; null or unrecognized input yields NONE instead.
   */
  public static final int UNKNOWN    = -1;

  private static final String LTR_STRING  = "ltr";  //$NON-NLS-1$
  private static final String RTL_STRING  = "rtl";  //$NON-NLS-1$
  private static final String AUTO_STRING = "auto"; //$NON-NLS-1$
  
  private BidiStringDirection() {}
  
  /**
   * Converts a text direction string to an enumerated value.
   *
   * Any other value is converted to none, which is different that UNKNOWN.
   *
   * @param textDirection the value to convert
   * @return the enumerated value.
   */
  static public int parse( String textDirection ) {
    String dir = textDirection;
    // A null input stays null and fails every equals check below, so it returns NONE.
    if ( dir != null ) {
      // Matching is case-insensitive, so "RTL" and "Rtl" both give RTL.
      dir = textDirection.toLowerCase();
    }
    
    if ( LTR_STRING.equals( dir ) ) {
      return LTR;
    } 
    
    if ( RTL_STRING.equals( dir ) ) {
      return RTL;
    } 
    
    if ( AUTO_STRING.equals( dir ) ) {
      return AUTO;
    } 
    
    return NONE;
  }
  
  /**
   * Converts the enumerated value to a string representation.
   * 
   * The input value is converted to "ltr" if it doesn't match any 
   * string representation of direction.
   *
   * @param direction the enumerated value to convert
   * @return the String representation
   */
  static public String toString( int direction ) {
    switch( direction ) {
      case LTR:
        return LTR_STRING;
      case RTL:
        return RTL_STRING;
      case AUTO:
        return AUTO_STRING;
      // NONE, UNKNOWN and any other value render as "ltr", so parse(toString(NONE)) yields LTR
      // rather than NONE.
      default:
        return LTR_STRING;
    }
  }
  
}
