package com.ibm.vida.rave.core.nativeImpl.xhr;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.internal.nativeImpl.xhr.XhrRunnable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A request loading a resource (d3.xhr): an http(s) or file URL, a file path, or a classpath
 * resource ("classpath:/path", or a path that names no file but a resource). The loaded result
 * is converted into the response, which is handed to the callback.
 * 
 * @param <T> the type of the response
 */
public class Xhr<T> {

	/** Receives the response, or the error (then the response is null). */
	@FunctionClass("callback")
	@SwiftClosure("callback")
	public interface Callback<T> {
		void callback(XhrResult error, T response);
	}

	/** Converts the loaded result into the response. */
	@FunctionClass("convert")
	@SwiftClosure("convert")
	public interface ResponseConverter<T> {
		T convert(XhrResult result) throws Exception;
	}

	private static final String CLASSPATH_PREFIX = "classpath:";

	private volatile boolean aborted;

	/**
	 * Starts loading the url.
	 * 
	 * @param mimeType the type of content accepted
	 * @param converter converts the loaded result into the response
	 * @param callback receives the response, unless the request is aborted first
	 */
	public Xhr(String url, String mimeType, final ResponseConverter<T> converter, final Callback<T> callback) {
		Callback<XhrResult> loaded = new Callback<XhrResult>() {
			@Override
			public void callback(XhrResult error, XhrResult result) {
				// Checked at delivery, so an abort before the load completes also skips the
				// conversion.
				if (aborted || callback == null) {
					return;
				}
				if (error != null) {
					callback.callback(error, null);
					return;
				}
				T response;
				try {
					response = converter.convert(result);
				} catch (Exception e) {
					// The error is the loaded result, keeping its status. A null exception message
					// becomes the text "null".
					result.message = result.statusText = String.valueOf(e.getMessage());
					callback.callback(result, null);
					return;
				}
				callback.callback(null, response);
			}
		};
		// A null location means the resource is read here, synchronously, so its callback runs
		// before the constructor returns.
		String location = resolve(url);
		if (location != null) {
			new XhrRunnable(location, loaded).mimeType(mimeType).start();
		} else {
			XhrResult result = readResource(url);
			if (result.status == 200) {
				loaded.callback(null, result);
			} else {
				loaded.callback(result, null);
			}
		}
	}

	/**
	 * Stops the request: its callback is not called any more.
	 */
	public void abort() {
		aborted = true;
	}

	/**
	 * @return the location XhrRunnable loads (an http(s) URL or a file path), or null for a
	 *         classpath resource packed in an archive, which is read here
	 */
	private static String resolve(String url) {
		String lower = url.toLowerCase();
		// Covers both http and https, in any case, since the URL was lowercased.
		if (lower.startsWith("http")) {
			return url;
		}
		if (lower.startsWith("file:")) {
			return url.replaceFirst("^(?i)file:(//)?", "");
		}
		boolean classpath = lower.startsWith(CLASSPATH_PREFIX);
		// With the classpath: prefix, a file of the same path is never looked at.
		if (!classpath && new java.io.File(url).exists()) {
			return url;
		}
		URL resource = Xhr.class.getResource(resourceName(url));
		// A resource lying in a directory is loaded as a file, by its path.
		if (resource != null && "file".equals(resource.getProtocol())) {
			try {
				return new java.io.File(resource.toURI()).getPath();
			} catch (Exception e) {
				return resource.getPath();
			}
		}
		// an archived resource; or nothing, which XhrRunnable reports as a missing file
		return resource != null ? null : url;
	}

	private static String resourceName(String url) {
		String name = url.startsWith(CLASSPATH_PREFIX) ? url.substring(CLASSPATH_PREFIX.length()) : url;
		// The leading slash makes getResource search from the classpath root rather than from the
		// package of Xhr.
		return name.startsWith("/") ? name : "/" + name;
	}

	/** Reads a resource of an archive on the classpath as text. */
	private static XhrResult readResource(String url) {
		String name = resourceName(url);
		XhrResult result = new XhrResult();
		// This is guessed from the file name only and may be null.
		result.contentType = URLConnection.getFileNameMap().getContentTypeFor(name);
		try (InputStream in = Xhr.class.getResourceAsStream(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A missing resource gives a null stream. The exception this raises is caught and
			// reported as 404.
			in.transferTo(out);
			// The content is always decoded as UTF-8, whatever its content type.
			result.responseText = new String(out.toByteArray(), StandardCharsets.UTF_8);
			result.status = 200;
		} catch (Exception e) {
			result.status = 404;
			result.message = result.statusText = String.valueOf(e.getMessage());
		}
		return result;
	}

	/** Parses markup into a DOM document (namespace aware; external entities are not loaded). */
	static Document parseDocument(String text) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The markup is read as characters, so an encoding named in its declaration does not
		// change the decoding.
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
	}
}
