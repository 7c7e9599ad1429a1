package com.ibm.vida.rave.core.math;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

/**
 * Random numbers, exposed as <code>Rave.random</code>.
 */
public final class Random {

	/**
	 * The single shared instance; the constructor is private.
	 */
	public static final Random INSTANCE = new Random();

	/**
	 * A source of uniformly distributed random numbers.
	 */
	@FunctionClass("randomize")
	public interface Randomizer {
		/** @return a random number in [0, 1) */
		double randomize();
	}

	private final Randomizer randomizer = new Randomizer() {
		@Override
		public double randomize() {
			// Math.random gives values in [0, 1), as the interface requires.
			return Math.random();
		}
	};

	private Random() {
	}

	/**
	 * @return the source of uniform random numbers in [0, 1)
	 */
	public Randomizer randomizer() {
		return randomizer;
	}
}
