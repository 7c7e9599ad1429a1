package com.ibm.vida.rave.library.datamodel;

import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * Describe descriptor that can be used by a {@link DataSlot}
 * <p>
 * This include things that can be accessed by a DataSet or UiElement
 *	
 */
public abstract class DataSlotDescriptor
{

	/**
	 * Values returned by cardinality(). OPTIONAL and REQUIRED hold the same strings as the data
	 * set constants. The "n" forms allow any number of entries, with "1..n" requiring at least
	 * one.
	 */
	public static final String OPTIONAL = "0..1";
	public static final String REQUIRED = "1";
	public static final String MULTIPLE = "0..n";
	public static final String MULTIPLE_REQUIRED = "1..n";
	
	//------------
	//Data types be used when specifying dataTypes
	//--------------
	public static final String NUMERIC = "numeric";
	/**
	 * Values listed by dataTypes(). Rave1HierarchyImporter registers its children slot as OBJECT
	 * and its level key slots as STRING.
	 */
	public static final String STRING = "string";
	public static final String DATE = "date";
	public static final String OBJECT = "object";
	public static final String ARRAY = "array";
	public static final String IMAGE = "image";
	public static final String SVG = "svg";

	
	
	/**
	 * Retrieve the id of this data slot descriptor. The id must be unique and case-sensitive. Must not contain spaces or
	 * other invalid characters.
	 * 
	 * @return			id
	 */
	public abstract String id();
	

	
	/**
	 * Retrieve the human-friendly label for this data slot.
	 * 
	 * @return			the label
	 */
	public abstract String label();
	
	/**
	 * Retrieve the human-friendly description for this data slot
	 * 
	 * @return 			the description
	 */
	public abstract String description();

	/**
	 * Retrieve a set of tags associated with this data slot
	 * @return	the tags
	 */
	public abstract ArrayEx<String> tags();
	
	/**
	 * Retrieve an icon for this data slot
	 * @param type the icon type: typically either "material" or "svg"
	 * @return the icon object
	 */
	public abstract String icon(String type);
	
	
	// cardinality of this slot, whether required, multiple are allowed, etc.
	public abstract String cardinality();
	
	/**
	 * These flags are declared separately from cardinality(). Nothing in this class derives one
	 * from the other, so implementations must keep them consistent themselves.
	 */
	public abstract boolean isRequired();
	public abstract boolean isMultiple();
	public abstract boolean isHidden();
	public abstract ArrayEx<String> dataTypes();
	
	
	// TODO per-transform stuff
	// the idea here is to find a way to provide some extra info around a data slot that should only be exposed
	// if this slot is being used in a transform context.
	// 		For example, delay & duration of transform
	
	
	
	
	// copy all inspector data
	public abstract DataSlotDescriptor copy();

}
