/*
 * Resolves a bundle id string to a RaveBundle. getBundle first looks the id up in the static
 * Lookup table to get a BundleID. Each known id calls the matching bundle class's static init()
 * and passes the result to Library.bundle.extension. Any id not in Lookup, null included, becomes
 * CUSTOMER_BUNDLE and goes to getBundleReflection, which takes a class name from ClassLookup and
 * calls that class's init() by reflection. Both tables are filled once when the class loads and
 * are only read after that.
 */
package com.ibm.vida.rave.bundles.nativeImpl;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.bundles.areaBundle.AreaBundle;
import com.ibm.vida.rave.bundles.boxplotBundle.BoxplotBundle;
import com.ibm.vida.rave.bundles.bubbleBundle.BubbleBundle;
import com.ibm.vida.rave.bundles.bulletBundle.BulletBundle;
import com.ibm.vida.rave.bundles.categoricalplotBundle.CategoricalplotBundle;
import com.ibm.vida.rave.bundles.chordBundle.ChordBundle;
import com.ibm.vida.rave.bundles.columnBundle.ColumnBundle;
import com.ibm.vida.rave.bundles.compositeBundle.CompositeBundle;
import com.ibm.vida.rave.bundles.dialBundle.DialBundle;
import com.ibm.vida.rave.bundles.heatmapBundle.HeatmapBundle;
import com.ibm.vida.rave.bundles.lineBundle.LineBundle;
import com.ibm.vida.rave.bundles.mapBundle.MapBundle;
import com.ibm.vida.rave.bundles.networkBundle.NetworkBundle;
import com.ibm.vida.rave.bundles.pieBundle.PieBundle;
import com.ibm.vida.rave.bundles.radarBundle.RadarBundle;
import com.ibm.vida.rave.bundles.tiledmapBundle.TiledmapBundle;
import com.ibm.vida.rave.bundles.tiledmapV2Bundle.TiledmapV2Bundle;
import com.ibm.vida.rave.bundles.tornadoBundle.TornadoBundle;
import com.ibm.vida.rave.bundles.treemapBundle.TreemapBundle;
import com.ibm.vida.rave.bundles.waterfallBundle.WaterfallBundle;
import com.ibm.vida.rave.bundles.wordCloudBundle.WordCloudBundle;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.Library;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class BundleLookup {
	/**
	 * Maps a bundle id to a fully qualified class name and is read only by getBundleReflection; an
	 * id with no entry yields a null class name.
	 */
	private static final HashMap<String, String> ClassLookup = buildClassLookup();
	private static HashMap<String, String> buildClassLookup() {
		HashMap<String, String> lookup = new HashMap<String, String>();
		return lookup;
	}

	/**
	 * Holds the ids that the native switch in getBundle handles. Keys are exact, case-sensitive
	 * strings compared with String.equals, so "rave-library-Pie" misses and falls to the
	 * reflection path; "rave-library-tiledmap" and "rave-library-tiledmapV2" are separate keys.
	 */
	private static final HashMap<String, BundleID> Lookup = buildLookup();

	/**
	 * Has one constant per native bundle, plus CUSTOMER_BUNDLE, which has no Lookup key.
	 * CUSTOMER_BUNDLE only arises as the fallback for unknown ids and so always reaches the
	 * switch's default branch.
	 */
	private static enum BundleID {
		AREA_BUNDLE,
		BOXPLOT_BUNDLE,
		BUBBLE_BUNDLE,
		BULLET_BUNDLE,
		CHORD_BUNDLE,
		COLUMN_BUNDLE,
		COMPOSITE_BUNDLE,
		DIAL_BUNDLE,
		HEATMAP_BUNDLE,
		LINE_BUNDLE,
		MAP_BUNDLE,
		NETWORK_BUNDLE,
		PIE_BUNDLE,
		RADAR_BUNDLE,
		TORNADO_BUNDLE,
		TREEMAP_BUNDLE,
		WATERFALL_BUNDLE,
		WORDCLOUD_BUNDLE,
		CATEGORICALPLOT_BUNDLE,
		CUSTOMER_BUNDLE,
		TILEDMAP_BUNDLE,
		TILEDMAPV2_BUNDLE,
	}

	/**
	 * Adding a native bundle takes three matching edits: a constant in BundleID, a put here and a
	 * case in getBundle. An enum constant with no case falls to default and is resolved by
	 * reflection instead.
	 */
	private static HashMap<String, BundleID> buildLookup() {
		HashMap<String, BundleID> lookup = new HashMap<String, BundleID>();
		lookup.put("rave-library-area", BundleID.AREA_BUNDLE);
		lookup.put("rave-library-boxplot", BundleID.BOXPLOT_BUNDLE);
		lookup.put("rave-library-bubble", BundleID.BUBBLE_BUNDLE);
		lookup.put("rave-library-bullet", BundleID.BULLET_BUNDLE);
		lookup.put("rave-library-chord", BundleID.CHORD_BUNDLE);
		lookup.put("rave-library-column", BundleID.COLUMN_BUNDLE);
		lookup.put("rave-library-composite", BundleID.COMPOSITE_BUNDLE);
		lookup.put("rave-library-dial", BundleID.DIAL_BUNDLE);
		lookup.put("rave-library-heatmap", BundleID.HEATMAP_BUNDLE);
		lookup.put("rave-library-line", BundleID.LINE_BUNDLE);
		lookup.put("rave-library-map", BundleID.MAP_BUNDLE);
		lookup.put("rave-library-network", BundleID.NETWORK_BUNDLE);
		lookup.put("rave-library-pie", BundleID.PIE_BUNDLE);
		lookup.put("rave-library-radar", BundleID.RADAR_BUNDLE);
		lookup.put("rave-library-treemap", BundleID.TREEMAP_BUNDLE);
		lookup.put("rave-library-tornado", BundleID.TORNADO_BUNDLE);
		lookup.put("rave-library-waterfall", BundleID.WATERFALL_BUNDLE);
		lookup.put("rave-library-wordcloud", BundleID.WORDCLOUD_BUNDLE);
		lookup.put("rave-library-tiledmap", BundleID.TILEDMAP_BUNDLE);
		lookup.put("rave-library-tiledmapV2", BundleID.TILEDMAPV2_BUNDLE);
		lookup.put("rave-library-categoricalplot", BundleID.CATEGORICALPLOT_BUNDLE);
		return lookup;
	}

	/**
	 * Returns the registered bundle for bundleId; the reflection fallback returns null when it
	 * cannot resolve the id.
	 */
	public static RaveBundle getBundle(String bundleId) {
		BundleID id = Lookup.get(bundleId);
		// HashMap.get returns null both for unknown ids and for a null bundleId, so both become
		// CUSTOMER_BUNDLE; a switch on a null enum would otherwise throw NullPointerException.
		if (id == null)  id = BundleID.CUSTOMER_BUNDLE;
		switch (id) {
			// Each case passes the value returned by the bundle's static init() to
			// Library.bundle.extension and casts the result to RaveBundle.
			case AREA_BUNDLE:                 return (RaveBundle)Library.bundle.extension(AreaBundle.init());
			case BOXPLOT_BUNDLE:              return (RaveBundle)Library.bundle.extension(BoxplotBundle.init());
			case BUBBLE_BUNDLE:               return (RaveBundle)Library.bundle.extension(BubbleBundle.init());
			case BULLET_BUNDLE:               return (RaveBundle)Library.bundle.extension(BulletBundle.init());
			case CHORD_BUNDLE:                return (RaveBundle)Library.bundle.extension(ChordBundle.init());
			case COLUMN_BUNDLE:               return (RaveBundle)Library.bundle.extension(ColumnBundle.init());
			case COMPOSITE_BUNDLE:            return (RaveBundle)Library.bundle.extension(CompositeBundle.init());
			case DIAL_BUNDLE:                 return (RaveBundle)Library.bundle.extension(DialBundle.init());
			case HEATMAP_BUNDLE:              return (RaveBundle)Library.bundle.extension(HeatmapBundle.init());
			case LINE_BUNDLE:                 return (RaveBundle)Library.bundle.extension(LineBundle.init());
			case MAP_BUNDLE:                  return (RaveBundle)Library.bundle.extension(MapBundle.init());
			case NETWORK_BUNDLE:              return (RaveBundle)Library.bundle.extension(NetworkBundle.init());
			case PIE_BUNDLE:                  return (RaveBundle)Library.bundle.extension(PieBundle.init());
			case RADAR_BUNDLE:                return (RaveBundle)Library.bundle.extension(RadarBundle.init());
			case TORNADO_BUNDLE:              return (RaveBundle)Library.bundle.extension(TornadoBundle.init());
			case TREEMAP_BUNDLE:              return (RaveBundle)Library.bundle.extension(TreemapBundle.init());
			case WATERFALL_BUNDLE:            return (RaveBundle)Library.bundle.extension(WaterfallBundle.init());
			case WORDCLOUD_BUNDLE:            return (RaveBundle)Library.bundle.extension(WordCloudBundle.init());
			case TILEDMAP_BUNDLE:             return (RaveBundle)Library.bundle.extension(TiledmapBundle.init());
			case TILEDMAPV2_BUNDLE:           return (RaveBundle)Library.bundle.extension(TiledmapV2Bundle.init());
			case CATEGORICALPLOT_BUNDLE:      return (RaveBundle)Library.bundle.extension(CategoricalplotBundle.init());
			// Reached by CUSTOMER_BUNDLE, and passes on the caller's original string rather than
			// the enum, so ClassLookup is keyed on that string.
			default:                          return getBundleReflection(bundleId);
		}
	}

	/**
	 * Lists only the keys of Lookup, so ids served through the reflection path never appear here.
	 */
	public static List<String> getBundleIds() {
		ArrayEx<String> result = new ArrayEx<String>();
		// Copies the keys into a new list, so sorting does not touch the map's key set, whose
		// HashMap order is unspecified.
		result.addAll(Lookup.keySet());
	    return result.sort();
	}

	// Loads the bundle class by name and registers the name returned by its static init method
	static RaveBundle getBundleReflection(String bundleId)
	{
		// An id with no entry gives null; for example, "my-bundle" yields a null className,
		// Class.forName(null) throws NullPointerException, and the catch below returns null.
		String className = ClassLookup.get(bundleId);
		Class<?> bundleClass;
		try {
			bundleClass = Class.forName(className);
			// A null parameter-type array selects the no-argument init, matching the init() calls
			// made in getBundle.
			Method init = bundleClass.getMethod("init", (Class[]) null);
			// Invoking with a null target only works for a static init. The result must be a
			// String, or the cast throws ClassCastException.
			String nameStr = (String) init.invoke(null, (Object[]) null);
			return (RaveBundle)Library.bundle.extension(nameStr);
		} catch (Exception e) {
			return null;
		}
	}
}
