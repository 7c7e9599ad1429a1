package com.ibm.vida.rave.core.internal.globalization;

/**
 * This interface holds some constants used in Bidirectional scripts.
 * 
 */
public interface BidiConstants {
  /**
   * Left to Right Mark character.
   */
  public static final char LEFT_TO_RIGHT_MARK = '\u200E';
  
  /**
   * Explicit Directional Embedding Char - LTR.
   */
  public static final char LEFT_TO_RIGHT_EMBEDDING = '\u202a';
  
  /**
   * Explicit Directional Embedding Char - RTL.
   */
  public static final char RIGHT_TO_LEFT_EMBEDDING = '\u202b';
  
  /**
   * Directional Popping Character
   */
  public static final char POP_DIRECTIONAL_FORMATTING = '\u202c';
  
}
