package elbelor.ams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the annotation shapes: N source points drawn as JavaFX nodes in a Group on a pane.
 * dest holds the points on the pane; sorc the same points in image pixels; measures use sorc
 * and the pixel spacing (mm per pixel) of the viewport.
 */
public abstract class AmObj implements IAmObj {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	static final double HIT = 6;				// pick distance in pane pixels

	protected final AM_SHAPE type;
	protected Color color;
	protected AM_LINE_STYLE lineStyle;
	protected double lineWidth;
	protected List<Pt> sorc = new ArrayList<>();
	protected List<Pt> dest = new ArrayList<>();
	protected boolean bSorc = false;
	protected double psx = 1, psy = 1, thick = 1, zoom = 1;
	protected int imgPos = 0;
	protected Pane pn = null;
	protected final Group grp = new Group();
	protected boolean bSelected = false;

	/** A new object in the current style of AmGlobal. */
	protected AmObj(AM_SHAPE type) {
		this.type = type;
		AmGlobal amg = AmGlobal.getInstance();
		color = amg.getAmColor();
		lineStyle = amg.getAmLineStyle();
		lineWidth = amg.getAmLineWidth();
		grp.setMouseTransparent(true);
	}

	/** The nodes of the shape, from dest. */
	protected abstract void build(List<Node> nodes);

	@Override
	public AM_SHAPE getShapeType() { return type; }

	@Override
	public boolean hasSorc() { return bSorc; }

	public List<Pt> getDestPoints() { return dest; }

	/** Sets the destination points (while drawing) and redraws. */
	public void setDest(List<Pt> pts) {
		dest = new ArrayList<>(pts);
		redraw();
	}

	protected void spacing(Viewport vp) {
		psx = vp.getPixelSpacingX();
		psy = vp.getPixelSpacingY();
		thick = vp.getSliceThickness();
		zoom = vp.getZoomRate();
	}

	@Override
	public void resetSorc(Viewport vp) {
		if (vp == null) return;
		sorc.clear();
		for (Pt p : dest) sorc.add(vp.dst2src(p.x, p.y));
		bSorc = true;
		spacing(vp);
		redraw();
	}

	@Override
	public void resetDest(Viewport vp) {
		if (vp == null || !bSorc) return;
		List<Pt> d = new ArrayList<>();
		for (Pt p : sorc) d.add(vp.src2dst(p.x, p.y, 0));
		dest = d;
		spacing(vp);
		redraw();
	}

	@Override
	public void attach(Pane pn, int imgPos) {
		this.imgPos = imgPos;
		if (this.pn != pn) {
			detach();
			this.pn = pn;
			if (pn != null) pn.getChildren().add(grp);
		}
		redraw();
	}

	@Override
	public void detach() {
		if (pn != null) pn.getChildren().remove(grp);
		pn = null;
	}

	@Override
	public void setSelected(boolean b) {
		bSelected = b;
		grp.setEffect(b ? new DropShadow(8, Color.WHITE) : null);
	}

	@Override
	public void setVisible(boolean b) { grp.setVisible(b); }

	@Override
	public void move(double dx, double dy) {
		for (Pt p : (bSorc ? sorc : dest)) {
			p.x += dx;
			p.y += dy;
		}
		if (!bSorc) redraw();
	}

	@Override
	public String measure() { return null; }

	/** Points for picking, on the pane; closed() joins the last to the first. */
	protected List<Pt> outline() { return dest; }

	protected boolean closed() { return false; }

	@Override
	public boolean hit(double x, double y) {
		List<Pt> o = outline();
		int n = o.size();
		if (n == 1) return Math.hypot(x - o.get(0).x, y - o.get(0).y) <= HIT;
		int segs = (closed() && n > 2) ? n : n - 1;
		for (int i = 0; i < segs; i++) {
			if (segDist(x, y, o.get(i), o.get((i + 1) % n)) <= HIT + lineWidth / 2) return true;
		}
		return false;
	}

