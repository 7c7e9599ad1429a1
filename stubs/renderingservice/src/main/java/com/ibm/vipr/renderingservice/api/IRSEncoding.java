/*
 * Stand-in (stubs/) for the rendering-service host API type IRSEncoding: how a renderer encodes
 * data on a channel (colour, size, annotations), which a legend shows. IRSCatEncoding and
 * IRSContEncoding are its two kinds.
 */
package com.ibm.vipr.renderingservice.api;

public interface IRSEncoding {

	enum EncodingType {
		Cat,
		Cont
	}

	EncodingType getType();

	/** @return the channel the data is encoded on, e.g. "color", "size" or "annotations" */
	String getChannel();

	/** @return the title of the encoding (its legend title) */
	String getCaption();
}
