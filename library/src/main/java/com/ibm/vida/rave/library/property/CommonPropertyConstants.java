package com.ibm.vida.rave.library.property;

import com.ibm.vida.rave.core.svg.SymbolCreator;

/**
 * Symbols shared by the bundles, registered as "donutPlus" and "donut-thin".
 */
public final class CommonPropertyConstants {

  /** Thickness of the thin donut ring, as a fraction of its radius. */
  private static final double THIN_RING = 0.25;

  /**
   * A circle of the given area with a hole of the given fraction of its radius, the hole drawn
   * in the opposite direction so that it stays empty with either fill rule.
   */
  private static String ring(double size, double innerFraction) {
    // This radius gives a circle of the given area: size 100π gives r = 10, and the thin ring's
    // hole then has radius 7.5.
    double r = Math.sqrt(size / Math.PI);
    return circle(r, 1) + circle(r * innerFraction, 0);
  }

  private static String circle(double r, int sweep) {
    // Two half-circle arcs, from (0,r) to (0,-r) and back; the sweep flag sets the drawing
    // direction.
    String arc = "A" + r + "," + r + " 0 1," + sweep + " 0,";
    return "M0," + r + arc + (-r) + arc + r + "Z";
  }

  /**
   * A donut with a thin ring: the symbol of points drawn with a transparent center.
   */
  public static final SymbolCreator DONUT_THIN = new SymbolCreator() {
    @Override
    public String create(double size) {
      return ring(size, 1 - THIN_RING);
    }
  };

  /**
   * A donut with a plus sign in its hole.
   */
  public static final SymbolCreator DONUT_PLUS = new SymbolCreator() {
    @Override
    public String create(double size) {
      double r = Math.sqrt(size / Math.PI);
      double ri = r * (1 - THIN_RING);
      // The plus arms reach 0.6 of the hole radius, with half-thickness 0.15: for ri = 7.5, a =
      // 4.5 and t = 1.125.
      double a = ri * 0.6;
      double t = ri * 0.15;
      return ring(size, 1 - THIN_RING)
          + "M" + (-a) + "," + (-t) + "H" + (-t) + "V" + (-a) + "H" + t + "V" + (-t) + "H" + a
          + "V" + t + "H" + t + "V" + a + "H" + (-t) + "V" + t + "H" + (-a) + "Z";
    }
  };

  private CommonPropertyConstants() {}
}
