/*
 * Routes library errors to a reporter callback stored in the current RaveContext, so each context
 * can hold its own reporter. setReporter stores the callback under a fixed key. logError builds a
 * LibraryError, and error looks the reporter up again on every call.
 */
package com.ibm.vida.rave.library.service;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.context.RaveContextManager;

public class ErrorDispatcher
{
	public static final ErrorDispatcher INSTANCE = new ErrorDispatcher();

	@InlineStringConstant
	private static final String ERROR_REPORTER_KEY = "ERROR_REPORTER_KEY";

	private LibraryError.ReportError getReporter()
	{
		return (LibraryError.ReportError) RaveContextManager.INSTANCE.getRaveContext().getData(ERROR_REPORTER_KEY);
	}

	private ErrorDispatcher()
	{
	}

	public void setReporter(final LibraryError.ReportError reporter)
	{
		RaveContextManager.INSTANCE.getRaveContext().putData(ERROR_REPORTER_KEY, reporter);
	}

	/**
	 * With no reporter set for the current context, the error is dropped without any signal to the
	 * caller.
	 */
	public void error(final LibraryError error)
	{
		final LibraryError.ReportError reporter = getReporter();
		if (reporter != null)
		{
			reporter.error(error);
		}
	}

	public final void logError(final int code)
	{
		error(LibraryError.create(code));
	}

	public final void logError(final int code, final String location)
	{
		error(LibraryError.create(code, location));
	}

	public final void logError(final int code, final String location, final String bundleName)
	{
		error(LibraryError.create(code, location, bundleName));
	}
}
