/*
 * Builds and indexes a bundle's configurations from its JSON description. setBundleInfo must run
 * before populate, because each configuration is built with the bundle and bundle info held at
 * that moment. populate fills a map keyed by each configuration's genericMeta id and a list in the
 * order entries are accepted. configurations() and configuration(id) read those two structures.
 */
package com.ibm.vida.rave.library.framework.meta.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.framework.Bundle;
import com.ibm.vida.rave.library.framework.BundleInfo;
import com.ibm.vida.rave.library.framework.meta.BundleConfiguration;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;

public class BundleConfigurationManager 
{
	@SwiftWeak
	private Bundle _bundle;
	
	private BundleInfo _bundleInfo = null;

	private final OMap<String, BundleConfigurationImpl> _configMap = new OMap<String, BundleConfigurationImpl>();

	private final ArrayEx<BundleConfiguration> _configList = new ArrayEx<BundleConfiguration>();

	public BundleConfigurationManager()
	{
	}

	public void setBundleInfo(Bundle bundle, BundleInfo bundleInfo)
	{
		_bundle = bundle;
		_bundleInfo = bundleInfo;
	}
	
	public void populate(JSONObject json, MessagesRegistry messages)
	{
		Object v = json.get("configurations");
		if (v == null)
			return;

		JSONArray cfgs = (JSONArray)v;

		for (Object o : cfgs)
		{
			if (o == null)
				continue;

			v = ((JSONObject)o).get("genericMeta");
			if (v == null)
				continue;

			String id = ObjectConverter.asString(((JSONObject)v).get("id"));
			// Entries without an id, or whose id is already present, are skipped. The first
			// occurrence of an id wins, and this also holds across repeated populate calls.
			if (id == null || _configMap.containsKey(id))
				continue;

			BundleConfigurationImpl config = new BundleConfigurationImpl(_bundle, _bundleInfo, (JSONObject)o, messages);

			_configMap.put(id, config);

			_configList.add(config);
		}
	}

	public final ArrayEx<BundleConfiguration> configurations()
	{
		return _configList;
	}

	public final BundleConfiguration configuration(String id)
	{
		return _configMap.get(id);
	}
}
