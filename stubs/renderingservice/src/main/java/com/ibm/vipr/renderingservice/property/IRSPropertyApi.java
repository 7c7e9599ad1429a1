/*
 * Stand-in (stubs/) for the rendering-service host API type IRSPropertyApi: a renderer's own
 * handling of some properties: parsers of set values, and deprecated properties mapped onto
 * current ones.
 */
package com.ibm.vipr.renderingservice.property;

public interface IRSPropertyApi {

	/** @return the parser of the named property, or null for the host's default parsing */
	IPropertyParser<?> parser(String _name);

	/** @return the named deprecated property, or null if the name is not a deprecated one */
	IDeprecatedProperty<?> deprecated(String _name);
}
