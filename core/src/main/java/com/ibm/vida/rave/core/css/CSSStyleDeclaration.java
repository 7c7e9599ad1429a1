package com.ibm.vida.rave.core.css;

/**
 * Abstract set of CSS declarations. Properties are read by name, or by index from 0 to length() -
 * 1 in insertion order. Value and priority are plain strings, and setProperty takes both at once.
 */
public abstract class CSSStyleDeclaration {

    /**
     * 
     * When implemented returns a string of the property value.
     */
    public abstract String getPropertyValue(String property);

    /**
     * 
     * when implemented sets a property on this CSSStyleDeclaration.
     * 
     * @param property The name of the property to set. 
     * @param value The value of the property to set.
     * @param priority What priority the CSS property should have.
     * 
     */
    public abstract void setProperty(String property, String value, String priority);

    /**
     * When implemented gets the priority of a property.
     * 
     * @return The String priority of the property.
     */
    public abstract String getPropertyPriority(String property);

    /**
     * When implemented gets the CSS property at the index in 
     * which it was inserted in this class that implements the CSSStyleDeclaration overriding class.
     * 
     * @param index A number representing the ordinal index of which property to get.
     * @return A String representing the CSS property, at the ordinal index passed in as argument.
     */
    public abstract String item(int index);

    /**
     * When implemented gets the amount of properties in the CSSStyleDeclaration class
     * 
     * @return A number representing the amount of style properties in the CSS declaration for this rule.
     */
    public abstract int length();

}
