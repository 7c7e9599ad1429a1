/*
 * Stand-in (stubs/) for the rendering-service host API type IRSCatEncoding: a categorical
 * encoding, a list of entries.
 */
package com.ibm.vipr.renderingservice.api;

import java.util.List;

public interface IRSCatEncoding extends IRSEncoding {

	List<IRSCatEncodingEntry> getEntries();
}
