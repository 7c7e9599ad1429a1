package com.ibm.vida.rave.core.nativeImpl.xhr;

import org.w3c.dom.Document;

/**
 * Loads a resource; the response is the loaded text parsed as an XML document (d3.xml).
 */
public final class XhrXml {

	public static final XhrXml INSTANCE = new XhrXml();

	private XhrXml() {
	}

	/**
	 * Starts loading the url; the callback receives the response, or the error.
	 */
	public Xhr<Document> create(String url, Xhr.Callback<Document> callback) {
		return new Xhr<Document>(url, "application/xml", new Xhr.ResponseConverter<Document>() {
			@Override
			public Document convert(XhrResult result) throws Exception {
				// This uses the same parser as XhrHtml; the two differ only in the content type
				// passed to Xhr.
				return Xhr.parseDocument(result.responseText);
			}
		}, callback);
	}
}
