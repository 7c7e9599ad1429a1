package com.ibm.vida.rave.core.nativeImpl.xhr;

/**
 * Loads a resource; the response is the loaded text (d3.text).
 */
public final class XhrText {

	/**
	 * The factory holds no state, so one shared instance serves every request.
	 */
	public static final XhrText INSTANCE = new XhrText();

	private XhrText() {
	}

	/**
	 * Starts loading the url; the callback receives the response, or the error.
	 */
	public Xhr<String> create(String url, Xhr.Callback<String> callback) {
		return new Xhr<String>(url, "text/plain", new Xhr.ResponseConverter<String>() {
			@Override
			public String convert(XhrResult result) throws Exception {
				// The text is returned as loaded, without parsing.
				return result.responseText;
			}
		}, callback);
	}
}
