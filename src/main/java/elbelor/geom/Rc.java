package elbelor.geom;

/**
 * A rectangle: left-top (x, y), width w and height h.
 */
public class Rc {
	public double x;
	public double y;
	public double w;
	public double h;

	public Rc(double x, double y, double w, double h) {
		resize(x, y, w, h);
	}

	public void resize(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/** True when (px, py) lies in the rectangle, right and bottom edge excluded. */
	public boolean ptInRc(double px, double py) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** Outer point to a point relative to the left-top corner. */
	public Pt ptToIn(double px, double py) { return new Pt(px - x, py - y); }

	/** Point relative to the left-top corner to the outer point. */
	public Pt ptToOut(double px, double py) { return new Pt(px + x, py + y); }

	/** A copy grown by dx on left and right and dy on top and bottom (negative shrinks). */
	public static Rc Inflate(Rc rc, double dx, double dy) {
		return new Rc(rc.x - dx, rc.y - dy, rc.w + 2 * dx, rc.h + 2 * dy);
	}

	@Override
	public String toString() { return "(" + x + ", " + y + ", " + w + ", " + h + ")"; }
}
