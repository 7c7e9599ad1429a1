package com.ibm.vida.rave.library.palette.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.internal.nativeImpl.PropertyNativeUtils;
import com.ibm.vida.rave.library.palette.Palette;
import com.ibm.vida.rave.library.service.LibraryError;

public class PaletteSet
{
	
	/**
	 * Keyed by palette id. Adding a palette with an existing id replaces the earlier one.
	 */
	private final OMap<String, JSONObject> palettes;
	
	public PaletteSet()
	{
		palettes = new OMap<String, JSONObject>();
	}
	
	public void populate(JSONArray palettes)
	{
		if(palettes == null)
			return;
		
		// Add all palettes, stopping at the first one without an id
		for(int i=0; i< palettes.size();i++){
			// Entries that are not JSON objects are skipped without stopping. Palettes added
			// before a rejected one are kept.
			Object obj = palettes.get(i);
			if(PropertyNativeUtils.isJSONObject(obj))
			{
				JSONObject jsonPalette = (JSONObject) obj;
				boolean passed = add(jsonPalette);
				if(!passed)
					return;
			}
		}
	}
	
	
	public boolean add(JSONObject palette)
	{
		String id = ObjectConverter.toString(palette.get("id"));
		// A null or empty id logs error 5 and stores nothing.
		if(id == null || id.length() <= 0) 
		{
			Library.logError(5);
			return false;
		}
		palettes.put(id, palette);
		return true;
	}

	/**
	 * Remove a palette from this container.
	 *
	 * @param paletteId
	 *            - The palette ID string
	 */
	public void remove(String paletteId, LibraryError error)
	{
		if(paletteId == null || paletteId.length() <= 0) 
			Library.logError(5, "PaletteSet remove");
		else
			palettes.remove(paletteId);
	}

	/**
	 * Return a JSONObject color palette from the array. This is used internally.
	 *
	 * @param paletteId
	 * @return The matching JSONObject palette or null if not found.
	 */
	public JSONObject getPaletteJSON(String paletteId)
	{
		return palettes.get(paletteId);
	}

	/**
	 * Return a Colors palette from the array.
	 *
	 * @param id
	 *            The ID of the palette to look for
	 *
	 * @return The matching Colors palette or null if not found.
	 */
	public Palette get(String id)
	{
		Palette palette = null;
		if (id != null)
		{
			// A new Palette is built from the stored JSON on every call.
			JSONObject jsonPalette = (JSONObject) palettes.get(id);
			if (jsonPalette != null)
			{
				// "simple" maps to a categorical palette, and "continuous" and "discrete" share
				// ContinuousPalette. A missing or unrecognised fillType returns null.
				if ("simple".equals(jsonPalette.get("fillType")))
				{
					palette = new CategoricalPalette(jsonPalette);
				}
				else if ("continuous".equals(jsonPalette.get("fillType")) || "discrete".equals(jsonPalette.get("fillType")))
				{
					palette = new ContinuousPalette(jsonPalette);
				}
				else if ("conditional".equals(jsonPalette.get("fillType")))
				{
					palette = new ConditionalPalette(jsonPalette);
				}

			}
		}

		return palette;
	}

	/**
	 * Get all the palettes in this container.
	 *
	 * @return A ArrayEx of Colors objects.
	 */
	public ArrayEx<Palette> getAll()
	{
		ArrayEx<Palette> paletteArray = new ArrayEx<Palette>();
		// Ids whose fillType is unrecognised add a null entry here.
		for (String key : palettes.keySet())
			paletteArray.add(get(key));

		return paletteArray;
	}

	/**
	 * Get all the palette IDs in this container.
	 *
	 * @return A ArrayEx of palette ID Strings.
	 */
	public ArrayEx<String> getAllIds()
	{
		ArrayEx<String> paletteIds = new ArrayEx<String>();
		for (String key : palettes.keySet())
			paletteIds.add(key);

		return paletteIds;
	}

}
