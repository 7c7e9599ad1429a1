package com.ibm.vida.rave.library.framework.internal;

/**
 * The size of the node a bundle renders into, in pixels.
 */
public final class ContextSize
{
	/**
	 * Width and height both start at zero.
	 */
	public double w = 0d;
	public double h = 0d;
}
