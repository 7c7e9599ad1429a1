package com.ibm.vida.rave.core.layout.chord;

import com.ibm.vida.rave.core.svg.ArcData;

/**
 * Data that represent an arc segemnt in a chord
 */
public class GroupData extends ArcData {

  /** The index of this arc in the [matrix](chorddata::matrix) order */
  public double index;
  /** The value given at this index of the matrix as calculated by ChordData::valueAccessor() */
  public double value;
  /** The original data used for this group's entry */
  public Object datum;
  
  /**
   * Copies each argument straight into its field; no range or ordering check is made on the angles
   * or index.
   */
  public GroupData(double _index, double _startAngle, double _endAngle, double _value, Object _datum) {
    index = _index;
    startAngle = _startAngle;
    endAngle = _endAngle;
    value = _value;
    datum = _datum;
  }
}
