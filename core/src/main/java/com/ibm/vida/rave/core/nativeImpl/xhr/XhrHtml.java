package com.ibm.vida.rave.core.nativeImpl.xhr;

import org.w3c.dom.Document;

/**
 * Loads a resource; the response is the loaded text parsed as a document (d3.html); the markup must be well formed (XHTML).
 */
public final class XhrHtml {

	public static final XhrHtml INSTANCE = new XhrHtml();

	private XhrHtml() {
	}

	/**
	 * Starts loading the url; the callback receives the response, or the error.
	 */
	public Xhr<Document> create(String url, Xhr.Callback<Document> callback) {
		// "text/html" only names the expected type. The text goes through the same XML parser as
		// XhrXml, so HTML that is not well formed fails in convert.
		return new Xhr<Document>(url, "text/html", new Xhr.ResponseConverter<Document>() {
			@Override
			public Document convert(XhrResult result) throws Exception {
				return Xhr.parseDocument(result.responseText);
			}
		}, callback);
	}
}
