package com.ibm.vida.rave.library.framework.meta;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;

//Used as helper Tool for Describing the Property Presentations


public interface PresentationItems  {
	
	/**
	 * type() is expected to return GROUP or REFERENCE. BundleConfigurationImpl compares against
	 * these literal strings and leaves items of any other type empty.
	 */
	@InlineStringConstant
	String GROUP = "group";   //Use as Group of Property Presentations
	@InlineStringConstant
	String REFERENCE = "reference"; //Use as Single Property
	
	/**
	 * @return which item kind(must be GROUP or REFERENCE)
	 */
	String type();
	/**
	 * @return ID string of the item.
	 */
	String id();
	/**
	 * @return Name string of the item.
	 */
	String name();
	/**
	 * @return Description of the Item
	 */
	String description();
	/**
	 * @return list of tags applicable to item otherwise null
	 */
	String[] tags();
	/**
	 * @return Icon file name for media item otherwise null
	 */
	String icon();
	/**
	 * @return array of sub presentationItems when type is GROUP otherwise null
	 */
	PresentationItems[] presentationItems();
	
}
