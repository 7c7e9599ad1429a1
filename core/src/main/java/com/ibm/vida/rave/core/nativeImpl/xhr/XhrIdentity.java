package com.ibm.vida.rave.core.nativeImpl.xhr;

/**
 * Loads a resource; the response is the loaded result itself (d3.xhr).
 */
public final class XhrIdentity {

	public static final XhrIdentity INSTANCE = new XhrIdentity();

	private XhrIdentity() {
	}

	/**
	 * Starts loading the url; the callback receives the response, or the error.
	 */
	public Xhr<XhrResult> create(String url, Xhr.Callback<XhrResult> callback) {
		// The result is passed on unconverted, so the callback also sees the status, content type
		// and binary data.
		return new Xhr<XhrResult>(url, "*/*", new Xhr.ResponseConverter<XhrResult>() {
			@Override
			public XhrResult convert(XhrResult result) throws Exception {
				return result;
			}
		}, callback);
	}
}
