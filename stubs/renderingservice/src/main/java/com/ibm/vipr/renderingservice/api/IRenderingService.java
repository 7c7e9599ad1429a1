/*
 * Stand-in (stubs/) for the rendering-service host API type IRenderingService: the interface a
 * renderer plug-in implements. The host calls init, then setData / setProperty and render as
 * often as needed, and destroy at the end.
 */
package com.ibm.vipr.renderingservice.api;

import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.util.Region;

import java.util.List;
import java.util.Map;

public interface IRenderingService {

	/** Called once init has succeeded. */
	@FunctionalInterface
	interface IInitCompleteCallback {
		void call();
	}

	/** Called when init failed. */
	@FunctionalInterface
	interface IInitFailedCallback {
		void call(Throwable _error);
	}

	/**
	 * Initializes the renderer; it calls exactly one of the callbacks.
	 * @param _resources resources the host loaded for the renderer, by name
	 */
	void init(IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources,
			IInitCompleteCallback _initComplete, IInitFailedCallback _initFailed);

	/** Gives the renderer new data, used by the next render. */
	void setData(IRenderingServiceData _data);

	/** Tells the renderer that a property of its IRSProperties was set to the value. */
	void setProperty(String _name, Object _value);

	/**
	 * Renders in the format the renderer was initialized with ("client" or "image") and reports
	 * the end to the notification.
	 */
	void render(String _format, IRSRenderInvalidation _invalidation, IRSRenderNotification _notification);

	void destroy();

	/** @return the renderer's parsers and deprecated properties, or null */
	IRSPropertyApi getPropertyApi();

	/** @return the encodings of the last render (for legends) */
	List<IRSEncoding> getEncodings();

	List<IRSCapability> getCapabilities();

	/** @return the interactions the renderer handles itself, or null */
	IInteractivity getInteractivity();

	/** Creates (or replaces) the named region, showing the given slots. */
	Region createRegion(String _name, List<String> _slots);

	/** @return the named region, or null */
	Region getRegion(String _name);
}
