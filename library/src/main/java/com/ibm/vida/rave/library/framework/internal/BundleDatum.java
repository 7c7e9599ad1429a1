package com.ibm.vida.rave.library.framework.internal;

import java.util.List;

/**
 * Internal interface giving access to the original data of a datum.
 */

public interface BundleDatum
{
	/**
	 * @return originalData
	 */
	public Object originalData();

	/**
	 * @return the original data as a list
	 */
	public List<Object> originalDataList();
}
