package com.ibm.vida.rave.core.nativeImpl.xhr;

/**
 * The outcome of a request: its status and what was loaded. It is handed to the callback as the
 * error when the request failed.
 */
public class XhrResult {
	/** the HTTP status (200 for a resource read successfully) */
	public int status;
	/**
	 * Fields that are not set keep Java defaults: null for the strings and binary, 0 for status.
	 */
	public String statusText;
	/** the error message, when the request failed */
	public String message;
	public String contentType;
	/** the text loaded, for a text resource */
	public String responseText;
	/** what was loaded for a binary resource: a BufferedImage for an image, else the bytes */
	public Object binary;
}
