/*
 * Stand-in (stubs/) for the rendering-service host API type IRSDataItem: the data mapped to a
 * slot (a column or a hierarchy of columns), categorical or continuous.
 */
package com.ibm.vipr.renderingservice.data;

public interface IRSDataItem extends IRSDataNode {

	RSDataItemType getType();

	String getCaption(RSFormatKind _kind);

	String getSubCaption(RSFormatKind _kind);

	/** @return the captions of the columns of the data item, combined into one text */
	String combineCaptions(RSFormatKind _kind);

	/** @return this data item as a categorical one, or null */
	IRSCatDataItem asCat();

	/** @return this data item as a continuous one, or null */
	IRSContDataItem asCont();
}
