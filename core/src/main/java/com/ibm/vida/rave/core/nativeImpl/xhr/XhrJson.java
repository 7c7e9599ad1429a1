package com.ibm.vida.rave.core.nativeImpl.xhr;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;

/**
 * Loads a resource; the response is the loaded text parsed as JSON (d3.json).
 */
public final class XhrJson {

	public static final XhrJson INSTANCE = new XhrJson();

	private XhrJson() {
	}

	/**
	 * Starts loading the url; the callback receives the response, or the error.
	 */
	public Xhr<JSONArtifact> create(String url, Xhr.Callback<JSONArtifact> callback) {
		return new Xhr<JSONArtifact>(url, "application/json", new Xhr.ResponseConverter<JSONArtifact>() {
			@Override
			public JSONArtifact convert(XhrResult result) throws Exception {
				// JSONArtifact covers both a JSON object and a JSON array, so callers must check
				// which one they got.
				return JSON.parse(result.responseText);
			}
		}, callback);
	}
}
