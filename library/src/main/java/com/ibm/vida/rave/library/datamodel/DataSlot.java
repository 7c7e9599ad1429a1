package com.ibm.vida.rave.library.datamodel;

import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * DataSlots are used by DataSets to contain mappings that allow access to DataItems via DataModels and related
 * data consumers (Transformation Services, UiElements, etc).
 * <p>
 * Internally, a DataSlot is simply an ordered array of DataSlotEntries. It is up to the individual consumer of a DataSlot 
 * to decide on how to interpret multiple entries. Some consumers will overwrite a slot with the most recently
 * set value. Others will collect all values to make combinations, or perform other functions on the entries.
 * </p>
 * Each DataSlot contains zero or more possible DataSlotEntries, which may be prioritized (by type() or label() values),
 * and accessible by one or more ordered DataItems.
 *
 */
public interface DataSlot
{

	/**
	 * Override the default label set within this DataSlot's descriptor.<br/>
	 * This is meant to either supplement descriptors that lack labels, or to customize
	 * the label to be more specific than the descriptor (which, generally won't have
	 * knowledge of customizations of nested or derivative toolkit elements).
	 * 
	 * @param label	the label to be used for user-facing editing of this slot
	 */
    public void overrideLabel(String label);
    
    /**
     * Return the overriden label. May be null if there is no overriden label
     * @return	the overriden label
     */
    public String overrideLabel();

	
	// the descriptor provides some detailed documentation and information about this slot
	/**
	 * Retrieve the DataSlotDescriptor that describes this slot
	 * @return	the DataSlotDescriptor
	 */
	public DataSlotDescriptor descriptor();
	

	/**
	 * Push a new DataSlotEntry to this DataSlot, returning the newly-created
	 * entry.<br/>
	 * Attempting to push a DataSlotEntry that is not valid or violates this DataSlot's
	 * descriptor should cause an error to be reported at this entry's dataModel().<br/>
	 * The entry is incorporated into this DataSlot regardless, but the dataModel() might
	 * reject and refuse to operate properly.
	 * 
	 * @return	the newly-added entry
	 */
	public DataSlotEntry push();
	
	
	/**
	 * Get the number of entries contained in this DataSlot
	 * @return	the number of entries in this slot
	 */
	public int size();


	/**
	 * Get the entries contained in this DataSlot.
	 * <p>
	 * Entries of type "currentData" should automatically be listed first. 
	 * 
	 * @return			an collection of DataSlotEntries
	 */
	public ArrayEx<DataSlotEntry> entries();
	
	/**
	 * Return the first DataSlotEntry in this slot.<br/>
	 * Equivalent to .entries().get(0);
	 * 
	 * @return	the first DataSlotEntry in this slot
	 */
	public DataSlotEntry entry();
	
	/**
	 * Return the indexed DataSlotEntry attached to this DataSlot
	 * 
	 * @param index	the 0-based index of the DataSlotEntry to look up
	 * @return	the DataSlotEntry at this 0-based index
	 */
	public DataSlotEntry entry(int index);

	
	/**
	 * Remove all associated DataSlotEntries from this DataSlot, returning this
	 * DataSlot.
	 * 
	 * @return	this DataSlot, for chaining purposes
	 */
	public DataSlot clear();
	
	
	// TODO proper handling of the perTransform data for slots (this.perTransformData)
	
	
	
}
