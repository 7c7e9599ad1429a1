package com.ibm.vida.rave.library.datamodel;

import com.ibm.vida.rave.core.functions.SingleValueFunction;

import java.util.List;

/**
 * DataSlotEntries represent 0-1 data items that can be accessed by a {@link DataSet} of a {@link DataModel}
 * by a consumer (UiElement, DataTransform, etc).
 * <p>
 * DataSlotEntries are a single-value-function (they respond directly to getValue()) of any arbitrary object as input.
 * <p>
 * Implementations of this should provide some protection against the data being modified in place (for obvious reasons), 
 * but state the limitations of whatever protections exist, if specific input and output restrictions exist. 
 *
 */
public interface DataSlotEntry extends SingleValueFunction<Object,Object>
{


	/**
	 * Indicate the DataModel that houses this entry
	 * @return	the DataModel that houses this entry
	 */
	public DataModel dataModel();
	
	/**
	 * Indicate the DataSet that houses this entry
	 * @return	the DataSet that houses this entry
	 */
	public DataSet dataSet();
	
	/**
	 * Indicate the DataSlot that houses this entry
	 * @return	the DataSlot that houses this entry
	 */
	public DataSlot dataSlot();
	
	
	/**
	 * Indicate the type of data provided by this slot
	 * @return	one of the enumerated types provided by the module specification
	 */
	public String type();
	
	/**
	 * Indicate the type of data provided by this slot
	 * @param type	one of the relevant types listed in the module spec
	 * @return this DataSlotEntry, for chaining
	 */
	public DataSlotEntry type(String type);
	
	
	
	/**
	 * Retrieve the accessor used by this slot to retrieve data
	 * @return the accessor used by this slot
	 */
	public SingleValueFunction<Object, Object> accessor();
	
	/**
	 * Assign an accessor to this DataSlotEntry
	 * @param accessor the accessor to assign to this DataSlotEntry
	 * @return this DataSlotEntry
	 */
	public DataSlotEntry accessor(SingleValueFunction<Object,Object> accessor);


	
	
	// data range and domain
	//---------
	// domain is the set of possible input values to the accessor
	// range is the set of possible output values of the accessor
	// if either domain or range is null, we have no intrinsic knowledge of the other, within this slot context
	
	/**
	 * Provide an explicit list of acceptable input values, i.e., values that will not
	 * cause this slot's accessor to produce exceptions
	 * @return	the domain (set of acceptable inputs), or null if no explicit domain has been defined
	 */
	public List<Object> domain();
	
	/**
	 * Provide an explicit list of acceptable input values, i.e., values that will not
	 * cause this slot's accessor to produce exceptions
	 * <p> An empty list, other than null, implies no acceptable inputs, i.e., dead slot
	 * 
	 * @param domain	an array of acceptable inputs
	 * @return	this DataSlotEntry, for chaining
	 */
	public DataSlotEntry domain(List<Object> domain);
	
	/**
	 * Provide an explicit list of acceptable input values, i.e., values that will not
	 * cause this slot's accessor to produce exceptions
	 * <p> An empty list, other than null, implies no acceptable inputs, i.e., dead slot
	 * 
	 * @param domain	an array of acceptable inputs
	 * @param explicit	true if the domain has only the explicit inputs provided in the domain, false if inputs outside of this domain should also work (though with reduced guarantee)
	 * @return	this DataSlotEntry, for chaining
	 */
	public DataSlotEntry domain(List<Object> domain, boolean explicit);
	
	
	/**
	 * Provides whether the domain array provided by domain() is the precise set of inputs that
	 * will not cause this slot's accessor to produce exceptions<br>
	 * or whether values outside of domain might also be supported<p>
	 * If the list given by domain() is null, this flag is meaningless
	 * 
	 * @return	true if the domain array returned by domain() is exactly the set of inputs that will not cause exceptions
	 */
	public boolean explicit();
	
	
	/**
	 * Provide the human-meaningful label name for this data slot.<br>
	 * This might include the original data set slot and middleware value mapping information between that slot
	 * and the data actually fed to various functional elements and transforms.
	 * @return	the human meaningful label
	 */
	public String label();
	
	/**
	 * Assign a label for this DataSlotEntry, returning this DataSlotEntry for chaining
	 * @param label the label to assign to this DataSlotEntry
	 * @return this DataSlotEntry, for chaining
	 */
	public DataSlotEntry label(String label);
	
	
	/**
	 * Provide the unit string for this value
	 * @return the unit string for this value
	 */
	public String unit();
	
	/**
	 * Assign a unit string to this DataSlotEntry, returning this DataSlotEntry for chaining
	 * @param unit the unit string to be used for this value
	 * @return this DataSlotEntry, for chaining
	 */
	public DataSlotEntry unit(String unit);
	
	
	
	// various functions
	//---------
	/**
	 * Retrieve the requested data item accessible from this {@code DataSlotEntry}
	 * 
	 * @param element	the UiElement to retrieve data for
	 * @return	the data item
	 */
	@Override
	public Object getValue(Object element);
	
	/**
	 * Determine if this slot contains valid data
	 * @return	true if this DataSlotEntry has valid data, false if configuration or data errors are present
	 */
	public boolean isValid();
	
	/**
	 * Retrieve a fully-qualified id for this DataSlotEntry, which may be based
	 * on a unique identification from the data document, but at least contains
	 * containing data set and data slot information
	 * @return	the fully-qualified id
	 */
	public String qualifiedId();
}
