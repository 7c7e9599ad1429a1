package com.ibm.vida.rave.library.palette.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.context.RaveContextManager;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.internal.nativeImpl.RaveLibraryResourceLoader;
import com.ibm.vida.rave.library.palette.Palette;
import com.ibm.vida.rave.library.service.LibraryError;

/**
 * This class manages the palette set for a rave chart.
 */
public final class PaletteManager
{
	/**
	 * Key under which each Rave context stores its own palette data, so the palettes and the
	 * default belong to that context.
	 */
	@InlineStringConstant
	private static final String PALETTE_MANAGER_DATA_KEY = "PALETTE_MANAGER_DATA_KEY";

	/**
	 * Per-context state: the palette set and the default palette id, which stays null until
	 * something sets it.
	 */
	private static class PaletteManagerData
	{
		final PaletteSet palettes = new PaletteSet();
		String defaultPalette;
	}

	/**
	 * Returns the current context's data, creating it and filling it from the bundled
	 * configuration the first time that context asks.
	 */
	private PaletteManagerData getPaletteManagerData()
	{
		PaletteManagerData paletteManagerData = (PaletteManagerData) RaveContextManager.INSTANCE.getRaveContext().getData(PALETTE_MANAGER_DATA_KEY);
			if (paletteManagerData == null)
			{
				paletteManagerData = new PaletteManagerData();
				// Stored before populating, because populate calls back into this method; it must
				// find this instance rather than create another one and recurse without end.
				RaveContextManager.INSTANCE.getRaveContext().putData(PALETTE_MANAGER_DATA_KEY, paletteManagerData);
				// Only need to populate a new PMD 
				populate(obj);
		}

		return paletteManagerData;
	}
	
	/**
	 * Bundled configuration, read whenever a PaletteManager is constructed; it is used only to
	 * fill a context's new data.
	 */
	private final JSONObject obj = (JSONObject) (Object) new RaveLibraryResourceLoader("/resources/").requireJSON("./configuration/configuration.json"); 

	private JSONObject paletteConfig;
	
	/**
	 * Populates the palette manager.
	 * 
	 * @param config JSONObject
	 */
	public void populate(JSONObject config)
	{
		if(config != null)
		{
			// A config without a paletteConfiguration entry leaves the palettes and the default as
			// they are.
			paletteConfig = (JSONObject) config.get("paletteConfiguration");
			if (paletteConfig != null)
			{
				getPaletteManagerData().palettes.populate((JSONArray) paletteConfig.get("palettes"));
				// The default id may be any JSON value and is kept in its string form; when it is
				// absent, the current default stays.
				Object defaultPaletteId = paletteConfig.get("defaultPaletteID");
				if (defaultPaletteId != null)
					setDefaultPalette(ObjectConverter.toString(defaultPaletteId));
			}
		}
	}
	
	public void setDefaultPalette(String paletteId)
	{
		getPaletteManagerData().defaultPalette = paletteId;
	}

	public String getDefaultId()
	{
		return getPaletteManagerData().defaultPalette;
	}
	
	public Palette getDefaultPalette()
	{
		PaletteManagerData paletteManagerData = getPaletteManagerData();
		return paletteManagerData.palettes.get(paletteManagerData.defaultPalette);
	}

	public Palette getPalette(String paletteId)
	{
		return getPaletteManagerData().palettes.get(paletteId);
	}

