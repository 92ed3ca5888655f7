/*
 * Turns one figure type and its points into JavaFX nodes, a picking outline and a measure text.
 * build and outline work on dest, the points on the pane. measure works on sorc, the image pixels,
 * scaled by the pixel spacing psx and psy. The inherited redraw calls build, then measure, and
 * places the label by outline. minPts sets how many points a figure needs: measure returns null
 * below it, and AmGlobal.preCreateObjDrawEnd drops shapes that have fewer.
 */
package elbelor.ams;

import java.util.ArrayList;
import java.util.List;

import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.geom.Pt;
import javafx.scene.Node;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;

/**
 * The plain figures: LINE, ARROW (head at the second point), RECT and ELLIPSE (two corners),
 * CIRCLE (centre and a point on it), POLYLINE, POLYGON and ANG (arm end, vertex, arm end).
 * Measures: length in mm, area in mm2 of the closed figures, angle in degrees.
 */
public class AmFigure extends AmObj {

	public AmFigure(AM_SHAPE type) {
		super(type);
	}

	/** Fewest points that make the figure. */
	static int minPts(AM_SHAPE t) {
		// Polygon, angle and segmentation need three points; every other shape needs two.
		return (t == AM_SHAPE.POLYGON || t == AM_SHAPE.ANG || t == AM_SHAPE.SEGMENTATION) ? 3 : 2;
	}

	@Override
	protected boolean closed() {
		// For a closed figure, hit also tests the segment from the last point back to the first.
		return type == AM_SHAPE.RECT || type == AM_SHAPE.CIRCLE || type == AM_SHAPE.ELLIPSE || type == AM_SHAPE.POLYGON;
	}

	@Override
	protected List<Pt> outline() {
		// With fewer than two points, dest itself is returned, so hit measures the distance to the
		// single point.
		if (dest.size() < 2) return dest;
		Pt a = dest.get(0), b = dest.get(1);
		List<Pt> o = new ArrayList<>();
		switch (type) {
		case RECT:
			o.add(new Pt(a.x, a.y));
			o.add(new Pt(b.x, a.y));
			o.add(new Pt(b.x, b.y));
			o.add(new Pt(a.x, b.y));
			return o;
		case CIRCLE:
		case ELLIPSE:
			boolean c = type == AM_SHAPE.CIRCLE;
			// A circle is centred on a with radius |ab|; an ellipse fills the box of corners a and
			// b. For a=(0,0), b=(6,8), the circle has r=10 at (0,0), and the ellipse is centred at
			// (3,4) with rx=3, ry=4.
			double r = Math.hypot(b.x - a.x, b.y - a.y);
			double cx = c ? a.x : (a.x + b.x) / 2, cy = c ? a.y : (a.y + b.y) / 2;
			double rx = c ? r : Math.abs(b.x - a.x) / 2, ry = c ? r : Math.abs(b.y - a.y) / 2;
			// 48 samples, one every 7.5 degrees, stand in for the curve when picking and placing
			// the label.
			for (int i = 0; i < 48; i++) {
				double t = Math.PI * 2 * i / 48;
				o.add(new Pt(cx + rx * Math.cos(t), cy + ry * Math.sin(t)));
			}
			return o;
		default:
			return dest;
		}
	}

