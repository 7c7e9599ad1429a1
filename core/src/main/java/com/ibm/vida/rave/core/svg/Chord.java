package com.ibm.vida.rave.core.svg;

import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.layout.chord.ChordData;
import com.ibm.vida.rave.core.layout.chord.SubGroupData;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * Chord generator: the path of a chord of a chord layout, two arcs of a circle joined by
 * quadratic curves through the centre.
 */
public class Chord implements ValueFunction<SceneNode, Object> {

	private SingleValueFunction<Object, Object> dataAccessor;
	private Double radius;

	/** Set the function that gives the {@link ChordData} of a datum; by default the datum is the chord. */
	public Chord setDataAccessor(SingleValueFunction<Object, Object> accessor) {
		this.dataAccessor = accessor;
		return this;
	}

	/** Set a constant radius; by default the radius of each subgroup is used. */
	public Chord radius(double r) {
		this.radius = r;
		return this;
	}

	@Override
	public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
		ChordData chord = (ChordData) (dataAccessor != null ? dataAccessor.getValue(data) : data);
		// Angles shift by a quarter turn so that 0 is at 12 o'clock and, with SVG's downward y,
		// angles grow clockwise.
		double[] s = subgroup(chord.source), t = subgroup(chord.target);
		StringBuilder path = new StringBuilder("M").append(point(s[3], s[4])).append(arc(s));
		// A chord from a subgroup to itself is one arc, closed by a curve through the centre back
		// to its start.
		if (s[1] == t[1] && s[2] == t[2]) {
			path.append(curve(s[3], s[4]));
		} else {
			path.append(curve(t[3], t[4])).append(arc(t)).append(curve(s[3], s[4]));
		}
		return path.append("Z").toString();
	}

	/** @return radius, start angle, end angle, start point x, y, end point x, y */
	private double[] subgroup(SubGroupData d) {
		// A set radius overrides every subgroup's own radius.
		double r = radius != null ? radius : d.radius;
		double a0 = d.startAngle - Math.PI / 2, a1 = d.endAngle - Math.PI / 2;
		return new double[] { r, a0, a1, r * Math.cos(a0), r * Math.sin(a0), r * Math.cos(a1), r * Math.sin(a1) };
	}

	private static String point(double x, double y) {
		return ObjectConverter.toString(x) + "," + ObjectConverter.toString(y);
	}

	private static String arc(double[] g) {
		String r = ObjectConverter.toString(g[0]);
		// The large-arc flag is set when the arc spans more than half a turn; sweep flag 1 draws
		// it clockwise.
		return "A" + r + "," + r + " 0 " + (g[2] - g[1] > Math.PI ? 1 : 0) + ",1 " + point(g[5], g[6]);
	}

	private static String curve(double x, double y) {
		return "Q 0,0 " + point(x, y);
	}
}
