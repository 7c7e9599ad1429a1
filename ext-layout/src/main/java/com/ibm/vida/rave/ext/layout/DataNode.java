/*
 * Point with x and y coordinates that carries an arbitrary data object.
 */
package com.ibm.vida.rave.ext.layout;

import com.ibm.rave.codegenerator.annotations.JsonObject;

@JsonObject
public class DataNode {
	public double x, y;
	public Object data;
}
