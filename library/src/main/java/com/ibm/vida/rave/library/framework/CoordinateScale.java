package com.ibm.vida.rave.library.framework;

import com.ibm.vida.rave.core.scales.AbstractScale;

/**
 * A scale placing data along one axis of a bundle: positions of the center, lower and upper
 * bound of a datum, and the band width.
 */
public interface CoordinateScale
{
	/**
	 * @return the underlying scale (the first level scale of clustered scales)
	 */
	@SuppressWarnings("rawtypes")
	public AbstractScale scale();

	public boolean isContinuous();

	public boolean isLinear();

	public boolean isLogarithmic();

	public boolean isTime();

	public boolean isOrdinal();

	public boolean isClustered();

	/**
	 * Clustered scales expect a list of cluster key and sub value. Positions may be null for data
	 * outside the domain.
	 */
	public Number center(Object data);

	public Number lower(Object data);

	public Number upper(Object data);

	/**
	 * Width of one band. Clustered scales multiply it by their current zoom factor.
	 */
	public double width();
}
