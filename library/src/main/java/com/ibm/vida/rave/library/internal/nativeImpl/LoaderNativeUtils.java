/*
 * Stubs for loading bundle code and stylesheets that only log error 201 with the URI, plus a
 * builder for a locale's message file path.
 */
package com.ibm.vida.rave.library.internal.nativeImpl;

import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.service.LibraryError;

import java.util.Collection;

public class LoaderNativeUtils {
	public static void loadBundleCode(String uri, Collection<String> depedencies, LibraryError.ReportError errorReporter){
		Library.logError(201, uri);
	}
	public static void loadBundleStylesheet(String uri, LibraryError.ReportError errorReporter){
		Library.logError(201, uri);
	}
	/**
	 * For locale "fr" and url "lib" this yields "lib/i18n/messages_fr.json"; the url is used as
	 * given, so a trailing slash produces a double slash.
	 */
	public static String getMessagesPath(String locale, String url){
		return url + "/i18n" + "/" + "messages_" + locale + ".json";
	}
}
