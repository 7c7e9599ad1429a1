package com.ibm.vida.rave.core.capabilities;

import com.ibm.vida.rave.core.RegistryService;

/**
 * The registry of Rave extensions (axis, position, legend, text flow, ...), by id: an extension
 * registers a factory with {@link #extension(String, com.ibm.vida.rave.core.ExtensionFactory)} and is
 * obtained with {@link #extension(String)}.
 */
public final class Capabilities extends RegistryService {

	/**
	 * The single instance; the constructor is private.
	 */
	public static final Capabilities INSTANCE = new Capabilities();

	@Override
	public String getServiceId() {
		// The id under which this registry is known as a service.
		return "Capabilities";
	}

	private Capabilities() {
	}
}
