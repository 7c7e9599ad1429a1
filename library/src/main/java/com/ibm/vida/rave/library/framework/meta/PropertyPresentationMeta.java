package com.ibm.vida.rave.library.framework.meta;

//Interface of the Property Presentation Metas

public interface PropertyPresentationMeta {
	
	/**
	 * @return ID string of the Property Presentation
	 */
	String id();
	/**
	 * @return Name string of the Property Presentation
	 */
	String name();
	
	/**
	 * @return Description of the Property Presentation
	 */
	String description();
	/**
	 * @return array of tags applicable to property presentation otherwise null
	 * or empty array
	 */
	String[] tags();
	/**
	 * @return Icon file name for property presentation otherwise null
	 */
	String icon();
	/**
	 * @return array of presentationItems otherwise null or empty array
	 */
	PresentationItems[] presentationItems();
	

}
