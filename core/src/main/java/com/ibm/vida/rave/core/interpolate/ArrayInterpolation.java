package com.ibm.vida.rave.core.interpolate;

/**
 * d3.interpolateArray: interpolates two arrays element by element. Elements present in only one of the arrays
 * are kept as they are. The same result array is returned for every t.
 */
public final class ArrayInterpolation implements InterpolatorFactory<Object[]> {

	public static final ArrayInterpolation INSTANCE = new ArrayInterpolation();

	private ArrayInterpolation() {
	}

	@Override
	public Interpolator<Object[]> create(Object[] a, Object[] b) {
		final int na = a.length, nb = b.length, n0 = Math.min(na, nb);
		final Interpolator<?>[] x = new Interpolator<?>[n0];
		// Elements past the shorter array are set once here and never change. Only the first n0
		// slots are rewritten for each t.
		final Object[] c = new Object[Math.max(na, nb)];
		int i;
		for (i = 0; i < n0; i++) {
			x[i] = Interpolate.INSTANCE.create(a[i], b[i]);
		}
		for (; i < na; i++) {
			c[i] = a[i];
		}
		for (; i < nb; i++) {
			c[i] = b[i];
		}
		return new Interpolator<Object[]>() {
			@Override
			public Object[] interpolate(double t) {
				for (int i = 0; i < n0; i++) {
					// A null interpolator means no factory handled the pair, so b's element is
					// used.
					c[i] = x[i] != null ? x[i].interpolate(t) : b[i];
				}
				// The same array comes back on every call, so a caller keeping a result must copy
				// it.
				return c;
			}
		};
	}
}