	static double segDist(double x, double y, Pt a, Pt b) {
		double vx = b.x - a.x, vy = b.y - a.y, l2 = vx * vx + vy * vy;
		double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * vx + (y - a.y) * vy) / l2));
		return Math.hypot(x - (a.x + t * vx), y - (a.y + t * vy));
	}

	/** Rebuilds the nodes; the measure is added when known and shown. */
	protected void redraw() {
		List<Node> nodes = new ArrayList<>();
		if (!dest.isEmpty()) build(nodes);
		String m = (bSorc && AmGlobal.getInstance().isMeasuresVisible()) ? measure() : null;
		if (m != null && !outline().isEmpty()) {
			double mx = -Double.MAX_VALUE, my = Double.MAX_VALUE;
			for (Pt p : outline()) {
				mx = Math.max(mx, p.x);
				my = Math.min(my, p.y);
			}
			Text t = new Text(mx + 6, my - 4, m);
			t.setFont(Font.font("SansSerif", FontWeight.BOLD, 14));
			t.setFill(color);
			t.setStroke(Color.BLACK);
			t.setStrokeWidth(0.3);
			nodes.add(t);
		}
		grp.getChildren().setAll(nodes);
	}

	/** Stroke, width and dashes of the style; no fill. */
	protected <T extends Shape> T style(T s) {
		s.setStroke(color);
		s.setStrokeWidth(lineWidth);
		s.setFill(null);
		if (lineStyle == AM_LINE_STYLE.BROKEN1) s.getStrokeDashArray().setAll(10.0, 6.0);
		else if (lineStyle == AM_LINE_STYLE.BROKEN2) s.getStrokeDashArray().setAll(2.0, 4.0);
		if (lineStyle != AM_LINE_STYLE.SOLID) s.setStrokeLineCap(StrokeLineCap.BUTT);	// the square cap closes the gaps of a wide line
		return s;
	}

	static Double[] flat(List<Pt> pts) {
		Double[] d = new Double[pts.size() * 2];
		for (int i = 0; i < pts.size(); i++) {
			d[2 * i] = pts.get(i).x;
			d[2 * i + 1] = pts.get(i).y;
		}
		return d;
	}

	// ---------------------------------------------------------------- measures (source space)
	/** Distance in mm between two image points. */
	protected double mm(Pt a, Pt b) { return Math.hypot((b.x - a.x) * psx, (b.y - a.y) * psy); }

	/** Length in mm of the path through pts. */
	protected double length(List<Pt> pts) {
		double l = 0;
		for (int i = 1; i < pts.size(); i++) l += mm(pts.get(i - 1), pts.get(i));
		return l;
	}

	/** Area in mm2 of the polygon pts (shoelace). */
	protected double area(List<Pt> pts) {
		double a = 0;
		for (int i = 0, n = pts.size(); i < n; i++) {
			Pt p = pts.get(i), q = pts.get((i + 1) % n);
			a += p.x * q.y - q.x * p.y;
		}
		return Math.abs(a) / 2 * psx * psy;
	}

	static String fmt(String f, double v) { return String.format(Locale.ROOT, f, v); }

	// ---------------------------------------------------------------- JSON
	@Override
	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		o.addProperty("type", type.name());
		o.addProperty("color", color.toString());
		o.addProperty("line", lineStyle.name());
		o.addProperty("width", lineWidth);
		o.addProperty("pos", imgPos);
		o.add("pts", ptsJson(sorc));
		return o;
	}

	/** Reads what toJson wrote; the points become source points. */
	protected void readJson(JsonObject o) {
		if (o.has("color")) color = Color.web(o.get("color").getAsString());
		if (o.has("line")) lineStyle = AM_LINE_STYLE.valueOf(o.get("line").getAsString());
		if (o.has("width")) lineWidth = o.get("width").getAsDouble();
		if (o.has("pos")) imgPos = o.get("pos").getAsInt();
		if (o.has("pts")) setSorc(ptsFromJson(o.get("pts")));
	}

	/** Source points from a file or the server. */
	public void setSorc(List<Pt> pts) {
		sorc = new ArrayList<>(pts);
		bSorc = true;
	}

	static JsonArray ptsJson(List<Pt> pts) {
		JsonArray a = new JsonArray();
		for (Pt p : pts) {
			JsonArray xy = new JsonArray();
			xy.add(p.x);
			xy.add(p.y);
			a.add(xy);
		}
		return a;
	}

	static List<Pt> ptsFromJson(JsonElement e) {
		List<Pt> pts = new ArrayList<>();
		for (JsonElement xy : e.getAsJsonArray())
			pts.add(new Pt(xy.getAsJsonArray().get(0).getAsDouble(), xy.getAsJsonArray().get(1).getAsDouble()));
		return pts;
	}
}
