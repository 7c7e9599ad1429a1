package com.ibm.vida.rave.core.svg;

import java.util.List;

/**
 * The shape generators of the rave.svg package ({@code Rave.svg}).
 */
public final class SVG {

	/**
	 * Shared by all callers, so its area and line fields are created only once.
	 */
	private static final SVG INSTANCE = new SVG();

	/** The area generators. */
	public final AreaPathGeneratorFactory area = new AreaPathGeneratorFactory();

	/** The line generators. */
	public final SVGLine line = new SVGLine();

	/** The names of the registered symbol types. */
	public List<String> symbolTypes = Symbol.getSymbolTypes();

	private SVG() {
	}

	public static SVG getInstance() {
		return INSTANCE;
	}

	/** Creates an arc generator. */
	public Arc arc() {
		return new Arc();
	}

	/** Creates a chord generator. */
	public Chord chord() {
		return new Chord();
	}

	/** Creates a symbol generator. */
	public Symbol symbol() {
		return new Symbol();
	}

	/**
	 * Registers a new symbol type.
	 * 
	 * @return false when a symbol of that name already exists
	 */
	public boolean symbolCreator(String key, SymbolCreator creator) {
		return Symbol.register(key, creator);
	}
}
