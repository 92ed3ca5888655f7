package elbelor.geom;

import java.io.Serializable;

/**
 * A size (width, height); serializable so it can go over RMI.
 */
public class Sz implements Serializable {
	private static final long serialVersionUID = 1L;

	public double w;
	public double h;

	public Sz(double w, double h) {
		this.w = w;
		this.h = h;
	}

	@Override
	public String toString() { return w + " x " + h; }
}