	@Override
	protected void build(List<Node> nodes) {
		if (dest.size() < 2) return;
		Pt a = dest.get(0), b = dest.get(1);
		switch (type) {
		case RECT:
		case POLYGON:
			nodes.add(style(new Polygon()));
			((Polygon) nodes.get(0)).getPoints().setAll(flat(outline()));
			break;
		case CIRCLE:
			nodes.add(style(new Circle(a.x, a.y, Math.hypot(b.x - a.x, b.y - a.y))));
			break;
		case ELLIPSE:
			nodes.add(style(new Ellipse((a.x + b.x) / 2, (a.y + b.y) / 2, Math.abs(b.x - a.x) / 2, Math.abs(b.y - a.y) / 2)));
			break;
		case ARROW:
			nodes.add(style(new Polyline(a.x, a.y, b.x, b.y)));
			// Each side of the head runs back from tip b, 0.45 rad off the shaft, with length h =
			// 12 + 2 * lineWidth (14 px at width 1). The dashes are cleared so the head is always
			// solid.
			double t = Math.atan2(b.y - a.y, b.x - a.x), h = 12 + 2 * lineWidth;
			Polyline head = style(new Polyline(b.x - h * Math.cos(t - 0.45), b.y - h * Math.sin(t - 0.45), b.x, b.y,
					b.x - h * Math.cos(t + 0.45), b.y - h * Math.sin(t + 0.45)));
			head.getStrokeDashArray().clear();
			nodes.add(head);
			break;
		case ANG:
			Polyline arms = style(new Polyline());
			arms.getPoints().setAll(flat(dest));
			nodes.add(arms);
			if (dest.size() >= 3) {
				Pt c = dest.get(2);
				// y is negated because screen y grows downward, while Arc angles run
				// counterclockwise as on screen.
				double a1 = Math.toDegrees(Math.atan2(-(a.y - b.y), a.x - b.x));
				double a2 = Math.toDegrees(Math.atan2(-(c.y - b.y), c.x - b.x));
				double len = a2 - a1;
				while (len > 180) len -= 360;
				while (len <= -180) len += 360;
				// The radius is a third of the shorter arm, clamped to 4..30 px. Arms of 60 and
				// 150 give 20.
				double r = Math.max(4, Math.min(30, Math.min(Math.hypot(a.x - b.x, a.y - b.y), Math.hypot(c.x - b.x, c.y - b.y)) / 3));
				Arc arc = style(new Arc(b.x, b.y, r, r, a1, len));
				arc.setType(ArcType.OPEN);
				nodes.add(arc);
			}
			break;
		default:
			Polyline pl = style(new Polyline());
			pl.getPoints().setAll(flat(dest));
			nodes.add(pl);
			break;
		}
	}

	@Override
	public String measure() {
		if (sorc.size() < minPts(type)) return null;
		Pt a = sorc.get(0), b = sorc.get(1);
		switch (type) {
		case LINE:
		case POLYLINE:
			return fmt("%.2f mm", length(sorc));
		case RECT:
			// |dx*dy| pixels are scaled by psx*psy; 100x50 px at 0.5 mm spacing gives 1250 mm².
			return fmt("%.2f mm\u00B2", Math.abs((b.x - a.x) * (b.y - a.y)) * psx * psy);
		case CIRCLE:
			return fmt("%.2f mm\u00B2", Math.PI * ((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y)) * psx * psy);
		case ELLIPSE:
			return fmt("%.2f mm\u00B2", Math.PI * Math.abs(b.x - a.x) / 2 * Math.abs(b.y - a.y) / 2 * psx * psy);
		case POLYGON:
			return fmt("%.2f mm\u00B2", area(sorc));
		case ANG:
			return fmt("%.1f\u00B0", angle(a, b, sorc.get(2)));
		default:
			return null;
		}
	}

	/** Angle in degrees at vertex b between the arms to a and c, in physical space. */
	double angle(Pt a, Pt b, Pt c) {
		// The arms are scaled to mm before the dot product, so non-square pixels do not skew the
		// angle.
		double ux = (a.x - b.x) * psx, uy = (a.y - b.y) * psy, vx = (c.x - b.x) * psx, vy = (c.y - b.y) * psy;
		double d = Math.hypot(ux, uy) * Math.hypot(vx, vy);
		// d is 0 when an arm has zero length, and the result is then 0. The cosine is clamped so
		// rounding just past ±1 cannot make acos return NaN.
		return d == 0 ? 0 : Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, (ux * vx + uy * vy) / d))));
	}
}
