/*
 * Plain data pair of namespace space and local name; Namespace.qualify treats a null space as
 * unqualified.
 */
package com.ibm.vida.rave.core.util;

import com.ibm.rave.codegenerator.annotations.JsonObject;

@JsonObject
public class QName {
	public String space;
	public String local;
}
