package com.ibm.vida.rave.core.layout.chord;

import com.ibm.vida.rave.core.svg.ArcData;

/**
 * Data for chords in a chord layout
 */
public class ChordData extends ArcData {
  /** The source subgroup and data for the chord */
  public SubGroupData source;
  /** The target subgroup and data for the chord */
  public SubGroupData target;
  /** The original data of the matrix entry, taken from its MatrixDataStruct */
  public Object originalData;

}
