/*
 * Provides one shared tab-separated Dsv, which loads by requesting text/tab-separated-values
 * content.
 */
package com.ibm.vida.rave.core.nativeImpl.dsv;

/**
 * d3.tsv: tab-separated values.
 */
public final class Tsv extends DsvFactory.Dsv {

	public static final Tsv INSTANCE = new Tsv();

	private Tsv() {
		super("\t", "text/tab-separated-values");
	}
}
