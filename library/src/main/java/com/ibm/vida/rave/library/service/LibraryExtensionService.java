/*
 * Singleton registry service whose id is "LibraryExtensionService"; the private constructor keeps
 * INSTANCE as its one instance, as in BundleService.
 */
package com.ibm.vida.rave.library.service;

import com.ibm.vida.rave.core.RegistryService;

public final class LibraryExtensionService extends RegistryService
{
	public static final LibraryExtensionService INSTANCE = new LibraryExtensionService();

	@Override
	public String getServiceId()
	{
		return "LibraryExtensionService";
	}

	private LibraryExtensionService()
	{
		super();
	}
}
