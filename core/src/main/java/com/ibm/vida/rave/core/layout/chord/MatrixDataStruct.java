package com.ibm.vida.rave.core.layout.chord;

/**
 * One matrix entry linking a source group to a target group. Both group info objects start
 * non-null but empty; value is boxed and may be null.
 */
public class MatrixDataStruct {
	/** The identifier for the source group */
	public Object sourceID;
	/** The attributes for how to display the source group */
	public GroupDataStruct sourceGroupInfo = new GroupDataStruct ();

	/** The ID for the target group */
	public Object targetID;
	/** The attributes for how to display the target group */
	public GroupDataStruct targetGroupInfo = new GroupDataStruct();

	/** The value at this index of [SourceGroupInfo][targetGroupInfo] */
	public Double value;
	/** The color for the chord to display for this value */
	public Object color;
	
	/** The original data attributed to it's position within the matrix */
	public Object originalData;


}
