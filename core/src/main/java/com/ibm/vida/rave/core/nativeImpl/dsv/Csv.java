/*
 * Provides one shared comma-separated Dsv, which loads by requesting text/csv content.
 */
package com.ibm.vida.rave.core.nativeImpl.dsv;

/**
 * d3.csv: comma-separated values.
 */
public final class Csv extends DsvFactory.Dsv {

	public static final Csv INSTANCE = new Csv();

	private Csv() {
		super(",", "text/csv");
	}
}
