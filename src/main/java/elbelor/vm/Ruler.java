package elbelor.vm;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Scale bar drawn over a cell: a vertical bar at the cell's side and a horizontal one at the
 * bottom, with a round length in millimetres and 10 ticks.
 */
public class Ruler {
	private double psx = 1.0, psy = 1.0;	// mm per image pixel
	private double cw = 0, ch = 0;
	private double zoom = 1.0;				// display pixels per image pixel

	public void setPixelSpace(double psx, double psy) {
		this.psx = psx > 0 ? psx : 1.0;
		this.psy = psy > 0 ? psy : 1.0;
	}

	public void resize(double cw, double ch) {
		this.cw = cw;
		this.ch = ch;
	}

	public void zoom(double z) { this.zoom = z > 0 ? z : 1.0; }

	/** Largest 1, 2 or 5 times a power of ten not above mm. */
	static double roundLength(double mm) {
		if (mm <= 0) return 0;
		double p = Math.pow(10, Math.floor(Math.log10(mm)));
		double m = mm / p;
		return (m >= 5 ? 5 : m >= 2 ? 2 : 1) * p;
	}

	/** Display pixels of a length of mm along an image axis of spacing ps. */
	double mm2px(double mm, double ps) { return mm / ps * zoom; }

	public void draw(List<Node> out, boolean rightAlign) {
		if (cw <= 0 || ch <= 0) return;
		// vertical bar, about a third of the cell height
		double vmm = roundLength(ch / 3 / zoom * psy);
		double vlen = mm2px(vmm, psy);
		double x = rightAlign ? cw - 12 : 12;
		double y0 = (ch - vlen) / 2;
		bar(out, x, y0, x, y0 + vlen, rightAlign ? -1 : 1, 0);
		label(out, vmm, rightAlign ? x - 50 : x + 10, y0 - 4);

		// horizontal bar at the bottom
		double hmm = roundLength(cw / 3 / zoom * psx);
		double hlen = mm2px(hmm, psx);
		double x0 = (cw - hlen) / 2;
		double y = ch - 12;
		bar(out, x0, y, x0 + hlen, y, 0, -1);
		label(out, hmm, x0 + hlen + 6, y + 4);
	}

	// main line plus 11 ticks; every fifth tick longer
	private void bar(List<Node> out, double x1, double y1, double x2, double y2, int tx, int ty) {
		out.add(line(x1, y1, x2, y2));
		for (int i = 0; i <= 10; i++) {
			double px = x1 + (x2 - x1) * i / 10, py = y1 + (y2 - y1) * i / 10;
			double l = (i % 5 == 0) ? 8 : 4;
			out.add(line(px, py, px + tx * l, py + ty * l));
		}
	}

	private Line line(double x1, double y1, double x2, double y2) {
		Line ln = new Line(x1, y1, x2, y2);
		ln.setStroke(Color.YELLOW);
		ln.setStrokeWidth(1);
		return ln;
	}

	private void label(List<Node> out, double mm, double x, double y) {
		String s = mm >= 10 ? String.format("%.0f cm", mm / 10) : String.format("%.0f mm", mm);
		if (mm >= 10 && mm % 10 != 0) s = String.format("%.1f cm", mm / 10);
		if (mm < 1) s = String.format("%.1f mm", mm);
		Text t = new Text(x, y, s);
		t.setFont(Font.font(11));
		t.setFill(Color.YELLOW);
		out.add(t);
	}
}