	/**
	 * This method returns a copy of the palette with the id referenced by paletteId with the colours adjusted by the adjustment value.
	 * 
	 * <ul>
	 * <li>adjustment values < 0.0 make the colours darker.</li>
	 * <li>adjustment values > 0.0 make the colours brighter.</li>
	 * </ul>
	 * 
	 * @param paletteId The id of the palette to be adjusted.
	 * @param adjustment  The value by which to adjust the brightness of the palette. Positive values increase the brightness, negative values
	 *                    decrease the brightness.
	 * @return the adjusted palette.
	 */
	public Palette getAdjustedColorPalette(String paletteId, double adjustment)
	{

		// check to see if a palette with that adjustment already exists (and so has been created)
		JSONObject originalPalette = getPaletteManagerData().palettes.getPaletteJSON(paletteId);
		// Adjusted palettes are cached under the id, "_" and the adjustment, so "base" with -0.2
		// gives "base_-0.2". paletteId must name an existing palette.
		String adjustedPaletteId = (String) originalPalette.get("id") + "_" + adjustment;

		Palette adjustedPalette = getPaletteManagerData().palettes.get(adjustedPaletteId);

		if (adjustedPalette == null)
		{
			// need to create a new palette for given adjustment and add to the palette manager
			JSONObject adjustedPaletteClone = new JSONObject();
			adjustedPaletteClone.put("id", adjustedPaletteId);
			adjustedPaletteClone.put("valueType", (String) originalPalette.get("valueType"));
			String fillType = (String) originalPalette.get("fillType");
			if (fillType != null)
				adjustedPaletteClone.put("fillType", fillType);

			// For "simple" palettes every fill is a colour string; otherwise each fill is either a
			// string or an object with a "fill" entry.
			boolean simpleFill = "simple".equals(fillType);
			// process all the fills
			JSONArray originalFills = (JSONArray) originalPalette.get("fills");
			JSONArray newFills = new JSONArray();
			adjustedPaletteClone.put("fills", newFills);

			for (int i = 0; i < originalFills.size(); i++)
			{
				if (simpleFill || originalFills.get(i) instanceof String)
				{
					String fill = (String) originalFills.get(i);
					// darker takes a positive amount, so the sign is flipped; an adjustment of
					// zero goes to brighter(0).
					if (adjustment < 0.0)
					{
						fill = Rave.rgb(fill).darker(adjustment * -1.0).toString();
					}
					else
					{
						fill = Rave.rgb(fill).brighter(adjustment).toString();
					}

					newFills.add(fill);
				}
				else
				{
					JSONObject oFill = (JSONObject) originalFills.get(i);
					String fill = (String) oFill.get("fill");
					if (adjustment < 0.0)
					{
						fill = Rave.rgb(fill).darker(adjustment * -1.0).toString();
					}
					else
					{
						fill = Rave.rgb(fill).brighter(adjustment).toString();
					}

					JSONObject newFill = new JSONObject();
					// All other entries of the fill object are kept, and only the colour is
					// replaced.
					newFill.putAll(oFill);
					newFill.put("fill", fill);
					newFills.add(newFill);
				}
			}

			// add the new palette
			getPaletteManagerData().palettes.add(adjustedPaletteClone);

			// get the palette again
			adjustedPalette = getPaletteManagerData().palettes.get(adjustedPaletteId);
		}

		return adjustedPalette;
	}

	/**
	 * Adds a palette to the manager.
	 * 
	 * @param palette
	 *            JSONObject palette to add
	 */
	public void addPalette(JSONObject palette)
	{
		getPaletteManagerData().palettes.add(palette);
	}

	/**
	 * Removes the palette from the manager with the given id.
	 * 
	 * @param paletteId
	 *            String id of palette to remove
	 * @param error
	 *            Error object, currently not filled in.
	 */
	public void removePalette(String paletteId, LibraryError error)
	{
		getPaletteManagerData().palettes.remove(paletteId, error);
	}

	/**
	 * Adds a palettes to the manager.
	 * 
	 * @param palettes
	 *            JSONArray list of palettes to add
	 */
	public void addPalettes(JSONArray palettes)
	{
		PaletteSet paletteSet = getPaletteManagerData().palettes;
		for (Object palette : palettes)
			paletteSet.add((JSONObject) palette);
	}

	/**
	 * Gets all the palettes.
	 * 
	 * @return paletteArray ArrayEx of Palettes
	 */
	public ArrayEx<Palette> getAllPalettes()
	{
		return getPaletteManagerData().palettes.getAll();
	}

	/**
	 * Gets all the palette ids.
	 * 
	 * @return paletteIds ArrayEx of String
	 */
	public ArrayEx<String> getAllPaletteIds()
	{
		return getPaletteManagerData().palettes.getAllIds();
	}

	/**
	 * Gets the palette JSON with the given id
	 * 
	 * @param id
	 *            String id of palette to get
	 * @return JSONObject
	 */
	public JSONObject getJSONPalette(String id)
	{
		return getPaletteManagerData().palettes.getPaletteJSON(id);
	}

}
