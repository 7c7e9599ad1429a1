package com.ibm.vida.rave.core.layout.chord;

import com.ibm.vida.rave.core.svg.ArcData;

/** The data for a subindex of a group in a chord layout */
public class SubGroupData extends ArcData {
  /** The index of the subgroup data in the matrix */
  public int index;
  /** The subindex of the subgroup data in the matrix*/
  public int subindex;
  /** The original data provided by the matrix at this index and subindex */
  public Object datum;
  /** The radius of the subgroup */
  public double radius;
  /** The original value provided in the layout and untouched */
  public double value;
  
  /**
   * Radius is not set here and stays 0.0 until assigned elsewhere. Value is stored exactly as
   * passed, unscaled by the angle span.
   */
  public SubGroupData(int _index, int _subindex, double _startAngle, double _endAngle, double _value, Object _datum) {
    index = _index;
	subindex = _subindex;
    startAngle = _startAngle;
	endAngle = _endAngle;
    datum = _datum;
	value = _value;
  }
}
