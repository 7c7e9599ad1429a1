/*
 * Single shared instance; the private constructor stops any other instance being made.
 */
package com.ibm.vida.rave.core.geom;

/**
 * Rave geometry (d3.geom).
 */
public final class Geom
{
	public static final Geom INSTANCE = new Geom();

	private Geom()
	{
	}
}
