/*
 * Mutable 2D point with public double coordinates, origin by default, printed as "(x, y)".
 */
package elbelor.geom;

/**
 * A point.
 */
public class Pt {
	public double x;
	public double y;

	public Pt() {}

	public Pt(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() { return "(" + x + ", " + y + ")"; }
}
