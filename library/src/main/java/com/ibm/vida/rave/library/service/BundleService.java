/*
 * Singleton registry service whose id is "BundleService"; the private constructor keeps INSTANCE
 * as its one instance.
 */
package com.ibm.vida.rave.library.service;

import com.ibm.vida.rave.core.RegistryService;

public final class BundleService extends RegistryService
{
	public static final BundleService INSTANCE = new BundleService();

	@Override
	public String getServiceId()
	{
		return "BundleService";
	}

	private BundleService()
	{
		super();
	}
}
