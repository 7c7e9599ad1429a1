package com.ibm.vida.vizbundles.extensions.decorations.lines;

/** How a base line's position value places it against its axis. */
public enum BaseLinePositionTypes {
	/** a value of the axis' (continuous) data domain */
	DATA_VALUE,
	/** a fraction (0..1) of the axis' pixel range */
	STATIC_PCT,
	/** an index into the axis' (categorical) domain: the line is drawn through that category's middle */
	TUPLE_IDX,
	/** a fraction (0..1) of the data range, as used by the radar chart */
	RELATIVE_PCT
}
