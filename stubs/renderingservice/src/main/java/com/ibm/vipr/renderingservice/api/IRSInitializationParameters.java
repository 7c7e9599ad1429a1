/*
 * Stand-in (stubs/) for the rendering-service host API type IRSInitializationParameters: what the
 * host gives a renderer in IRenderingService.init.
 */
package com.ibm.vipr.renderingservice.api;

import com.ibm.vipr.renderingservice.property.IRSProperties;

import java.util.Locale;

public interface IRSInitializationParameters {

	IRSProperties getProperties();

	IRSDataContext getDataContext();

	IRenderSurface getRenderSurface();

	/** @return the render format, "client" (live, in getRenderSurface().getSurface()) or "image" */
	String getFormat();

	Locale getLocale();

	IRSNls getNls();
}
