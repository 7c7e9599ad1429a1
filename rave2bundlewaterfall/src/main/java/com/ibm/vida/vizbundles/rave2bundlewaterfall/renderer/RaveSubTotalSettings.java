/*
 * Works out the waterfall's sub-total mode and level counts from the category and sub-category
 * slots and two properties, then writes them onto a Rave 2 bundle wrapper. The public update reads
 * the item counts and flags, and the package-level update picks the mode and sets the bundle
 * properties. getMode and isBridgeMode report what the last update chose.
 */
package com.ibm.vida.vizbundles.rave2bundlewaterfall.renderer;

import com.ibm.vida.vizbundles.common.rave2bundle.IRave2BundleWrapper;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.property.IRSProperties;

/**
 * Sub-total calculation settings 
 */
public class RaveSubTotalSettings
{

	private final IRSSlot _catSlot;
	private final IRSSlot _subCatSlot;
	private final IRSProperties _properties;

	/**
	 * This is null until update runs, so isBridgeMode returns false before then.
	 */
	private SubTotalMode _mode;
	private int _bridgeLevel;
	private int _level;

	public RaveSubTotalSettings(IRSSlot _catSlot,
			IRSSlot _subCatSlot,
			IRSProperties _properties)
	{
		this._catSlot = _catSlot;
		this._subCatSlot = _subCatSlot;
		this._properties = _properties;
	}

	/**
	 * @return the sub-total mode being used
	 */
	public SubTotalMode getMode()
	{
		return _mode;
	}

	/**
	 * @return if the sub-totals are being calculated as bridge charts.
	 */
	public boolean isBridgeMode()
	{
		return _mode == SubTotalMode.Bridge || _mode == SubTotalMode.BridgePerLevel;
	}

	/**
	 * Apply sub-total details to the rave 2 bundle wrapper.
	 */
	public void update(IRave2BundleWrapper _raveBundle)
	{

		// Counts the items in the first tuple of a mapped slot, and counts an unmapped slot as
		// zero.
		int catItemCount = _catSlot.isMapped() ? _catSlot.getDataItem().asCat().getTuples().get(0).getItemCount() : 0;
		int subCatItemCount = _subCatSlot.isMapped() ? _subCatSlot.getDataItem().asCat().getTuples().get(0).getItemCount() : 0;

		boolean actualValues = _properties.get("subcategory.values").getValue().equals("actual");
		boolean bycategory = _properties.get("subcategory.totals").getValue().equals("bycategory");

		update(catItemCount, subCatItemCount, actualValues, bycategory, _raveBundle);

	}

	void update(int _catItemCount,
			int _subCatItemCount,
			boolean _actualValues,
			boolean _bycategory,
			IRave2BundleWrapper _raveBundle)
	{
		// Resets the fields first so that a repeated update never keeps values from an earlier
		// call.
		this._mode = SubTotalMode.FromStart;
		this._bridgeLevel = 0;
		this._level = 0;

		if (_catItemCount == 0)
		{
			// With no category items, the bundle is left untouched.
			return;
		}

		if (_subCatItemCount > 0)
		{
			if (_actualValues)
			{
				if (_bycategory)
				{
					this._mode = SubTotalMode.PerLevel;
				}
				else
				{
					this._mode = SubTotalMode.FromStart;
				}
				this._level = _catItemCount;
			}
			else
			{
				if (_bycategory)
				{
					this._mode = SubTotalMode.BridgePerLevel;
				}
				else
				{
					this._mode = SubTotalMode.Bridge;
				}
				// For example, 2 category items, 3 sub-category items, values that are not actual
				// and totals by category give BridgePerLevel, with bridgelevel 2 and levels 0.
				this._bridgeLevel = _catItemCount;
			}
		}

		_raveBundle.setProperty("subTotal.mode", _mode.toString());
		_raveBundle.setProperty("bridgelevel", _bridgeLevel);
		_raveBundle.setProperty("subTotal.levels", _level);
	}

}
