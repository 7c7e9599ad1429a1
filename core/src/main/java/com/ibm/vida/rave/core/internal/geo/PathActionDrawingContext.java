package com.ibm.vida.rave.core.internal.geo;

import com.ibm.vida.rave.core.geo.DrawingContext;
import com.ibm.vida.rave.core.geom.Path2DHandler;
import com.ibm.vida.rave.core.internal.math.Trigonometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing context that records the path drawn into it, to replay it later into a path handler
 * (the "d" of a path node drawn by a geo path generator).
 */
public final class PathActionDrawingContext implements DrawingContext {

	/**
	 * The kind is stored as the first element of each action's double array.
	 */
	private static final int MOVE = 0;
	private static final int LINE = 1;
	private static final int ARC = 2;
	private static final int CLOSE = 3;

	/** The actions: {kind, arguments...}. */
	private final List<double[]> actions = new ArrayList<double[]>();

	/** Starts a new path, forgetting the one recorded. */
	@Override
	public void beginPath() {
		this.actions.clear();
	}

	@Override
	public void moveTo(double x, double y) {
		this.actions.add(new double[] { MOVE, x, y });
	}

	@Override
	public void lineTo(double x, double y) {
		this.actions.add(new double[] { LINE, x, y });
	}

	/**
	 * A clockwise arc (as a canvas arc): from the current point a line to the arc's start, then
	 * the arc.
	 */
	@Override
	public void arc(double x, double y, double radius, double start, double stop) {
		this.actions.add(new double[] { ARC, x, y, radius, start, stop });
	}

	@Override
	public void closePath() {
		this.actions.add(new double[] { CLOSE });
	}

	/**
	 * Replays the recorded path into the handler; arcs become SVG elliptical arcs.
	 */
	public void draw(Path2DHandler path) {
		path.startPath();
		boolean hasPoint = false;
		double x = 0, y = 0, startX = 0, startY = 0;
		for (double[] action : this.actions) {
			switch ((int) action[0]) {
			case MOVE:
				path.moveTo(startX = x = action[1], startY = y = action[2]);
				hasPoint = true;
				break;
			case LINE:
				// As on a canvas, a line with no current point only moves.
				if (hasPoint) {
					path.lineTo(x = action[1], y = action[2]);
				} else {
					path.moveTo(startX = x = action[1], startY = y = action[2]);
					hasPoint = true;
				}
				break;
			case ARC: {
				double cx = action[1], cy = action[2], r = action[3], start = action[4], sweep = action[5] - start;
				// Sweep is the clockwise angle in [0, τ], and a full turn or more stays τ. Start 0
				// and stop −π/2 give 3π/2.
				sweep = sweep >= Trigonometry.τ ? Trigonometry.τ : (sweep % Trigonometry.τ + Trigonometry.τ) % Trigonometry.τ;
				double sx = cx + r * Math.cos(start), sy = cy + r * Math.sin(start);
				if (!hasPoint) {
					path.moveTo(startX = sx, startY = sy);
					hasPoint = true;
				} else if (sx != x || sy != y) {
					path.lineTo(sx, sy);
				}
				x = sx;
				y = sy;
				// A zero radius or zero sweep leaves only the move or line to the arc's start.
				if (r > 0 && sweep > 0) {
					// two halves, so that no single arc is a whole circle
					for (int i = 1; i <= 2; i++) {
						double angle = start + sweep * i / 2, ex = cx + r * Math.cos(angle), ey = cy + r * Math.sin(angle);
						// Each half spans at most π, so the large-arc flag can stay false. The
						// sweep flag is set so that both halves run clockwise.
						path.arcTo(x, y, r, r, 0, false, true, ex, ey);
						x = ex;
						y = ey;
					}
				}
				break;
			}
			case CLOSE:
				path.closePath();
				// Closing returns the current point to the start of the subpath.
				x = startX;
				y = startY;
				break;
			default:
				break;
			}
		}
	}

}
