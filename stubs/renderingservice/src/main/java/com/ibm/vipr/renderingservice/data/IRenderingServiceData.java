/*
 * Stand-in (stubs/) for the rendering-service host API type IRenderingServiceData: the data the
 * host gives a renderer (IRenderingService.setData): one or more data sets.
 */
package com.ibm.vipr.renderingservice.data;

public interface IRenderingServiceData {

	/** @return the data set with the given id, or null */
	IRSDataSet getDataSet(String _id);

	/** @return the data set at the index, or null */
	IRSDataSet getDataSetAt(int _index);
}
