/*
 * One tile source: host path, layer type, file extension and optional token.
 */
package com.ibm.vida.rave.ext.geo.tile;

import com.ibm.rave.codegenerator.annotations.JsonObject;

@JsonObject
public class TileProviderInfo {
	public String url;
	public String type;
	public String extension;
	public String access_token;
}
